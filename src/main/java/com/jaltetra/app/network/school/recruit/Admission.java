/*
 * One agency's admission data for a school: an update time, an Integer open-admission flag, and
 * RecruitInfo lists for all-year, autumn and spring intake.
 */
package com.jaltetra.app.network.school.recruit;

import java.io.Serializable;
import java.util.List;

public class Admission implements Serializable {
    public Long update_time;                   // 更新时间
    public Integer has_open_admission;         // 是否包含 open admission
    public List<RecruitInfo> all_recruit;      // 全年
    public List<RecruitInfo> autumn;           // 秋季
    public List<RecruitInfo> spring;           // 春季
}
