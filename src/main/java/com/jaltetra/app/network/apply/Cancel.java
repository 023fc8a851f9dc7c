/*
 * Cancellation details: a coded reason plus a free-text description.
 */
package com.jaltetra.app.network.apply;

import java.io.Serializable;

//取消申请
public class Cancel implements Serializable {
    public Name_Code reason;
    public String desc;
}
