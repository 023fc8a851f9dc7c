/*
 * Short school record for lists: UID, logo, preview image, a name in two languages, and state.
 * These are a subset of the School fields.
 */
package com.jaltetra.app.network.school;

import com.jaltetra.app.network.location.State;

import java.io.Serializable;

public class SchoolLite implements Serializable {
    public String uid;                  // UID
    public String logo;                 // 校徽
    public String preview_img;          // 预览图片
    public Eng_Chs name;                // 名称
    public State state;                 // 州 | 省
}
