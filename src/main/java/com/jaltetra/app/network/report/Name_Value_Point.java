/*
 * Holds three strings, name, value and point; it is the item type of Imgs_Items.
 */
package com.jaltetra.app.network.report;

import java.io.Serializable;

public class Name_Value_Point implements Serializable {
    public String name;
    public String value;
    public String point;
}
