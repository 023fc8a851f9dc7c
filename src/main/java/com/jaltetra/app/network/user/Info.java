package com.jaltetra.app.network.user;

import java.io.Serializable;

/**
 * ComUtil.updateInfo writes org_id as 0 when it is null and accepts a null org_member.
 */
public class Info implements Serializable {
    public Long id;                 // id
    public String uid;             // UID
    public String name;             // 用户姓名
    public String email;            // Email
    public Attributes attributes;   // 用户属性
    public String tel;              // 手机号
    public Integer role;            // 角色
    public Integer status;          // 用户状态
    public Long org_id;             // 用户所属机构
    public OrgMember org_member;    // 企业用户信息
}
