package com.jaltetra.app.network.school;

import java.io.Serializable;

/**
 * 各 Key Value 字典表
 */
public class Key_Code implements Serializable {

    /**
     * Boxed key may be null; compare with equals, not ==, which fails outside the Integer cache.
     */
    public Integer key;
    public String code;
}
