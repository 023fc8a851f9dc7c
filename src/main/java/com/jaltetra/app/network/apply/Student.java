/*
 * Full student profile: names, contact details, birth date, gender, schooling, location as City
 * and State objects, creator and update time, plus a count and a list of ApplyLite summaries.
 */
package com.jaltetra.app.network.apply;

import com.jaltetra.app.network.location.City;
import com.jaltetra.app.network.location.State;

import java.io.Serializable;
import java.util.List;

public class Student implements Serializable {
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
     * Nothing here ties apply_schools_count to the size of apply_schools_summary, and either may
     * be null.
     */
    public Integer apply_schools_count;
    public List<ApplyLite> apply_schools_summary;
    public Long create_member;
    public Long update_time;
}
