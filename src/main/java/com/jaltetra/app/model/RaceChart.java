/*
 * Plain holder of five int rates, all defaulting to zero.
 */
package com.jaltetra.app.model;

public class RaceChart {
    public int whiteRate;
    public int blackRate;
    public int asiaRate;
    public int spanishRate;
    public int otherRate;
}
