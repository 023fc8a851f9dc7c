/*
 * One application material: id, numeric type, name, file path, format and update time.
 */
package com.jaltetra.app.network.apply;

import java.io.Serializable;

public class Material implements Serializable {
    public Long id;
    public Integer type;
    public String name;
    public String path;
    public String format;
    public Long update_time;
}
