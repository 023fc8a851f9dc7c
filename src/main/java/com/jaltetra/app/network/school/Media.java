/*
 * Holds a media type and a path string; School keeps separate lists of these for images and
 * videos.
 */
package com.jaltetra.app.network.school;

import java.io.Serializable;

public class Media implements Serializable {
    public String type;
    public String path;
}
