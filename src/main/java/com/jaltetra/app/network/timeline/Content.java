/*
 * Text plus a list of image strings; Timeline and Timeline_Post both embed it as their content.
 */
package com.jaltetra.app.network.timeline;

import java.io.Serializable;
import java.util.List;

public class Content implements Serializable {
    public String text;                   // 文字描述
    public List<String> imgs;             // 图片
}
