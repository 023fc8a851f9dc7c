/*
 * Pairs a student record id with a TimelineFollow profile, an Integer status and a Long lastUpdate
 * time.
 */
package com.jaltetra.app.network.timeline;

import java.io.Serializable;

public class TimelineStudent implements Serializable {
    public Long id;                       // id
    public TimelineFollow user_info;      // 用户信息
    public Integer status;                // 状态
    public Long lastUpdate;               // 上次修改信息时间
}
