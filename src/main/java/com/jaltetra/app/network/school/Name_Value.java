/*
 * Holds a name and value string pair; ComUtil.isStudentInfo only checks whether value is empty.
 */
package com.jaltetra.app.network.school;

import java.io.Serializable;

public class Name_Value implements Serializable {
    public String name;
    public String value;
}
