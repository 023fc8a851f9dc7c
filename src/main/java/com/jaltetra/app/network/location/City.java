/*
 * City with zipcode, Eng_Chs name, parent state id, coordinate and zoom level.
 */
package com.jaltetra.app.network.location;

import com.jaltetra.app.network.school.Eng_Chs;

import java.io.Serializable;

public class City implements Serializable {
    public Integer id;
    public String zipcode;
    public Eng_Chs name;
    public Integer state_province_id;
    public Coordinate coordinate;
    public Integer zoom;
}
