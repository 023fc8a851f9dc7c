/*
 * Full school profile with no behaviour of its own: identity and images, location, texts in both
 * English and Chinese, test codes and scores, student numbers, coded categories, and the
 * recruiting agencies with their admission data. Every field is public and may be null, so readers
 * check each one before use. The boxed Integer, Float and Boolean fields throw
 * NullPointerException if they are unboxed while null. ComUtil.isStudentInfo reads
 * student_race_rate and grade to decide whether any student figures exist.
 */
package com.jaltetra.app.network.school;

import com.jaltetra.app.network.location.City;
import com.jaltetra.app.network.location.Coordinate;
import com.jaltetra.app.network.location.Country;
import com.jaltetra.app.network.location.State;
import com.jaltetra.app.network.school.recruit.Agency;

import java.io.Serializable;
import java.util.List;

public class School implements Serializable {

    public String uid;                                      // UID
    public String logo;                                     // 校徽
    public List<Long> fav_user;                             // 学校关注用户
    /**
     * ComUtil.isStudentInfo returns true at the first entry here with a non-empty value, so a list
     * of entries with blank values counts as no data.
     */
    public List<Name_Value> student_race_rate;              // 种族比例
    public String preview_img;                              // 预览图片
    public String ssat_code;                                // SSAT Code
    /**
     * Held as text, while chinese_student_num is an Integer, so the two can only be compared after
     * parsing this one.
     */
    public String student_num;                              // 学生数
    public Eng_Chs address;                                 // 地址
    public Key_Code type_public;                            // 公立学校
    public Integer chinese_student_num;                     // 中国学生数
    public Integer rank;                                    // 排名
    public String official_site;                            // 官网
    public Eng_Chs description;                             // 描述
    public Integer acreage;                                 // 学校面积
    public Eng_Chs surrounding;                             // 周边环境
    public Eng_Chs nearby_transportation;                   // 区域交通
    public Key_Code type;                                   // 学校类型
    public String toefl_code;                               // TOEFL Code
    public List<Media> media_image;                         // 学校相册
    public List<Media> media_video;                         // 学校视频
    public State state;                                     // 州 | 省
    public City city;                                       // 城市
    public Country country;                                 // 国家
    public Eng_Chs name;                                    // 名称
    public Integer level;                                   // 级别
    public String grade_text;                               // 年级段
    public String teacher_student_rate;                     // 教师学生比
    public String sat;                                      // SAT
    public Float enroll_rate;                               // 入学率
    public Float ielts;                                     // 雅思
    public Integer toefl;                                   // 托福
    public String school_birth;                             // 建校时间
    public Eng_Chs graduation;                              // 接受毕业时间信息
    public Eng_Chs semester_date;                            //学期时间
    public Coordinate coordinate;                            // 经纬度
    public Eng_Chs ap_course;                               // AP课程
    public Eng_Chs honor_course;                            // 荣誉课程
    public Eng_Chs characteristic;                          // 美校特色
    public Eng_Chs social_group;                            // 社交氛围
    public Eng_Chs ext_activity;                            // 课外活动
    public Key_Code lodging;                                // 学生住宿
    public Key_Code religion;                               // 宗教信仰
    /**
     * ComUtil.isStudentInfo checks this list after student_race_rate, using the same
     * non-empty-value rule.
     */
    public List<Name_Value> grade;                          // 在校生年级分布
    /**
     * Each Agency pairs an Organization with its Admission, which holds RecruitInfo lists split
     * into all-year, autumn and spring.
     */
    public List<Agency> authorized;                         // 招生机构
    /**
     * This is a boxed Boolean; test it with Boolean.TRUE.equals, because unboxing a null value
     * throws.
     */
    public Boolean has_esl;                                 // 是否有语言课程
    public Integer international_student_rate;              // 国际学生比例
}
