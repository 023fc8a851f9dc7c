/*
 * Connects DbUserInfo objects to the fifteen-column DB_USER_INFO table for greenDAO's AbstractDao.
 * The static createTable and dropTable build and remove the table with raw SQL, and createTable
 * must run before anything reads or writes. On a write, bindValues copies each non-null field into
 * statement slots 1 to 15. On a read, readKey and the two readEntity overloads take fields from
 * cursor positions offset through offset+14. After an insert, updateKeyAfterInsert puts the
 * generated row id into the entity. The Properties ordinals, the CREATE column list, the bind
 * indices and the cursor offsets all share one order.
 */
package com.jaltetra.app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DB_USER_INFO".
 */
public class DbUserInfoDao extends AbstractDao<DbUserInfo, Long> {

    /**
     * Must equal the quoted name in createTable and dropTable, which do not use this constant.
     */
    public static final String TABLENAME = "DB_USER_INFO";

    /**
     * Properties of entity DbUserInfo. The column names are also used in raw SQL by DataBaseUtil.
     */
    public static class Properties {
        /**
         * The first argument is the ordinal. A column is read at offset plus ordinal and bound at
         * ordinal plus one, so Id uses offset and slot 1 and User_attribute_abroad_phase, ordinal
         * 14, uses offset+14 and slot 15.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property User_uid = new Property(1, String.class, "user_uid", false, "USER_UID");
        public final static Property User_name = new Property(2, String.class, "user_name", false, "USER_NAME");
        public final static Property User_email = new Property(3, String.class, "user_email", false, "USER_EMAIL");
        public final static Property User_tel = new Property(4, String.class, "user_tel", false, "USER_TEL");
        /**
         * User_role and User_status are declared Integer, matching their INTEGER columns. Every
         * other non-key property is a String stored as TEXT.
         */
        public final static Property User_role = new Property(5, Integer.class, "user_role", false, "USER_ROLE");
        public final static Property User_status = new Property(6, Integer.class, "user_status", false, "USER_STATUS");
        public final static Property User_attribute_header = new Property(7, String.class, "user_attribute_header", false, "USER_ATTRIBUTE_HEADER");
        public final static Property User_attribute_dob = new Property(8, String.class, "user_attribute_dob", false, "USER_ATTRIBUTE_DOB");
        public final static Property User_attribute_gender = new Property(9, String.class, "user_attribute_gender", false, "USER_ATTRIBUTE_GENDER");
        public final static Property User_attribute_identity = new Property(10, String.class, "user_attribute_identity", false, "USER_ATTRIBUTE_IDENTITY");
        public final static Property User_attribute_wechat = new Property(11, String.class, "user_attribute_wechat", false, "USER_ATTRIBUTE_WECHAT");
        public final static Property User_attribute_qq = new Property(12, String.class, "user_attribute_qq", false, "USER_ATTRIBUTE_QQ");
        public final static Property User_attribute_abroad_country = new Property(13, String.class, "user_attribute_abroad_country", false, "USER_ATTRIBUTE_ABROAD_COUNTRY");
        public final static Property User_attribute_abroad_phase = new Property(14, String.class, "user_attribute_abroad_phase", false, "USER_ATTRIBUTE_ABROAD_PHASE");
    }

    /**
     * Passes the configuration and session to AbstractDao, which runs the queries that call the
     * methods below.
     */
    public DbUserInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, running this on a database that already has the table makes
        // execSQL throw.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY, so SQLite fills it in for rows inserted without an id. No
        // column has a NOT NULL or UNIQUE constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"DB_USER_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"USER_UID\" TEXT," + // 1: user_uid
                "\"USER_NAME\" TEXT," + // 2: user_name
                "\"USER_EMAIL\" TEXT," + // 3: user_email
                "\"USER_TEL\" TEXT," + // 4: user_tel
                "\"USER_ROLE\" INTEGER," + // 5: user_role
                "\"USER_STATUS\" INTEGER," + // 6: user_status
                "\"USER_ATTRIBUTE_HEADER\" TEXT," + // 7: user_attribute_header
                "\"USER_ATTRIBUTE_DOB\" TEXT," + // 8: user_attribute_dob
                "\"USER_ATTRIBUTE_GENDER\" TEXT," + // 9: user_attribute_gender
                "\"USER_ATTRIBUTE_IDENTITY\" TEXT," + // 10: user_attribute_identity
                "\"USER_ATTRIBUTE_WECHAT\" TEXT," + // 11: user_attribute_wechat
                "\"USER_ATTRIBUTE_QQ\" TEXT," + // 12: user_attribute_qq
                "\"USER_ATTRIBUTE_ABROAD_COUNTRY\" TEXT," + // 13: user_attribute_abroad_country
                "\"USER_ATTRIBUTE_ABROAD_PHASE\" TEXT);"); // 14: user_attribute_abroad_phase
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false and no table present, execSQL throws.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB_USER_INFO\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DbUserInfo entity) {
        // Each null field below is skipped rather than bound. Clearing first makes those slots SQL
        // NULL instead of whatever a previous entity left on a reused statement.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 unbound, so SQLite assigns the row id on insert.
            stmt.bindLong(1, id);
        }
        String user_uid = entity.getUser_uid();
        if (user_uid != null) {
            // Slots are ordinal plus one: user_uid, ordinal 1, goes to slot 2.
            stmt.bindString(2, user_uid);
        }
        String user_name = entity.getUser_name();
        if (user_name != null) {
            stmt.bindString(3, user_name);
        }
        String user_email = entity.getUser_email();
        if (user_email != null) {
            stmt.bindString(4, user_email);
        }
        String user_tel = entity.getUser_tel();
        if (user_tel != null) {
            stmt.bindString(5, user_tel);
        }
        Integer user_role = entity.getUser_role();
        if (user_role != null) {
            // The Integer role is widened to long for bindLong. User_status at slot 7 is handled
            // the same way.
            stmt.bindLong(6, user_role);
        }
        Integer user_status = entity.getUser_status();
        if (user_status != null) {
            stmt.bindLong(7, user_status);
        }
        String user_attribute_header = entity.getUser_attribute_header();
        if (user_attribute_header != null) {
            stmt.bindString(8, user_attribute_header);
        }
        String user_attribute_dob = entity.getUser_attribute_dob();
        if (user_attribute_dob != null) {
            stmt.bindString(9, user_attribute_dob);
        }
        String user_attribute_gender = entity.getUser_attribute_gender();
        if (user_attribute_gender != null) {
            // Slot 10 is gender, ordinal 9. Slots 8 to 15, apart from role and status at 6 and 7,
            // all take text through bindString.
            stmt.bindString(10, user_attribute_gender);
        }
        String user_attribute_identity = entity.getUser_attribute_identity();
        if (user_attribute_identity != null) {
            stmt.bindString(11, user_attribute_identity);
        }
        String user_attribute_wechat = entity.getUser_attribute_wechat();
        if (user_attribute_wechat != null) {
            stmt.bindString(12, user_attribute_wechat);
        }
        String user_attribute_qq = entity.getUser_attribute_qq();
        if (user_attribute_qq != null) {
            stmt.bindString(13, user_attribute_qq);
        }
        String user_attribute_abroad_country = entity.getUser_attribute_abroad_country();
        if (user_attribute_abroad_country != null) {
            stmt.bindString(14, user_attribute_abroad_country);
        }
        String user_attribute_abroad_phase = entity.getUser_attribute_abroad_phase();
        if (user_attribute_abroad_phase != null) {
            // Slot 15 is the last parameter, matching the fifteenth column in createTable.
            stmt.bindString(15, user_attribute_abroad_phase);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the primary key, at position offset, is read. A NULL there yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DbUserInfo readEntity(Cursor cursor, int offset) {
        // Builds a new entity from fifteen consecutive cursor columns. With offset 0 the uid is
        // column 1, and with offset 5 it is column 6, as happens when other columns come first in
        // the cursor row.
        return new DbUserInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // user_uid
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // user_name
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // user_email
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // user_tel
                cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // user_role
                cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // user_status
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // user_attribute_header
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // user_attribute_dob
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // user_attribute_gender
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // user_attribute_identity
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // user_attribute_wechat
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // user_attribute_qq
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // user_attribute_abroad_country
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // user_attribute_abroad_phase
        );
    }

    @Override
    public void readEntity(Cursor cursor, DbUserInfo entity, int offset) {
        // Overwrites every field of an object already in memory. Fields whose columns are NULL
        // become null, so nothing stale is kept.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUser_uid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUser_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUser_email(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUser_tel(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // Role and status are read with getInt, the same type they were bound from. The other
        // fields use getString.
        entity.setUser_role(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setUser_status(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setUser_attribute_header(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUser_attribute_dob(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUser_attribute_gender(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setUser_attribute_identity(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setUser_attribute_wechat(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setUser_attribute_qq(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setUser_attribute_abroad_country(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setUser_attribute_abroad_phase(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
    }

    @Override
    protected Long updateKeyAfterInsert(DbUserInfo entity, long rowId) {
        // Stores the id SQLite reported for the new row. A profile inserted with a null id and
        // written as row 2 gets id 2, which later updates and deletes use to find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DbUserInfo entity) {
        // A null entity returns null, as does an entity that has not been inserted yet.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class that the entity's key may be set after an insert,
        // which is done through updateKeyAfterInsert.
        return true;
    }
}
