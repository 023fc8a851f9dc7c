/*
 * Lets greenDAO's AbstractDao store and load DbReligion rows in the DB_RELIGION table. The static
 * createTable and dropTable methods build or remove the table with raw SQL. bindValues fills a
 * statement from an entity. readKey and the two readEntity overloads turn a cursor row back into a
 * key or an entity, and updateKeyAfterInsert finishes an insert by storing the row id on the
 * entity. All of these rely on the same column order, which is id, key, code.
 */
package com.jaltetra.app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DB_RELIGION".
 */
public class DbReligionDao extends AbstractDao<DbReligion, Long> {

    /**
     * createTable and dropTable repeat this name as a literal, so rename all three together.
     */
    public static final String TABLENAME = "DB_RELIGION";

    /**
     * Properties of entity DbReligion. The column names are also used in raw SQL by DataBaseUtil.
     */
    public static class Properties {
        /**
         * Each column's cursor position is offset plus its ordinal, and its bind index is ordinal
         * plus one. Code therefore uses cursor position offset+2 and bind index 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, Integer.class, "key", false, "KEY");
        public final static Property Code = new Property(2, String.class, "code", false, "CODE");
    }

    /**
     * Hands the configuration and session straight to AbstractDao, which does the query work.
     */
    public DbReligionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id as INTEGER PRIMARY KEY lets SQLite assign ids for rows inserted without one.
        db.execSQL("CREATE TABLE " + constraint + "\"DB_RELIGION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"KEY\" INTEGER," + // 1: key
                "\"CODE\" TEXT);"); // 2: code
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB_RELIGION\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DbReligion entity) {
        // Resets the slots so that any null field left unbound below is inserted as SQL NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Integer key = entity.getKey();
        if (key != null) {
            // An Integer key is bound through bindLong, and a null key becomes SQL NULL.
            stmt.bindLong(2, key);
        }
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(3, code);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key. A NULL _id gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DbReligion readEntity(Cursor cursor, int offset) {
        return new DbReligion( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // key
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // code
        );
    }

    @Override
    public void readEntity(Cursor cursor, DbReligion entity, int offset) {
        // This overload updates the given object in place, column by column, using the same
        // offsets.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(DbReligion entity, long rowId) {
        // For example, if SQLite stores the new row as row 12, the entity's id becomes 12 and 12
        // is returned.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DbReligion entity) {
        // A null entity gives a null key instead of throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
