package com.jaltetra.app.network.timeline;

import java.io.Serializable;
import java.util.List;

/**
 * occur_date is a Long timestamp here, while Timeline_Post sends it as a string.
 */
public class Timeline implements Serializable {
    public Long id;                       // id
    public Integer type;                  // 类型
    public Content content;               // 内容
    public Long occur_date;               // 日期 时间戳
    public String occur_addr;             // 地点
    public Long create_time;              // 创建时间 时间戳
    public Ext_Attr ext_attr;             // 扩展属性
    /**
     * ComUtil.isContainUser compares these by value, not identity.
     */
    public List<Long> likes_user;         // 点赞用户
    public TimelineFollow userinfo;       // 用户简易信息
}
