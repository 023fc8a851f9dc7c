/*
 * School a user attends, as held in Attributes: its UID plus its Chinese and English names.
 */
package com.jaltetra.app.network.user;

import java.io.Serializable;

public class AttendSchool implements Serializable {
    public String uid;                          // 学校 UID
    public String zh_name;                      // 学校中文名称
    public String en_name;                      // 学校英文名称
}
