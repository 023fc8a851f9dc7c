/*
 * Id plus Chinese and English names of the school shown in a TimelineFollow profile.
 */
package com.jaltetra.app.network.timeline;

import java.io.Serializable;

public class TimelineSchool implements Serializable {
    public Long id;                       // id
    public String zh_name;                // 中文名称
    public String en_name;                // 英文名称
}
