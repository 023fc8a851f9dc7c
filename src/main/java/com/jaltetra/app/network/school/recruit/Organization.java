/*
 * Profile and contact data for a recruiting organisation: id, name, logo, address, email, phone
 * and business description. All are strings except the Long id.
 */
package com.jaltetra.app.network.school.recruit;

import java.io.Serializable;

public class Organization implements Serializable {
    public Long id;                       // id
    public String name;                   // 名称
    public String logo;                   // Logo
    public String address;                // 地址
    public String email;                  // 邮箱
    public String tel;                    // 联系电话
    public String business_desc;          // 业务描述
}
