/*
 * Plain data holder for one DB_COUNTRY row with four nullable fields. DbCountryDao builds it
 * through the all-fields constructor when loading and reads it through the getters when writing.
 */
package com.jaltetra.app.database;

/**
 * Entity mapped to table "DB_COUNTRY". A country from the location endpoint; country_id is the
 * server's id.
 */
public class DbCountry {

    private Long id;
    private Integer country_id;
    private String country_name_zh;
    private String country_name_en;

    /**
     * This is the only constructor and it takes every field in column order. With no empty
     * constructor, callers pass null as the id of an unsaved country.
     */
    public DbCountry(Long id, Integer country_id, String country_name_zh, String country_name_en) {
        this.id = id;
        this.country_id = country_id;
        this.country_name_zh = country_name_zh;
        this.country_name_en = country_name_en;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Integer getCountry_id() { return country_id; }
    public void setCountry_id(Integer country_id) { this.country_id = country_id; }
    public String getCountry_name_zh() { return country_name_zh; }
    public void setCountry_name_zh(String country_name_zh) { this.country_name_zh = country_name_zh; }
    public String getCountry_name_en() { return country_name_en; }
    public void setCountry_name_en(String country_name_en) { this.country_name_en = country_name_en; }
}
