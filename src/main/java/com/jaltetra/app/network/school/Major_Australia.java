/*
 * Holds one string under a zh_CN field and nothing else.
 */
package com.jaltetra.app.network.school;

import java.io.Serializable;

public class Major_Australia implements Serializable {
    public String zh_CN;
}
