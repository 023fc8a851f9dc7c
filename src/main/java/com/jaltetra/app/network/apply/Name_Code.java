/*
 * Pairs a display name with an Integer code; either may be null.
 */
package com.jaltetra.app.network.apply;

import java.io.Serializable;

public class Name_Code implements Serializable {
    public String name;
    public Integer code;
}
