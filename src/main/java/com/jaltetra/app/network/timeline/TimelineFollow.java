/*
 * Short user profile attached to Timeline entries and to TimelineStudent: avatar, name, gender,
 * contact, delivery organisation and a TimelineSchool. Birth, start-of-service and graduation
 * dates are strings, while lastUpdate is a Long.
 */
package com.jaltetra.app.network.timeline;

import java.io.Serializable;

public class TimelineFollow implements Serializable {
    public Long id;                       // id
    public String header;                 // 头像
    public String name;                   // 姓名
    public String gender;                 // 性别
    public String birth;                  // 出生日期
    public String startServe;             // 开始服务日期
    public String contact;                // 联系人
    public String graduation_date;        // 毕业时间
    public String delivery_org;           // 派送机构
    public TimelineSchool school;         // 学校
    public Long lastUpdate;               // 上次修改信息时间
}
