/*
 * State or province with zipcode, Eng_Chs name, parent country id, coordinate, zoom and a short
 * name.
 */
package com.jaltetra.app.network.location;

import com.jaltetra.app.network.school.Eng_Chs;

import java.io.Serializable;

public class State implements Serializable {
    public Integer id;
    public String zipcode;
    public Eng_Chs name;
    public Integer country_id;
    public Integer zoom;
    public Coordinate coordinate;

    public String short_name;
}
