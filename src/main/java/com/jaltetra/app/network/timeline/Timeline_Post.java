/*
 * Body of a new timeline post: content, a date string and a place string. The constructor creates
 * the Content and an empty LinkedList of images, so callers can add images at once without a null
 * check.
 */
package com.jaltetra.app.network.timeline;

import java.io.Serializable;
import java.util.LinkedList;

public class Timeline_Post implements Serializable {
    public Content content;               // 内容
    public String occur_date;             // 日期
    public String occur_addr;             // 地点

    public Timeline_Post() {
        this.content = new Content();
        this.content.imgs = new LinkedList<>();
    }
}
