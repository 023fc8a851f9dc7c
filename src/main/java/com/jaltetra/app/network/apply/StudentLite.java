/*
 * Has the same fields as Student except the apply_schools_summary list. It carries the application
 * count but no ApplyLite entries, so an Apply holding it does not nest further applications.
 */
package com.jaltetra.app.network.apply;

import com.jaltetra.app.network.location.City;
import com.jaltetra.app.network.location.State;

import java.io.Serializable;

public class StudentLite implements Serializable {
    public Long id;

    public String chinese_name;
    public String first_name;
    public String last_name;

    public String email;
    public String phone;
    public String wechat;
    public String skype;
    public String dob;
    public Integer gender;

    public String current_school;
    public String current_grade;

    public String language_score;
    public Integer transfer_student;
    public String remark;
    public String passport;

    public City city;
    public State state_province;

    /**
     * Only the count is kept here; the per-application list exists only on Student.
     */
    public Integer apply_schools_count;
    public Long create_member;
    public Long update_time;
}
