package com.jaltetra.app.database;

/**
 * Entity mapped to table "DB_LODGING". A lodging key and its code (common/schoolLodging).
 */
public class DbLodging {

    private Long id;
    private Integer key;
    private String code;

    public DbLodging(Long id, Integer key, String code) {
        this.id = id;
        this.key = key;
        this.code = code;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Integer getKey() { return key; }
    public void setKey(Integer key) { this.key = key; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
}
