/*
 * Maps DbCompare objects to the DB_COMPARE table for greenDAO. The Properties ordinals, the column
 * order in createTable, the 1-based bind indexes in bindValues and the cursor offsets in
 * readEntity all follow the same 0..30 numbering. On insert or update the base class hands a
 * compiled statement to bindValues, and on load it hands a cursor row to readKey and readEntity.
 * After an insert it calls updateKeyAfterInsert so the object carries its new key.
 */
package com.jaltetra.app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DB_COMPARE".
 */
public class DbCompareDao extends AbstractDao<DbCompare, Long> {

    /**
     * The SQL strings in createTable and dropTable repeat this name literally, so renaming the
     * table means changing all three places.
     */
    public static final String TABLENAME = "DB_COMPARE";

    /**
     * Properties of entity DbCompare. The column names are also used in raw SQL by DataBaseUtil.
     */
    public static class Properties {
        /**
         * The arguments are ordinal, Java type, field name, primary-key flag and column name. Only
         * Id is flagged as the key, and it maps to _id, the column name Android's CursorAdapter
         * requires.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The ordinal is the column's position. For example, School_uid is ordinal 1, so it is
         * read at offset+1 and bound at index 2.
         */
        public final static Property School_uid = new Property(1, String.class, "school_uid", false, "SCHOOL_UID");
        public final static Property School_name_zh = new Property(2, String.class, "school_name_zh", false, "SCHOOL_NAME_ZH");
        public final static Property School_name_en = new Property(3, String.class, "school_name_en", false, "SCHOOL_NAME_EN");
        public final static Property School_logo = new Property(4, String.class, "school_logo", false, "SCHOOL_LOGO");
        public final static Property School_official_site = new Property(5, String.class, "school_official_site", false, "SCHOOL_OFFICIAL_SITE");
        public final static Property School_country_zh = new Property(6, String.class, "school_country_zh", false, "SCHOOL_COUNTRY_ZH");
        public final static Property School_country_en = new Property(7, String.class, "school_country_en", false, "SCHOOL_COUNTRY_EN");
        public final static Property School_state_zh = new Property(8, String.class, "school_state_zh", false, "SCHOOL_STATE_ZH");
        public final static Property School_state_en = new Property(9, String.class, "school_state_en", false, "SCHOOL_STATE_EN");
        public final static Property School_city_zh = new Property(10, String.class, "school_city_zh", false, "SCHOOL_CITY_ZH");
        public final static Property School_city_en = new Property(11, String.class, "school_city_en", false, "SCHOOL_CITY_EN");
        public final static Property School_birth = new Property(12, String.class, "school_birth", false, "SCHOOL_BIRTH");
        /**
         * Integer-typed properties correspond to INTEGER columns and are read back with getInt.
         */
        public final static Property School_acreage = new Property(13, Integer.class, "school_acreage", false, "SCHOOL_ACREAGE");
        public final static Property School_student_num = new Property(14, String.class, "school_student_num", false, "SCHOOL_STUDENT_NUM");
        public final static Property School_teacher_student_rate = new Property(15, String.class, "school_teacher_student_rate", false, "SCHOOL_TEACHER_STUDENT_RATE");
        public final static Property School_grade_text = new Property(16, String.class, "school_grade_text", false, "SCHOOL_GRADE_TEXT");
        public final static Property School_international_student_rate = new Property(17, Integer.class, "school_international_student_rate", false, "SCHOOL_INTERNATIONAL_STUDENT_RATE");
        public final static Property School_religion = new Property(18, String.class, "school_religion", false, "SCHOOL_RELIGION");
        public final static Property School_type_public = new Property(19, String.class, "school_type_public", false, "SCHOOL_TYPE_PUBLIC");
        public final static Property School_type = new Property(20, String.class, "school_type", false, "SCHOOL_TYPE");
        public final static Property School_student_white_rate = new Property(21, Integer.class, "school_student_white_rate", false, "SCHOOL_STUDENT_WHITE_RATE");
        public final static Property School_student_black_rate = new Property(22, Integer.class, "school_student_black_rate", false, "SCHOOL_STUDENT_BLACK_RATE");
        public final static Property School_student_asia_rate = new Property(23, Integer.class, "school_student_asia_rate", false, "SCHOOL_STUDENT_ASIA_RATE");
        public final static Property School_student_spanish_rate = new Property(24, Integer.class, "school_student_spanish_rate", false, "SCHOOL_STUDENT_SPANISH_RATE");
        public final static Property School_student_other_rate = new Property(25, Integer.class, "school_student_other_rate", false, "SCHOOL_STUDENT_OTHER_RATE");
        /**
         * Declared Boolean but stored in an INTEGER column, because SQLite has no boolean type.
         */
        public final static Property School_has_esl = new Property(26, Boolean.class, "school_has_esl", false, "SCHOOL_HAS_ESL");
        public final static Property School_ap_course = new Property(27, String.class, "school_ap_course", false, "SCHOOL_AP_COURSE");
        public final static Property School_honor_course = new Property(28, String.class, "school_honor_course", false, "SCHOOL_HONOR_COURSE");
        public final static Property School_social_group = new Property(29, String.class, "school_social_group", false, "SCHOOL_SOCIAL_GROUP");
        public final static Property School_ext_activity = new Property(30, String.class, "school_ext_activity", false, "SCHOOL_EXT_ACTIVITY");
    }

    /**
     * DaoSession passes a config cloned for that session, and the base class takes its statements
     * and identity scope from it.
     */
    public DbCompareDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of throwing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY, which in SQLite aliases the rowid, so an insert with a NULL
        // id gets the next rowid. No other column has NOT NULL, UNIQUE or DEFAULT, so any field
        // may be left null.
        db.execSQL("CREATE TABLE " + constraint + "\"DB_COMPARE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"SCHOOL_UID\" TEXT," + // 1: school_uid
                "\"SCHOOL_NAME_ZH\" TEXT," + // 2: school_name_zh
                "\"SCHOOL_NAME_EN\" TEXT," + // 3: school_name_en
                "\"SCHOOL_LOGO\" TEXT," + // 4: school_logo
                "\"SCHOOL_OFFICIAL_SITE\" TEXT," + // 5: school_official_site
                "\"SCHOOL_COUNTRY_ZH\" TEXT," + // 6: school_country_zh
                "\"SCHOOL_COUNTRY_EN\" TEXT," + // 7: school_country_en
                "\"SCHOOL_STATE_ZH\" TEXT," + // 8: school_state_zh
                "\"SCHOOL_STATE_EN\" TEXT," + // 9: school_state_en
                "\"SCHOOL_CITY_ZH\" TEXT," + // 10: school_city_zh
                "\"SCHOOL_CITY_EN\" TEXT," + // 11: school_city_en
                "\"SCHOOL_BIRTH\" TEXT," + // 12: school_birth
                "\"SCHOOL_ACREAGE\" INTEGER," + // 13: school_acreage
                "\"SCHOOL_STUDENT_NUM\" TEXT," + // 14: school_student_num
                "\"SCHOOL_TEACHER_STUDENT_RATE\" TEXT," + // 15: school_teacher_student_rate
                "\"SCHOOL_GRADE_TEXT\" TEXT," + // 16: school_grade_text
                "\"SCHOOL_INTERNATIONAL_STUDENT_RATE\" INTEGER," + // 17: school_international_student_rate
                "\"SCHOOL_RELIGION\" TEXT," + // 18: school_religion
                "\"SCHOOL_TYPE_PUBLIC\" TEXT," + // 19: school_type_public
                "\"SCHOOL_TYPE\" TEXT," + // 20: school_type
                "\"SCHOOL_STUDENT_WHITE_RATE\" INTEGER," + // 21: school_student_white_rate
                "\"SCHOOL_STUDENT_BLACK_RATE\" INTEGER," + // 22: school_student_black_rate
                "\"SCHOOL_STUDENT_ASIA_RATE\" INTEGER," + // 23: school_student_asia_rate
                "\"SCHOOL_STUDENT_SPANISH_RATE\" INTEGER," + // 24: school_student_spanish_rate
                "\"SCHOOL_STUDENT_OTHER_RATE\" INTEGER," + // 25: school_student_other_rate
                "\"SCHOOL_HAS_ESL\" INTEGER," + // 26: school_has_esl
                "\"SCHOOL_AP_COURSE\" TEXT," + // 27: school_ap_course
                "\"SCHOOL_HONOR_COURSE\" TEXT," + // 28: school_honor_course
                "\"SCHOOL_SOCIAL_GROUP\" TEXT," + // 29: school_social_group
                "\"SCHOOL_EXT_ACTIVITY\" TEXT);"); // 30: school_ext_activity
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a table that does not exist makes execSQL throw an
        // SQLException.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB_COMPARE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DbCompare entity) {
        // Compiled statements are reused across entities. Clearing first resets every parameter to
        // NULL, so a field that is null on this entity does not keep the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id stays unbound, and so NULL, which lets SQLite choose the key on insert. A set
        // id is written as given, and one that clashes with an existing row makes a plain insert
        // fail on the key constraint.
        if (id != null) {
            // Bind indexes are 1-based, so each index equals the property's ordinal plus one; id
            // is ordinal 0 and goes to index 1.
            stmt.bindLong(1, id);
        }
        String school_uid = entity.getSchool_uid();
        if (school_uid != null) {
            stmt.bindString(2, school_uid);
        }
        String school_name_zh = entity.getSchool_name_zh();
        if (school_name_zh != null) {
            stmt.bindString(3, school_name_zh);
        }
        String school_name_en = entity.getSchool_name_en();
        if (school_name_en != null) {
            stmt.bindString(4, school_name_en);
        }
        String school_logo = entity.getSchool_logo();
        if (school_logo != null) {
            stmt.bindString(5, school_logo);
        }
        String school_official_site = entity.getSchool_official_site();
        if (school_official_site != null) {
            stmt.bindString(6, school_official_site);
        }
        String school_country_zh = entity.getSchool_country_zh();
        if (school_country_zh != null) {
            stmt.bindString(7, school_country_zh);
        }
        String school_country_en = entity.getSchool_country_en();
        if (school_country_en != null) {
            stmt.bindString(8, school_country_en);
        }
        String school_state_zh = entity.getSchool_state_zh();
        if (school_state_zh != null) {
            stmt.bindString(9, school_state_zh);
        }
        String school_state_en = entity.getSchool_state_en();
        if (school_state_en != null) {
            stmt.bindString(10, school_state_en);
        }
        String school_city_zh = entity.getSchool_city_zh();
        if (school_city_zh != null) {
            stmt.bindString(11, school_city_zh);
        }
        String school_city_en = entity.getSchool_city_en();
        if (school_city_en != null) {
            stmt.bindString(12, school_city_en);
        }
        String school_birth = entity.getSchool_birth();
        if (school_birth != null) {
            stmt.bindString(13, school_birth);
        }
        Integer school_acreage = entity.getSchool_acreage();
        if (school_acreage != null) {
            // The Integer widens to long for bindLong, and SQLite stores it as INTEGER.
            stmt.bindLong(14, school_acreage);
        }
        String school_student_num = entity.getSchool_student_num();
        if (school_student_num != null) {
            stmt.bindString(15, school_student_num);
        }
        String school_teacher_student_rate = entity.getSchool_teacher_student_rate();
        if (school_teacher_student_rate != null) {
            stmt.bindString(16, school_teacher_student_rate);
        }
        String school_grade_text = entity.getSchool_grade_text();
        if (school_grade_text != null) {
            stmt.bindString(17, school_grade_text);
        }
        Integer school_international_student_rate = entity.getSchool_international_student_rate();
        if (school_international_student_rate != null) {
            stmt.bindLong(18, school_international_student_rate);
        }
        String school_religion = entity.getSchool_religion();
        if (school_religion != null) {
            stmt.bindString(19, school_religion);
        }
        String school_type_public = entity.getSchool_type_public();
        if (school_type_public != null) {
            stmt.bindString(20, school_type_public);
        }
        String school_type = entity.getSchool_type();
        if (school_type != null) {
            stmt.bindString(21, school_type);
        }
        Integer school_student_white_rate = entity.getSchool_student_white_rate();
        if (school_student_white_rate != null) {
            stmt.bindLong(22, school_student_white_rate);
        }
        Integer school_student_black_rate = entity.getSchool_student_black_rate();
        if (school_student_black_rate != null) {
            stmt.bindLong(23, school_student_black_rate);
        }
        Integer school_student_asia_rate = entity.getSchool_student_asia_rate();
        if (school_student_asia_rate != null) {
            stmt.bindLong(24, school_student_asia_rate);
        }
        Integer school_student_spanish_rate = entity.getSchool_student_spanish_rate();
        if (school_student_spanish_rate != null) {
            stmt.bindLong(25, school_student_spanish_rate);
        }
        Integer school_student_other_rate = entity.getSchool_student_other_rate();
        if (school_student_other_rate != null) {
            stmt.bindLong(26, school_student_other_rate);
        }
        Boolean school_has_esl = entity.getSchool_has_esl();
        if (school_has_esl != null) {
            // The Boolean becomes 1L or 0L here; readEntity turns it back with a != 0 test.
            stmt.bindLong(27, school_has_esl ? 1L : 0L);
        }
        String school_ap_course = entity.getSchool_ap_course();
        if (school_ap_course != null) {
            stmt.bindString(28, school_ap_course);
        }
        String school_honor_course = entity.getSchool_honor_course();
        if (school_honor_course != null) {
            stmt.bindString(29, school_honor_course);
        }
        String school_social_group = entity.getSchool_social_group();
        if (school_social_group != null) {
            stmt.bindString(30, school_social_group);
        }
        String school_ext_activity = entity.getSchool_ext_activity();
        if (school_ext_activity != null) {
            // The order of the bind calls does not matter, only the index. Index 31 belongs to
            // ordinal 30, the last of the 31 columns.
            stmt.bindString(31, school_ext_activity);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, 0 for a plain load.
        // Column 0 from there is _id, and a NULL there is read as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DbCompare readEntity(Cursor cursor, int offset) {
        // Builds an empty object and fills it through the three-argument form, so both read paths
        // share one column mapping.
        DbCompare entity = new DbCompare();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DbCompare entity, int offset) {
        // Each column is checked with isNull first. Without the check a NULL would not reliably
        // come back as null, because the number getters may return 0 for it.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSchool_uid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSchool_name_zh(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSchool_name_en(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSchool_logo(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSchool_official_site(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSchool_country_zh(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSchool_country_en(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSchool_state_zh(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSchool_state_en(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSchool_city_zh(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSchool_city_en(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setSchool_birth(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        // getInt keeps 32 bits, so a value written by other SQL outside int range would read back
        // changed. Values bound from an Integer always fit.
        entity.setSchool_acreage(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setSchool_student_num(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setSchool_teacher_student_rate(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setSchool_grade_text(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setSchool_international_student_rate(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setSchool_religion(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setSchool_type_public(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setSchool_type(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setSchool_student_white_rate(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setSchool_student_black_rate(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setSchool_student_asia_rate(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setSchool_student_spanish_rate(cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24));
        entity.setSchool_student_other_rate(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
        // Read as a short and compared with 0, so 1 gives true, 0 gives false, and any other
        // non-zero value also gives true.
        entity.setSchool_has_esl(cursor.isNull(offset + 26) ? null : cursor.getShort(offset + 26) != 0);
        entity.setSchool_ap_course(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setSchool_honor_course(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setSchool_social_group(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setSchool_ext_activity(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
    }

    @Override
    protected Long updateKeyAfterInsert(DbCompare entity, long rowId) {
        // rowId is the key SQLite assigned, or the id that was bound. Writing it back lets a later
        // update or delete on this same object reach the right row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DbCompare entity) {
        // A null entity gives null instead of throwing, and so does an entity that has not been
        // inserted yet.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True tells the base class it may change this object in place, which it needs to do to
        // set the key after an insert and to refresh the object from its row.
        return true;
    }
}
