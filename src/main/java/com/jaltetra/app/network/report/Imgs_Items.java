/*
 * Pairs a list of image strings with a list of Name_Value_Point items; Report uses it for
 * attendance and transcripts.
 */
package com.jaltetra.app.network.report;

import java.util.List;

public class Imgs_Items {
    public List<String> imgs;
    public List<Name_Value_Point> items;
}
