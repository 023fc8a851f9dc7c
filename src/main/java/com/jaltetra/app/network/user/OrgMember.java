/*
 * Organisation member: id, name, org id, email, role ids and privilege strings. ComUtil.updateInfo
 * saves the roles and sets a flag when any privilege contains M3.
 */
package com.jaltetra.app.network.user;

import java.io.Serializable;
import java.util.List;

public class OrgMember implements Serializable {
    public Long id;                       // id
    public String name;                   // 姓名
    public Long org_id;                   // 所属机构 id
    public String email;                  // Email
    public List<Long> roles;              // 所属角色
    public List<String> privilege;        // 角色对应权限
}
