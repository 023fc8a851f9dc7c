/*
 * Links a recruiting Organization to its Admission details; School holds a list of these.
 */
package com.jaltetra.app.network.school.recruit;

import java.io.Serializable;

public class Agency implements Serializable {
    public Organization organization;           // 机构
    public Admission admission;                 // 招生信息
}
