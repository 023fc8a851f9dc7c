/*
 * Country with code, Eng_Chs name, coordinate and zoom. Unlike State and City, it has no parent
 * id.
 */
package com.jaltetra.app.network.location;

import com.jaltetra.app.network.school.Eng_Chs;

import java.io.Serializable;

public class Country implements Serializable {
    public Integer id;
    public String code;
    public Eng_Chs name;
    public Coordinate coordinate;
    public Integer zoom;
}
