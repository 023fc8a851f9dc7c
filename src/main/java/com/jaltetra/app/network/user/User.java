/*
 * Holds a session token string and an Integer role.
 */
package com.jaltetra.app.network.user;

import java.io.Serializable;

public class User implements Serializable {
    public String token;
    public Integer role;            // 角色
}
