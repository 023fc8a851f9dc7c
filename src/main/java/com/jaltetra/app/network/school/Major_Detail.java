/*
 * Holds an undergraduate string and a postgraduate string, and is reached through Major.zh_CN.
 */
package com.jaltetra.app.network.school;

import java.io.Serializable;

public class Major_Detail implements Serializable {
    public String undergraduate;
    public String postgraduate;
}
