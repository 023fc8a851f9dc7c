/*
 * Summary of an application that carries only the current TrackPoint rather than the whole list.
 * Its student_name field is a full Student, not a StudentLite.
 */
package com.jaltetra.app.network.apply;

import com.jaltetra.app.network.school.School;

import java.io.Serializable;

public class ApplyLite implements Serializable {
    public Student student_name;
    public School school_info;
    public Long update_time;
    public Long id;

    public String apply_year;
    public String apply_semester;

    public TrackPoint current_point;
    public Integer completed;//时间轴走到了一个完结状态
    public Integer cancelled;
}
