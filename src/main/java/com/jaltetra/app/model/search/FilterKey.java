/*
 * One filter option: a nullable Integer key with Chinese and English names, set by the constructor
 * or directly.
 */
package com.jaltetra.app.model.search;

import java.io.Serializable;

public class FilterKey implements Serializable {
    public FilterKey() {
    }

    public FilterKey(Integer key, String name_zh, String name_en) {
        this.key = key;
        this.name_zh = name_zh;
        this.name_en = name_en;
    }

    public Integer key;
    public String name_zh;
    public String name_en;
}
