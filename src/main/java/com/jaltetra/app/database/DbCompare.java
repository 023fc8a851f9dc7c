/*
 * Plain data holder for one DB_COMPARE row, with one field per table column and a getter/setter
 * pair for each. DbCompareDao fills it through the setters when reading a cursor and reads it
 * through the getters when binding an insert or update. Every field is a boxed type, so null means
 * an unset column and is written as SQL NULL.
 */
package com.jaltetra.app.database;

/**
 * Entity mapped to table "DB_COMPARE". A school picked for comparison, flattened by
 * DataFormatUtil.School2Compare. Labels are stored already translated.
 */
public class DbCompare {

    /**
     * Row key. It is null before the first insert; SQLite then assigns one, and the DAO writes it
     * back through setId.
     */
    private Long id;
    /**
     * The table gives this column no uniqueness constraint, so the same value can appear in
     * several rows.
     */
    private String school_uid;
    /**
     * Each zh/en pair is two separate columns. Nothing here fills one from the other, so each must
     * be set on its own.
     */
    private String school_name_zh;
    private String school_name_en;
    private String school_logo;
    private String school_official_site;
    private String school_country_zh;
    private String school_country_en;
    private String school_state_zh;
    private String school_state_en;
    private String school_city_zh;
    private String school_city_en;
    /**
     * Kept as text, so whatever format is stored comes back unchanged.
     */
    private String school_birth;
    /**
     * Integer fields map to INTEGER columns and are bound with bindLong, so every int value
     * round-trips and null stays NULL.
     */
    private Integer school_acreage;
    /**
     * A text column, so SQL ordering on it compares strings: "90" sorts after "100".
     */
    private String school_student_num;
    private String school_teacher_student_rate;
    private String school_grade_text;
    /**
     * Nullable like every other Integer here; in storage, null stays distinct from 0.
     */
    private Integer school_international_student_rate;
    private String school_religion;
    private String school_type_public;
    private String school_type;
    /**
     * Five separate Integer columns. Nothing in this class checks their range or their sum.
     */
    private Integer school_student_white_rate;
    private Integer school_student_black_rate;
    private Integer school_student_asia_rate;
    private Integer school_student_spanish_rate;
    private Integer school_student_other_rate;
    /**
     * Three states: null, true and false. The DAO stores true as 1 and false as 0, and reads any
     * non-zero value back as true.
     */
    private Boolean school_has_esl;
    /**
     * These course and activity fields are single text columns, so any list must be packed into
     * one string by the caller.
     */
    private String school_ap_course;
    private String school_honor_course;
    private String school_social_group;
    private String school_ext_activity;

    /**
     * This is the only constructor, so DbCompareDao creates an empty instance and fills every
     * column through the setters.
     */
    public DbCompare() {
    }

    /**
     * The accessors do no checks or copying; a setter stores exactly what it is given, null
     * included.
     */
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getSchool_uid() { return school_uid; }
    public void setSchool_uid(String school_uid) { this.school_uid = school_uid; }
    public String getSchool_name_zh() { return school_name_zh; }
    public void setSchool_name_zh(String school_name_zh) { this.school_name_zh = school_name_zh; }
    public String getSchool_name_en() { return school_name_en; }
    public void setSchool_name_en(String school_name_en) { this.school_name_en = school_name_en; }
    public String getSchool_logo() { return school_logo; }
    public void setSchool_logo(String school_logo) { this.school_logo = school_logo; }
    public String getSchool_official_site() { return school_official_site; }
    public void setSchool_official_site(String school_official_site) { this.school_official_site = school_official_site; }
    public String getSchool_country_zh() { return school_country_zh; }
    public void setSchool_country_zh(String school_country_zh) { this.school_country_zh = school_country_zh; }
    public String getSchool_country_en() { return school_country_en; }
    public void setSchool_country_en(String school_country_en) { this.school_country_en = school_country_en; }
    public String getSchool_state_zh() { return school_state_zh; }
    public void setSchool_state_zh(String school_state_zh) { this.school_state_zh = school_state_zh; }
    public String getSchool_state_en() { return school_state_en; }
    public void setSchool_state_en(String school_state_en) { this.school_state_en = school_state_en; }
    public String getSchool_city_zh() { return school_city_zh; }
    public void setSchool_city_zh(String school_city_zh) { this.school_city_zh = school_city_zh; }
    public String getSchool_city_en() { return school_city_en; }
    public void setSchool_city_en(String school_city_en) { this.school_city_en = school_city_en; }
    public String getSchool_birth() { return school_birth; }
    public void setSchool_birth(String school_birth) { this.school_birth = school_birth; }
    public Integer getSchool_acreage() { return school_acreage; }
    public void setSchool_acreage(Integer school_acreage) { this.school_acreage = school_acreage; }
    public String getSchool_student_num() { return school_student_num; }
    public void setSchool_student_num(String school_student_num) { this.school_student_num = school_student_num; }
    public String getSchool_teacher_student_rate() { return school_teacher_student_rate; }
    public void setSchool_teacher_student_rate(String school_teacher_student_rate) { this.school_teacher_student_rate = school_teacher_student_rate; }
    public String getSchool_grade_text() { return school_grade_text; }
    public void setSchool_grade_text(String school_grade_text) { this.school_grade_text = school_grade_text; }
    public Integer getSchool_international_student_rate() { return school_international_student_rate; }
    public void setSchool_international_student_rate(Integer school_international_student_rate) { this.school_international_student_rate = school_international_student_rate; }
    public String getSchool_religion() { return school_religion; }
    public void setSchool_religion(String school_religion) { this.school_religion = school_religion; }
    public String getSchool_type_public() { return school_type_public; }
    public void setSchool_type_public(String school_type_public) { this.school_type_public = school_type_public; }
    public String getSchool_type() { return school_type; }
    public void setSchool_type(String school_type) { this.school_type = school_type; }
    public Integer getSchool_student_white_rate() { return school_student_white_rate; }
    public void setSchool_student_white_rate(Integer school_student_white_rate) { this.school_student_white_rate = school_student_white_rate; }
    public Integer getSchool_student_black_rate() { return school_student_black_rate; }
    public void setSchool_student_black_rate(Integer school_student_black_rate) { this.school_student_black_rate = school_student_black_rate; }
    public Integer getSchool_student_asia_rate() { return school_student_asia_rate; }
    public void setSchool_student_asia_rate(Integer school_student_asia_rate) { this.school_student_asia_rate = school_student_asia_rate; }
    public Integer getSchool_student_spanish_rate() { return school_student_spanish_rate; }
    public void setSchool_student_spanish_rate(Integer school_student_spanish_rate) { this.school_student_spanish_rate = school_student_spanish_rate; }
    public Integer getSchool_student_other_rate() { return school_student_other_rate; }
    public void setSchool_student_other_rate(Integer school_student_other_rate) { this.school_student_other_rate = school_student_other_rate; }
    public Boolean getSchool_has_esl() { return school_has_esl; }
    public void setSchool_has_esl(Boolean school_has_esl) { this.school_has_esl = school_has_esl; }
    public String getSchool_ap_course() { return school_ap_course; }
    public void setSchool_ap_course(String school_ap_course) { this.school_ap_course = school_ap_course; }
    public String getSchool_honor_course() { return school_honor_course; }
    public void setSchool_honor_course(String school_honor_course) { this.school_honor_course = school_honor_course; }
    public String getSchool_social_group() { return school_social_group; }
    public void setSchool_social_group(String school_social_group) { this.school_social_group = school_social_group; }
    /**
     * This is the last column, ordinal 30. Adding a field needs a matching Property, CREATE TABLE
     * column, bind step and read step in DbCompareDao.
     */
    public String getSchool_ext_activity() { return school_ext_activity; }
    public void setSchool_ext_activity(String school_ext_activity) { this.school_ext_activity = school_ext_activity; }
}
