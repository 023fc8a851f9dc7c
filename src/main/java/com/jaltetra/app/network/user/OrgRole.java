/*
 * One organisation role: id, name, description, owning org id and an Integer group.
 */
package com.jaltetra.app.network.user;

import java.io.Serializable;

public class OrgRole implements Serializable {
    public Long id;                       // id
    public String name;                   // 角色名称
    public String desc;                   // 描述
    public Long org_id;                   // 机构id
    public Integer group;                 // 角色分组
}
