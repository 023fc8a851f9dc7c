/*
 * Serializable record of one selection: an int tag and index, a boxed key that may be null, and a
 * string value.
 */
package com.jaltetra.app.model;

import java.io.Serializable;

public class SelectResult implements Serializable {
    public SelectResult() {
    }

    public SelectResult(int tag, int index, Integer key, String vaule) {
        this.tag = tag;
        this.index = index;
        this.key = key;
        this.vaule = vaule;
    }

    public int tag;
    public int index;
    public Integer key;
    public String vaule;
}
