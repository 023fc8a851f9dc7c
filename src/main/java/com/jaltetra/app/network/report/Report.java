/*
 * Monthly report: id, month, summary, school and homestay text sections, attendance and transcript
 * item sections, and a creation time.
 */
package com.jaltetra.app.network.report;

public class Report {
    public Long id;
    public String month;
    public String summary;
    public Imgs_Text school;
    public Imgs_Text homestay;
    public Imgs_Items attendance;
    public Imgs_Items transcripts;
    public Long create_time;
}
