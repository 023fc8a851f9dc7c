/*
 * Profile attributes nested in Info: birth date, gender, identity, study-abroad phase and target
 * country, avatar, QQ and WeChat contacts, and the AttendSchool record.
 */
package com.jaltetra.app.network.user;

import java.io.Serializable;

public class Attributes implements Serializable {
    public String dob;                      // 出生年月
    public String gender;                   // 性别
    public String identity;                 // 个人身份
    public String abroad_phase;             // 出国阶段
    public String header;                   // 头像
    public String qq;                       // QQ
    public String wechat;                   // 微信
    public String abroad_country;           // 目标留学国家
    public AttendSchool school;             // 学校
}
