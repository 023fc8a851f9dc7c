/*
 * Holds a school string, a student id and the year, semester and grade of an application.
 */
package com.jaltetra.app.network.apply;

import java.io.Serializable;

public class Apply_Post implements Serializable {
    public String school;
    public Long apply_student_id;
    public String apply_year;
    public String apply_semester;
    public String apply_grade;
}
