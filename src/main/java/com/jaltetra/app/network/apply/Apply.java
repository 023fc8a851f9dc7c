/*
 * Full application record: the StudentLite, the school, a list of TrackPoint objects, year,
 * semester and grade strings, completion and cancellation flags, material ids and related members.
 */
package com.jaltetra.app.network.apply;

import com.jaltetra.app.network.school.School;

import java.io.Serializable;
import java.util.List;

public class Apply implements Serializable {
    public Long id;
    public StudentLite student;
    public School school_info;
    public List<TrackPoint> points;
    public Long update_time;
    public String apply_year;
    public String apply_semester;
    public String apply_grade;
    public Integer completed;//时间轴走到了一个完结状态
    public Integer cancelled;

    public List<Long> materials;//申请相关材料的id
    public List<ApplyFollow> related_user;//这个申请相关的成员
}
