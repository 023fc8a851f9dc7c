/*
 * Smallest school reference: an id string plus the school's Chinese and English names.
 */
package com.jaltetra.app.network.school;

import java.io.Serializable;

public class SchoolFast implements Serializable {
    public String id;              // 学校 ID
    public String zh_name;         // 学校中文名称
    public String en_name;         // 学校英文名称
}
