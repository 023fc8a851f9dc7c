/*
 * Holds one text in both English and Chinese; School uses it for its descriptive fields.
 */
package com.jaltetra.app.network.school;

import java.io.Serializable;

/**
 * 中英文描述
 */
public class Eng_Chs implements Serializable {

    public String en_US;     // 英文
	public String zh_CN;     // 中文
}
