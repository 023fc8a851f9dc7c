/*
 * Holds a user profile row as fifteen nullable fields in the same order as the DB_USER_INFO
 * columns. DbUserInfoDao reads each getter to bind an insert or update, builds new objects through
 * the constructor and refreshes existing ones through the setters. Any field may be null, and a
 * null field is stored as SQL NULL.
 */
package com.jaltetra.app.database;

/**
 * Entity mapped to table "DB_USER_INFO". The logged-in user's profile as last received from the
 * server. One row per user uid.
 */
public class DbUserInfo {

    /**
     * The local SQLite row key. It is separate from user_uid, stays null until insert, and is then
     * set by DbUserInfoDao.updateKeyAfterInsert.
     */
    private Long id;
    /**
     * Stored as a TEXT column. Nothing in this class or its DAO makes it unique, so two rows can
     * hold the same uid.
     */
    private String user_uid;
    private String user_name;
    private String user_email;
    private String user_tel;
    /**
     * user_role and user_status are the only Integer fields. Both are stored in INTEGER columns
     * and read back with getInt, while every other field except id is TEXT.
     */
    private Integer user_role;
    private Integer user_status;
    private String user_attribute_header;
    /**
     * Kept as a String. No date parsing happens here or in the DAO.
     */
    private String user_attribute_dob;
    private String user_attribute_gender;
    private String user_attribute_identity;
    private String user_attribute_wechat;
    private String user_attribute_qq;
    private String user_attribute_abroad_country;
    private String user_attribute_abroad_phase;

    /**
     * Argument order must match column ordinals 0 to 14, because DbUserInfoDao.readEntity passes
     * cursor values by position. Most parameters are Strings, so swapping two of them would still
     * compile and would silently swap their stored values.
     */
    public DbUserInfo(Long id, String user_uid, String user_name, String user_email, String user_tel, Integer user_role, Integer user_status, String user_attribute_header, String user_attribute_dob, String user_attribute_gender, String user_attribute_identity, String user_attribute_wechat, String user_attribute_qq, String user_attribute_abroad_country, String user_attribute_abroad_phase) {
        this.id = id;
        this.user_uid = user_uid;
        this.user_name = user_name;
        this.user_email = user_email;
        this.user_tel = user_tel;
        this.user_role = user_role;
        this.user_status = user_status;
        this.user_attribute_header = user_attribute_header;
        this.user_attribute_dob = user_attribute_dob;
        this.user_attribute_gender = user_attribute_gender;
        this.user_attribute_identity = user_attribute_identity;
        this.user_attribute_wechat = user_attribute_wechat;
        this.user_attribute_qq = user_attribute_qq;
        this.user_attribute_abroad_country = user_attribute_abroad_country;
        this.user_attribute_abroad_phase = user_attribute_abroad_phase;
    }

    /**
     * Apart from callers, the DAO uses setId after an insert and the other setters in its in-place
     * readEntity.
     */
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getUser_uid() { return user_uid; }
    public void setUser_uid(String user_uid) { this.user_uid = user_uid; }
    public String getUser_name() { return user_name; }
    public void setUser_name(String user_name) { this.user_name = user_name; }
    public String getUser_email() { return user_email; }
    public void setUser_email(String user_email) { this.user_email = user_email; }
    public String getUser_tel() { return user_tel; }
    public void setUser_tel(String user_tel) { this.user_tel = user_tel; }
    public Integer getUser_role() { return user_role; }
    public void setUser_role(Integer user_role) { this.user_role = user_role; }
    public Integer getUser_status() { return user_status; }
    public void setUser_status(Integer user_status) { this.user_status = user_status; }
    public String getUser_attribute_header() { return user_attribute_header; }
    public void setUser_attribute_header(String user_attribute_header) { this.user_attribute_header = user_attribute_header; }
    public String getUser_attribute_dob() { return user_attribute_dob; }
    public void setUser_attribute_dob(String user_attribute_dob) { this.user_attribute_dob = user_attribute_dob; }
    public String getUser_attribute_gender() { return user_attribute_gender; }
    public void setUser_attribute_gender(String user_attribute_gender) { this.user_attribute_gender = user_attribute_gender; }
    public String getUser_attribute_identity() { return user_attribute_identity; }
    public void setUser_attribute_identity(String user_attribute_identity) { this.user_attribute_identity = user_attribute_identity; }
    public String getUser_attribute_wechat() { return user_attribute_wechat; }
    public void setUser_attribute_wechat(String user_attribute_wechat) { this.user_attribute_wechat = user_attribute_wechat; }
    public String getUser_attribute_qq() { return user_attribute_qq; }
    public void setUser_attribute_qq(String user_attribute_qq) { this.user_attribute_qq = user_attribute_qq; }
    public String getUser_attribute_abroad_country() { return user_attribute_abroad_country; }
    public void setUser_attribute_abroad_country(String user_attribute_abroad_country) { this.user_attribute_abroad_country = user_attribute_abroad_country; }
    public String getUser_attribute_abroad_phase() { return user_attribute_abroad_phase; }
    public void setUser_attribute_abroad_phase(String user_attribute_abroad_phase) { this.user_attribute_abroad_phase = user_attribute_abroad_phase; }
}
