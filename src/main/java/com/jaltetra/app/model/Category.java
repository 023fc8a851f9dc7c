/*
 * Holds an int background id plus a Chinese and an English title. The constructor sets all three
 * values, and there are no setters, so afterwards they are only read through the getters.
 */
package com.jaltetra.app.model;

import java.io.Serializable;

public class Category implements Serializable{
    private int mBackgroundId;
    private String mChineseTitle;
    private String mEnglishTitle;

    public Category(int backgroundId, String chineseTitle, String englishTitle) {
        this.mBackgroundId = backgroundId;
        this.mChineseTitle = chineseTitle;
        this.mEnglishTitle = englishTitle;
    }

    public int getBackgroundId() {
        return mBackgroundId;
    }

    public String getChineseTitle() {
        return mChineseTitle;
    }

    public String getEnglishTitle() {
        return mEnglishTitle;
    }
}
