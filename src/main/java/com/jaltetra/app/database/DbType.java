package com.jaltetra.app.database;

/**
 * Entity mapped to table "DB_TYPE". A school category key and its code (common/schoolCategory).
 */
public class DbType {

    private Long id;
    private Integer key;
    private String code;

    public DbType(Long id, Integer key, String code) {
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
