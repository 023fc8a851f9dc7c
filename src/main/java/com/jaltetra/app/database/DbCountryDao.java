/*
 * Maps DbCountry objects to the four-column DB_COUNTRY table for greenDAO, using the same 0..3
 * numbering in Properties, createTable, bindValues and the cursor reads. A loaded row becomes one
 * constructor call, while the three-argument readEntity overwrites an existing object in place.
 * After an insert, updateKeyAfterInsert puts the new rowid on the object.
 */
package com.jaltetra.app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DB_COUNTRY".
 */
public class DbCountryDao extends AbstractDao<DbCountry, Long> {

    public static final String TABLENAME = "DB_COUNTRY";

    /**
     * Properties of entity DbCountry. The column names are also used in raw SQL by DataBaseUtil.
     */
    public static class Properties {
        /**
         * Ordinal n is read at cursor position offset+n and bound at index n+1; for example,
         * Country_id, ordinal 1, is bound at index 2.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Country_id = new Property(1, Integer.class, "country_id", false, "COUNTRY_ID");
        public final static Property Country_name_zh = new Property(2, String.class, "country_name_zh", false, "COUNTRY_NAME_ZH");
        public final static Property Country_name_en = new Property(3, String.class, "country_name_en", false, "COUNTRY_NAME_EN");
    }

    public DbCountryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // COUNTRY_ID has no UNIQUE constraint, so saving the same country_id twice gives two rows
        // with different _id values.
        db.execSQL("CREATE TABLE " + constraint + "\"DB_COUNTRY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"COUNTRY_ID\" INTEGER," + // 1: country_id
                "\"COUNTRY_NAME_ZH\" TEXT," + // 2: country_name_zh
                "\"COUNTRY_NAME_EN\" TEXT);"); // 3: country_name_en
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB_COUNTRY\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DbCountry entity) {
        // The statement is reused, so clearing it first writes this entity's null fields as NULL
        // instead of leftover values.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Integer country_id = entity.getCountry_id();
        if (country_id != null) {
            // The Integer widens to long, and SQLite keeps it as INTEGER.
            stmt.bindLong(2, country_id);
        }
        String country_name_zh = entity.getCountry_name_zh();
        if (country_name_zh != null) {
            stmt.bindString(3, country_name_zh);
        }
        String country_name_en = entity.getCountry_name_en();
        if (country_name_en != null) {
            stmt.bindString(4, country_name_en);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DbCountry readEntity(Cursor cursor, int offset) {
        // The arguments must follow the constructor's order: id, country_id, zh name, en name.
        // Swapping the two String columns would still compile but would swap the names.
        return new DbCountry( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // country_id
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // country_name_zh
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // country_name_en
        );
    }

    @Override
    public void readEntity(Cursor cursor, DbCountry entity, int offset) {
        // Overwrites all four fields, including id, from the row, which lets the base class update
        // an existing object instead of building a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCountry_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setCountry_name_zh(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCountry_name_en(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(DbCountry entity, long rowId) {
        // Stores the assigned rowid on the object so it can later be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DbCountry entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
