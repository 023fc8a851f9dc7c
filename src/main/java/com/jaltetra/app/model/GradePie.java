/*
 * Holds labels for grades 9 to 12, each starting at a zero-student count, plus an int rate per
 * grade and a total.
 */
package com.jaltetra.app.model;

public class GradePie {
    public String grade9 = "9年级 （0人）";
    public String grade10 = "10年级 （0人）";
    public String grade11 = "11年级 （0人）";
    public String grade12 = "12年级 （0人）";
    public int grade9Rate;
    public int grade10Rate;
    public int grade11Rate;
    public int grade12Rate;
    public int totalCount;
}
