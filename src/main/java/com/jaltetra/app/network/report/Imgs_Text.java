/*
 * Pairs a text with a list of image strings; Report uses it for its school and homestay sections.
 */
package com.jaltetra.app.network.report;

import java.util.List;

public class Imgs_Text {
    public String text;
    public List<String> imgs;
}
