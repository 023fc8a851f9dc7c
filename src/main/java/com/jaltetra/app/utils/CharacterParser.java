/*
 * Maps a name to its upper-cased first letter for alphabetical grouping. Any first character
 * outside A-Z, or a missing one, falls into the '#' group. All callers share one lazily created
 * instance.
 */
package com.jaltetra.app.utils;

/**
 * function : 取名称的首字母，用于按字母分组
 */
public class CharacterParser {

    private static CharacterParser INSTANCE = null;

    public static CharacterParser getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CharacterParser();
        }
        return INSTANCE;
    }

    private CharacterParser() {
    }

    /**
     * 首字母（大写），不是A-Z时返回'#'
     * A null or empty name also gives '#'.
     */
    public char getFirstChar(String name) {
        if (name == null || name.length() == 0) {
            return '#';
        }
        // Example: "beijing" gives 'B', and a name starting with a digit or a Chinese character
        // gives '#'.
        char first = Character.toUpperCase(name.charAt(0));
        return first >= 'A' && first <= 'Z' ? first : '#';
    }

    /**
     * 首字母（大写）字符串，不是A-Z时返回"#"
     */
    public String getFirstString(String name) {
        return String.valueOf(getFirstChar(name));
    }
}
