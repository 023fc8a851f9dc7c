/*
 * Extra timeline attributes: a related Long id and a month string.
 */
package com.jaltetra.app.network.timeline;

import java.io.Serializable;

public class Ext_Attr implements Serializable {
    public Long related_id;              // 相关联的ID
    public String month;                 // 月份
}
