/*
 * Moves DbState objects in and out of the five-column DB_STATE table for greenDAO's AbstractDao.
 * The static createTable builds the schema. On a write, bindValues copies each non-null field into
 * statement slots 1 to 5. On a read, readKey or readEntity takes the same fields from cursor
 * positions offset through offset+4. After an insert, updateKeyAfterInsert sets the generated row
 * id on the entity. Because the Properties ordinals, the column list, the bind indices and the
 * cursor offsets all follow one order, adding or moving a column means editing every one of them
 * together.
 */
package com.jaltetra.app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DB_STATE".
 */
public class DbStateDao extends AbstractDao<DbState, Long> {

    /**
     * Must stay in step with the literal name inside createTable and dropTable.
     */
    public static final String TABLENAME = "DB_STATE";

    /**
     * Properties of entity DbState. The column names are also used in raw SQL by DataBaseUtil.
     */
    public static class Properties {
        /**
         * The ordinal sets the cursor position, offset plus ordinal, and the bind index, ordinal
         * plus one. State_name_en, ordinal 4, is read at offset+4 and bound at 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property State_id = new Property(1, Integer.class, "state_id", false, "STATE_ID");
        /**
         * Only the column declaration is made here. The table has no foreign key or index on
         * COUNTRY_ID.
         */
        public final static Property Country_id = new Property(2, Integer.class, "country_id", false, "COUNTRY_ID");
        public final static Property State_name_zh = new Property(3, String.class, "state_name_zh", false, "STATE_NAME_ZH");
        public final static Property State_name_en = new Property(4, String.class, "state_name_en", false, "STATE_NAME_EN");
    }

    public DbStateDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Pass true when the table may already exist. With false, a second call throws from
        // execSQL.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"DB_STATE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"STATE_ID\" INTEGER," + // 1: state_id
                "\"COUNTRY_ID\" INTEGER," + // 2: country_id
                "\"STATE_NAME_ZH\" TEXT," + // 3: state_name_zh
                "\"STATE_NAME_EN\" TEXT);"); // 4: state_name_en
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Pass true when the table may be missing. With false and no table, execSQL throws.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB_STATE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DbState entity) {
        // Earlier values on a reused statement would otherwise stay in the slots that are skipped
        // below for null fields.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // Leaving _id unbound for a null id lets SQLite generate the row id, because the
            // column is INTEGER PRIMARY KEY.
            stmt.bindLong(1, id);
        }
        Integer state_id = entity.getState_id();
        if (state_id != null) {
            stmt.bindLong(2, state_id);
        }
        Integer country_id = entity.getCountry_id();
        if (country_id != null) {
            // Slot 3 is country_id, ordinal 2. Both Integer columns are widened to long here and
            // read back with getInt.
            stmt.bindLong(3, country_id);
        }
        String state_name_zh = entity.getState_name_zh();
        if (state_name_zh != null) {
            stmt.bindString(4, state_name_zh);
        }
        String state_name_en = entity.getState_name_en();
        if (state_name_en != null) {
            // Slot 5 is the last column. A null English name is stored as SQL NULL, just as a null
            // Chinese name is at slot 4.
            stmt.bindString(5, state_name_en);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at the first position of this entity's columns, which is offset itself, and
        // is null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DbState readEntity(Cursor cursor, int offset) {
        // With offset 0 this reads columns 0 to 4; with offset 3 it reads columns 3 to 7 of the
        // same cursor row.
        return new DbState( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // state_id
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // country_id
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // state_name_zh
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // state_name_en
        );
    }

    @Override
    public void readEntity(Cursor cursor, DbState entity, int offset) {
        // Refreshes an entity that is already loaded, setting every field from the cursor and
        // replacing the fields that are present with null where a column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setState_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setCountry_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setState_name_zh(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setState_name_en(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(DbState entity, long rowId) {
        // Sets the id SQLite gave the new row. A state inserted with a null id and stored as row
        // 31 gets id 31.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DbState entity) {
        // Returns null for a null entity, and also when the entity has not been inserted yet.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class set the generated key on the entity after an insert.
        return true;
    }
}
