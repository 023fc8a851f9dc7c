/*
 * Holds one state or province row as five nullable fields that DbStateDao reads to bind an insert
 * or update and sets when loading a cursor row. A null field is written as SQL NULL.
 */
package com.jaltetra.app.database;

/**
 * Entity mapped to table "DB_STATE". A state or province; country_id is the server id of the
 * country it was fetched for.
 */
public class DbState {

    /**
     * The local row key. It is null until an insert, when DbStateDao.updateKeyAfterInsert sets it
     * to the SQLite row id.
     */
    private Long id;
    private Integer state_id;
    private Integer country_id;
    private String state_name_zh;
    private String state_name_en;

    /**
     * Parameter order matches column ordinals 0 to 4, because DbStateDao.readEntity passes cursor
     * values by position.
     */
    public DbState(Long id, Integer state_id, Integer country_id, String state_name_zh, String state_name_en) {
        this.id = id;
        this.state_id = state_id;
        this.country_id = country_id;
        this.state_name_zh = state_name_zh;
        this.state_name_en = state_name_en;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Integer getState_id() { return state_id; }
    public void setState_id(Integer state_id) { this.state_id = state_id; }
    public Integer getCountry_id() { return country_id; }
    public void setCountry_id(Integer country_id) { this.country_id = country_id; }
    public String getState_name_zh() { return state_name_zh; }
    public void setState_name_zh(String state_name_zh) { this.state_name_zh = state_name_zh; }
    public String getState_name_en() { return state_name_en; }
    public void setState_name_en(String state_name_en) { this.state_name_en = state_name_en; }
}
