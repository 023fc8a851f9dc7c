/*
 * Supplies fixed lookup tables that turn stored or transmitted codes into Chinese display labels,
 * and also the list of school categories shown with icons. Each map is built on its first call and
 * then cached in a static field, so every later caller gets the same HashMap instance, and a
 * change one caller makes to it is seen by all others. getCategory differs: it builds a fresh
 * array on each call. codeMap's keys are the code strings that DataBaseUtil reads from the
 * school-type, lodging and religion tables.
 */
package com.jaltetra.app.utils;

import com.jaltetra.app.R;
import com.jaltetra.app.model.Category;

import java.util.Calendar;
import java.util.HashMap;

public class ConstUtil {
    /**
     * Each of these static fields stays null until its accessor first runs, then holds that map
     * for the rest of the process.
     */
    private static HashMap<String, String> mCodeMap;
    private static HashMap<String, String> mGenderMap;
    private static HashMap<String, String> mAbroadCountryMap;
    private static HashMap<String, String> mAbroadPhaseMap;
    private static HashMap<String, String> mSeasonMap;
    private static HashMap<String, String> mGradeMap;
    private static HashMap<String, String> mYearMap;
    private static HashMap<String, String> mTypeMap;

    public static HashMap<String, String> codeMap(){
        // The null check means the entries are inserted only once; a key absent from this table
        // makes get return null, and DataBaseUtil then stores that null as the filter label.
        if(mCodeMap == null){
            mCodeMap = new HashMap<String, String>();
            // category
            mCodeMap.put("school_category_boy", "男子学校");
            mCodeMap.put("school_category_girl", "女子学校");
            mCodeMap.put("school_category_mix", "男女混合");
            // type
            mCodeMap.put("school_type_public", "公立学校");
            mCodeMap.put("school_type_private", "私立学校");
            // lodging
            mCodeMap.put("school_lodging_boarding", "寄宿学校");
            mCodeMap.put("school_lodging_day", "走读学校");
            mCodeMap.put("school_lodging_mix", "混合类型");
            // religion
            mCodeMap.put("religion_none", "无宗教");
            mCodeMap.put("religion_christianity", "基督教");
            mCodeMap.put("religion_catholicism", "天主教");
            mCodeMap.put("religion_protestant", "耶稣教");
            mCodeMap.put("religion_lutheranism", "路德教");
            mCodeMap.put("religion_other", "其他宗教");
        }
        return mCodeMap;
    }

    /**
     * Keys are the strings "1" and "2", not integers, so a lookup with an Integer argument never
     * matches and returns null.
     */
    public static HashMap<String, String> genderMap() {
        if(mGenderMap == null){
            mGenderMap = new HashMap<String, String>();
            mGenderMap.put("1","男");
            mGenderMap.put("2","女");
        }
        return mGenderMap;
    }

    public static HashMap<String, String> abroadCountryMap() {
        if(mAbroadCountryMap == null){
            mAbroadCountryMap = new HashMap<String, String>();
            mAbroadCountryMap.put("1","美国");
            mAbroadCountryMap.put("2","加拿大");
            mAbroadCountryMap.put("3","欧洲");
            mAbroadCountryMap.put("4","澳洲");
            mAbroadCountryMap.put("5","其他");
        }
        return mAbroadCountryMap;
    }

    public static HashMap<String, String> abroadPhaseMap() {
        if(mAbroadPhaseMap == null){
            mAbroadPhaseMap = new HashMap<String, String>();
            mAbroadPhaseMap.put("1","小学");
            mAbroadPhaseMap.put("2","中学");
            mAbroadPhaseMap.put("3","高中");
            mAbroadPhaseMap.put("4","大学");
            mAbroadPhaseMap.put("5","研究生");
        }
        return mAbroadPhaseMap;
    }

    /**
     * Unlike the maps, this array is rebuilt on every call, so a caller may reorder or change it
     * without affecting other callers. Each Category pairs a mipmap icon with a Chinese and an
     * English name, and the first entry covers all schools.
     */
    public static Category[] getCategory() {
        Category[] mCategorys = {
                new Category(R.mipmap.category_all, "全部学校", "All School"),
                new Category(R.mipmap.category_ma, "麻州", "Massachusetts"),
                new Category(R.mipmap.category_ny, "纽约州", "New York"),
                new Category(R.mipmap.category_nj, "新泽西", "New Jersey"),
                new Category(R.mipmap.category_pa, "宾州", "Pennsylvania"),
                new Category(R.mipmap.category_md, "马里兰", "Maryland"),
                new Category(R.mipmap.category_fl, "佛罗里达", "Florida"),
                new Category(R.mipmap.category_tx, "德州", "Texas"),
                new Category(R.mipmap.category_ca, "加州", "California"),
                new Category(R.mipmap.category_js, "寄宿学校", "Boarding school"),
        };
        return mCategorys;
    }

    public static HashMap<String, String> seasonMap() {
        if(mSeasonMap == null){
            mSeasonMap = new HashMap<String, String>();
            // Keys must match these capitalized English words exactly; a lookup with "spring"
            // returns null.
            mSeasonMap.put("Spring","春季");
            mSeasonMap.put("Autumn","秋季");
        }
        return mSeasonMap;
    }

    public static HashMap<String, String> gradeMap() {
        if(mGradeMap == null){
            mGradeMap = new HashMap<String, String>();
            // Keys have no space before the number ("Grade1"), so input must use that form for get
            // to find a label.
            mGradeMap.put("Pre-Kindergarten","学前班");
            mGradeMap.put("Kindergarten","幼儿园");
            mGradeMap.put("Grade1","1年级");
            mGradeMap.put("Grade2","2年级");
            mGradeMap.put("Grade3","3年级");
            mGradeMap.put("Grade4","4年级");
            mGradeMap.put("Grade5","5年级");
            mGradeMap.put("Grade6","6年级");
            mGradeMap.put("Grade7","7年级");
            mGradeMap.put("Grade8","8年级");
            mGradeMap.put("Grade9","9年级");
            mGradeMap.put("Grade10","10年级");
            mGradeMap.put("Grade11","11年级");
            mGradeMap.put("Grade12","12年级");
        }
        return mGradeMap;
    }

    public static HashMap<String, String> yearMap() {
        if(mYearMap == null) {
            mYearMap = new HashMap<String, String>();
            // The year is read only on the first call, so in a process that stays alive into a new
            // year the keys still start at the year seen then.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            int year = calendar.get(Calendar.YEAR);
            // Five consecutive years from the current one. If year is N, the keys are the strings
            // N through N+4, and each value is the same number with the 年 suffix. In year+i+"",
            // the two ints are added before the string concatenation.
            for(int i = 0; i < 5; i++){
                mYearMap.put(year+i+"",year+i+"年");
            }
        }
        return mYearMap;
    }

    public static HashMap<String, String> materialDict() {
        if(mTypeMap == null) {
            // Codes run from 1 to 12, with 99 standing apart, so a lookup of any number from 13 to
            // 98 returns null.
            mTypeMap = new HashMap<String, String>();
            mTypeMap.put("1","申请表");
            mTypeMap.put("2","语言成绩证明");
            mTypeMap.put("3","在读证明");
            mTypeMap.put("4","学校成绩单");
            mTypeMap.put("5","推荐信");
            mTypeMap.put("6","个人陈述");
            mTypeMap.put("7","生活照片");
            mTypeMap.put("8","存款证明");
            mTypeMap.put("9","护照复印件");
            mTypeMap.put("10","免疫证明");
            mTypeMap.put("11","缴费凭据");
            mTypeMap.put("12","视频材料");
            mTypeMap.put("99","其他");
        }
        return mTypeMap;
    }


}
