/*
 * One member tied to an application, with ids, name, role and contact details.
 */
package com.jaltetra.app.network.apply;

import java.io.Serializable;

public class ApplyFollow implements Serializable {
    public Long id;
    public String uid;
    public Long member;
    public String name;
    public Long role;
    public String tel;
    public String email;
}
