/*
 * Converts network school, user and admission objects into local database rows, chart models,
 * media lists and display strings through static methods that keep no state of their own.
 * School2Compare flattens a school into a comparison row and calls Race2RaceChart to turn raw race
 * counts into whole-number percentages. Grade2GradePie normalises grade counts the same way and
 * also builds a label for each grade. formatRecruit changes the agency list it is given and
 * returns that same list.
 */
package com.jaltetra.app.utils;

import android.text.TextUtils;

import com.jaltetra.app.database.DbCompare;
import com.jaltetra.app.database.DbUserInfo;
import com.jaltetra.app.model.GradePie;
import com.jaltetra.app.model.RaceChart;
import com.jaltetra.app.network.school.Media;
import com.jaltetra.app.network.school.Name_Value;
import com.jaltetra.app.network.school.School;
import com.jaltetra.app.network.school.recruit.Agency;
import com.jaltetra.app.network.school.recruit.RecruitInfo;
import com.jaltetra.app.network.user.Info;

import java.util.LinkedList;
import java.util.List;

/**
 * function : data format
 */
public class DataFormatUtil {

    /**
     * Copies a School into a new DbCompare row. school.name and school.student_race_rate are read
     * without a null check, so the caller must supply both. Country, state and city fall back to
     * "" when the object or its name is missing.
     */
    public static DbCompare School2Compare(School school) {

        DbCompare compare = new DbCompare();

        compare.setSchool_uid(school.uid);
        compare.setSchool_name_zh(school.name.zh_CN);
        compare.setSchool_name_en(school.name.en_US);
        compare.setSchool_logo(school.logo);
        compare.setSchool_official_site(school.official_site);
        compare.setSchool_country_zh((school.country != null && school.country.name != null) ? school.country.name.zh_CN : "");
        compare.setSchool_country_en((school.country != null && school.country.name != null) ? school.country.name.en_US : "");
        compare.setSchool_state_zh((school.state != null && school.state.name != null) ? school.state.name.zh_CN : "");
        compare.setSchool_state_en((school.state != null && school.state.name != null) ? school.state.name.en_US : "");
        compare.setSchool_city_zh((school.city != null && school.city.name != null) ? school.city.name.zh_CN : "");
        compare.setSchool_city_en((school.city != null && school.city.name != null) ? school.city.name.en_US : "");
        compare.setSchool_birth(school.school_birth);
        compare.setSchool_acreage(school.acreage);
        compare.setSchool_student_num(school.student_num);
        compare.setSchool_teacher_student_rate(school.teacher_student_rate);
        compare.setSchool_grade_text(school.grade_text);
        compare.setSchool_international_student_rate(school.international_student_rate);
        // Religion and the two type fields are stored as the codeMap entry for their code. A
        // missing field is looked up under "", so the stored value is whatever the map holds for
        // that key, or null if there is none.
        compare.setSchool_religion(ConstUtil.codeMap().get(school.religion != null ? school.religion.code : ""));
        compare.setSchool_type_public(ConstUtil.codeMap().get(school.type_public != null ? school.type_public.code : ""));
        compare.setSchool_type(ConstUtil.codeMap().get(school.type != null ? school.type.code : ""));

        // The race list is stored as percentages rather than raw counts. For example, counts of 3
        // white and 1 black give 75 and 25.
        RaceChart raceChart = Race2RaceChart(school.student_race_rate);
        compare.setSchool_student_white_rate(raceChart.whiteRate);
        compare.setSchool_student_black_rate(raceChart.blackRate);
        compare.setSchool_student_asia_rate(raceChart.asiaRate);
        compare.setSchool_student_spanish_rate(raceChart.spanishRate);
        compare.setSchool_student_other_rate(raceChart.otherRate);

        compare.setSchool_has_esl(school.has_esl);
        // The course and activity fields keep only the zh_CN text and become "" when the object is
        // missing or its text is empty.
        compare.setSchool_ap_course(school.ap_course != null && !TextUtils.isEmpty(school.ap_course.zh_CN) ? school.ap_course.zh_CN : "");
        compare.setSchool_honor_course(school.honor_course != null && !TextUtils.isEmpty(school.honor_course.zh_CN) ? school.honor_course.zh_CN : "");
        compare.setSchool_social_group(school.social_group != null && !TextUtils.isEmpty(school.social_group.zh_CN) ? school.social_group.zh_CN : "");
        compare.setSchool_ext_activity(school.ext_activity != null && !TextUtils.isEmpty(school.ext_activity.zh_CN) ? school.ext_activity.zh_CN : "");

        return compare;
    }

    /**
     * Builds a DbUserInfo from a user Info. The first constructor argument is null in both
     * branches.
     */
    public static DbUserInfo Info2DbUserInfo(Info info) {

        DbUserInfo userInfo;
        if (info.attributes != null) {
            userInfo = new DbUserInfo(null,
                    info.uid,
                    info.name,
                    info.email,
                    info.tel,
                    info.role,
                    info.status,
                    info.attributes.header,
                    info.attributes.dob,
                    info.attributes.gender,
                    info.attributes.identity,
                    info.attributes.wechat,
                    info.attributes.qq,
                    info.attributes.abroad_country,
                    info.attributes.abroad_phase
            );
        } else {
            // Without attributes, the eight attribute columns are stored as null and the account
            // fields are still copied.
            userInfo = new DbUserInfo(null,
                    info.uid,
                    info.name,
                    info.email,
                    info.tel,
                    info.role,
                    info.status,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );
        }

        return userInfo;
    }

    /**
     * Reads each entry's value as a float truncated to int, so "12.7" becomes 12 and an empty
     * value becomes 0. It then converts the five known race counts to percentages of their sum.
     * Names outside the five are ignored. The list must be non-null, and a value that is not
     * numeric throws NumberFormatException.
     */
    public static RaceChart Race2RaceChart(List<Name_Value> races) {
        RaceChart raceChart = new RaceChart();
        for (Name_Value temp : races) {
            int number = 0;
            if (TextUtils.isEmpty(temp.value))
                number = 0;
            else
                number = Float.valueOf(temp.value).intValue();

            // If a name appears more than once, the last entry wins.
            if (temp.name.equals("white"))
                raceChart.whiteRate = number;
            else if (temp.name.equals("black"))
                raceChart.blackRate = number;
            else if (temp.name.equals("asia"))
                raceChart.asiaRate = number;
            else if (temp.name.equals("spanish"))
                raceChart.spanishRate = number;
            else if (temp.name.equals("other"))
                raceChart.otherRate = number;
        }
        // When the total is 0, for example an empty list, all five rates stay at their raw values
        // and no division happens.
        int totalCount = raceChart.whiteRate + raceChart.blackRate + raceChart.asiaRate + raceChart.spanishRate + raceChart.otherRate;
        if (totalCount > 0) {
            // Adding 0.5 before the int cast rounds to the nearest whole percent. Each rate is
            // rounded on its own, so counts of 1, 1 and 1 give 33 each, which sums to 99.
            raceChart.whiteRate = (int) (raceChart.whiteRate * 100.0f / totalCount + 0.5f);
            raceChart.blackRate = (int) (raceChart.blackRate * 100.0f / totalCount + 0.5f);
            raceChart.asiaRate = (int) (raceChart.asiaRate * 100.0f / totalCount + 0.5f);
            raceChart.spanishRate = (int) (raceChart.spanishRate * 100.0f / totalCount + 0.5f);
            raceChart.otherRate = (int) (raceChart.otherRate * 100.0f / totalCount + 0.5f);
        }
        return raceChart;
    }

    /**
     * Parses grade counts the same way as Race2RaceChart, with truncation and empty values read as
     * 0. For Grade9 through Grade12 it fills a display label holding the head count and a rate
     * field. Any other name is skipped.
     */
    public static GradePie Grade2GradePie(List<Name_Value> grade) {
        GradePie gradePie = new GradePie();
        for (Name_Value temp : grade) {
            int number = 0;
            if (TextUtils.isEmpty(temp.value))
                number = 0;
            else
                number = Float.valueOf(temp.value).intValue();

            if (temp.name.equals("Grade9")) {
                gradePie.grade9 = "9年级 （" + number + "人）";
                gradePie.grade9Rate = number;
            } else if (temp.name.equals("Grade10")) {
                gradePie.grade10 = "10年级 （" + number + "人）";
                gradePie.grade10Rate = number;
            } else if (temp.name.equals("Grade11")) {
                gradePie.grade11 = "11年级 （" + number + "人）";
                gradePie.grade11Rate = number;
            } else if (temp.name.equals("Grade12")) {
                gradePie.grade12 = "12年级 （" + number + "人）";
                gradePie.grade12Rate = number;
            }
        }
        // totalCount keeps the raw head-count sum, computed before the rates are replaced by
        // percentages. For example, 30, 30, 40 and 0 give totalCount 100 and rates 30, 30, 40 and
        // 0.
        gradePie.totalCount = gradePie.grade9Rate + gradePie.grade10Rate + gradePie.grade11Rate + gradePie.grade12Rate;
        if (gradePie.totalCount > 0) {
            gradePie.grade9Rate = (int) (gradePie.grade9Rate * 100.0f / gradePie.totalCount + 0.5f);
            gradePie.grade10Rate = (int) (gradePie.grade10Rate * 100.0f / gradePie.totalCount + 0.5f);
            gradePie.grade11Rate = (int) (gradePie.grade11Rate * 100.0f / gradePie.totalCount + 0.5f);
            gradePie.grade12Rate = (int) (gradePie.grade12Rate * 100.0f / gradePie.totalCount + 0.5f);
        }
        return gradePie;
    }

    /**
     * Wraps each path string in a Media of type "image", keeping the list order.
     */
    public static List<Media> StringList2MediaList(List<String> list) {
        List<Media> medias = new LinkedList<>();
        for (String temp : list) {
            Media media = new Media();
            media.path = temp;
            media.type = "image";
            medias.add(media);
        }
        return medias;
    }

    /**
     * Does the reverse of StringList2MediaList: it keeps only each Media's path and drops its
     * type.
     */
    public static List<String> MediaList2StringList(List<Media> list) {
        List<String> medias = new LinkedList<>();
        for (Media temp : list) {
            medias.add(temp.path);
        }
        return medias;
    }

    /**
     * Joins the ids with commas and no spaces. For example, [3, 15, 7] gives "3,15,7", and an
     * empty list gives "".
     */
    public static String NumberArray2String(List<Long> array) {
        String str = "";
        for (int i = 0; i < array.size(); ++i) {
            Long item = array.get(i);
            if (i == 0) {
                str = item.toString();
            } else {
                str += ("," + item.toString());
            }
        }
        return str;
    }

    //format to display
    public static List<Agency> formatRecruit(List<Agency> authorized) {
        // Only agencies whose admission is open (has_open_admission == 1) are rewritten. For the
        // rest, all_recruit is left untouched.
        for (Agency agency : authorized) {
            if (agency.admission != null) {
                if (agency.admission.has_open_admission == 1) {
                    List<RecruitInfo> recruits = new LinkedList<>();
                    if (agency.admission.spring != null) {
                        boolean setSeason = false;
                        // Keeps only the spring entries with status 1. Only the first kept entry
                        // receives the season label, and later spring entries keep their own
                        // season value.
                        for (RecruitInfo info : agency.admission.spring) {
                            if (info.status == 1) {
                                if (!setSeason) {
                                    info.season = "春季招生";
                                    setSeason = true;
                                }
                                recruits.add(info);
                            }
                        }
                    }
                    // Autumn entries are added after all spring entries, and again only the first
                    // kept one is labelled.
                    if (agency.admission.autumn != null) {
                        boolean setSeason = false;
                        for (RecruitInfo info : agency.admission.autumn) {
                            if (info.status == 1) {
                                if (!setSeason){
                                    info.season = "秋季招生";
                                    setSeason = true;
                                }
                                recruits.add(info);
                            }
                        }
                    }

                    // all_recruit is replaced with a new list each time, so calling this again
                    // rebuilds the list rather than adding to it.
                    agency.admission.all_recruit = recruits;
                }
            }
        }
        return authorized;
    }

}
