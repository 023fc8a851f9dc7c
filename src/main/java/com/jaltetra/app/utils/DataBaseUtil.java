/*
 * Builds the option lists for the school search filters and looks up single stored records, all
 * through the DaoSession held by SchoolApplication. Every list method first adds a FilterKey with
 * a null key, which stands for no restriction, and then appends one entry per row. Country and
 * state rows carry their own Chinese and English names. The public-type, type, lodging and
 * religion tables store only a key and a code, and that code is turned into a label through
 * ConstUtil.codeMap. getLevelList uses no database, and the two lookup methods return the first
 * record matching a uid, or null.
 */
package com.jaltetra.app.utils;

import android.database.Cursor;

import com.jaltetra.app.base.SchoolApplication;
import com.jaltetra.app.database.DaoSession;
import com.jaltetra.app.database.DbCompare;
import com.jaltetra.app.database.DbCompareDao;
import com.jaltetra.app.database.DbCountryDao;
import com.jaltetra.app.database.DbLodgingDao;
import com.jaltetra.app.database.DbPublicTypeDao;
import com.jaltetra.app.database.DbReligionDao;
import com.jaltetra.app.database.DbStateDao;
import com.jaltetra.app.database.DbTypeDao;
import com.jaltetra.app.database.DbUserInfo;
import com.jaltetra.app.database.DbUserInfoDao;
import com.jaltetra.app.model.search.FilterKey;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.List;

public class DataBaseUtil {

    public static List<FilterKey> getCountryList() {
        List<FilterKey> list = new ArrayList<>();
        list.add(new FilterKey(null, "不限", "不限"));
        DaoSession dao = SchoolApplication.getDaoSession();
        // Columns are selected in the order id, Chinese name, English name, and the indexes 0, 1
        // and 2 below rely on that order. Column names come from the generated Properties, while
        // the table name is written out.
        Cursor cursor = dao.getDatabase().rawQuery("SELECT " + DbCountryDao.Properties.Country_id.columnName + ", " +
                DbCountryDao.Properties.Country_name_zh.columnName + ", " +
                DbCountryDao.Properties.Country_name_en.columnName + " FROM DB_COUNTRY", null);

        // moveToFirst returns false on an empty table, so the loop body is skipped and the list
        // holds only the placeholder. A do-while is needed because moveToFirst has already
        // positioned the cursor on the first row.
        if (cursor.moveToFirst()) {
            do {
                FilterKey filterKey = new FilterKey(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                list.add(filterKey);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before returning, since the FilterKeys hold the values read and no
        // longer need it.
        cursor.close();
        return list;
    }

    /**
     * Returns only the states whose country column equals countryId; an id with no states yields
     * just the placeholder. Because countryId is an int, it is appended directly into the WHERE
     * text.
     */
    public static List<FilterKey> getStateListByCountryId(int countryId) {
        List<FilterKey> list = new ArrayList<>();
        list.add(new FilterKey(null, "不限", "不限"));
        DaoSession dao = SchoolApplication.getDaoSession();
        Cursor cursor = dao.getDatabase().rawQuery("SELECT " + DbStateDao.Properties.State_id.columnName + ", " +
                DbStateDao.Properties.State_name_zh.columnName + ", " +
                DbStateDao.Properties.State_name_en.columnName + " FROM DB_STATE" +
                " WHERE " + DbStateDao.Properties.Country_id.columnName + " = " + countryId, null);

        if (cursor.moveToFirst()) {
            do {
                FilterKey filterKey = new FilterKey(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                list.add(filterKey);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * This list is fixed: keys 0 and 1 follow the null-key placeholder, so each entry's list index
     * is its key plus one.
     */
    public static List<FilterKey> getLevelList() {
        List<FilterKey> list = new ArrayList<>();
        list.add(new FilterKey(null, "不限", "不限"));
        list.add(new FilterKey(0, "中学", "middle school"));
        list.add(new FilterKey(1, "大学", "university"));
        return list;
    }

    /**
     * Column 0 is the numeric key and column 1 the code string. The code is looked up in
     * ConstUtil.codeMap, so a code missing there leaves both labels null while the entry is still
     * added.
     */
    public static List<FilterKey> getPublicTypeList() {
        List<FilterKey> list = new ArrayList<>();
        list.add(new FilterKey(null, "不限", "不限"));
        DaoSession dao = SchoolApplication.getDaoSession();
        Cursor cursor = dao.getDatabase().rawQuery("SELECT " + DbPublicTypeDao.Properties.Key.columnName + ", " +
                DbPublicTypeDao.Properties.Code.columnName + " FROM DB_PUBLIC_TYPE", null);

        if (cursor.moveToFirst()) {
            do {
                FilterKey filterKey = new FilterKey();
                filterKey.key = cursor.getInt(0);
                filterKey.name_zh = ConstUtil.codeMap().get(cursor.getString(1));
                filterKey.name_en = ConstUtil.codeMap().get(cursor.getString(1));
                list.add(filterKey);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Same shape as getPublicTypeList, but reads DB_TYPE through DbTypeDao's column constants.
     */
    public static List<FilterKey> getTypeList() {
        List<FilterKey> list = new ArrayList<>();
        list.add(new FilterKey(null, "不限", "不限"));
        DaoSession dao = SchoolApplication.getDaoSession();
        Cursor cursor = dao.getDatabase().rawQuery("SELECT " + DbTypeDao.Properties.Key.columnName + ", " +
                DbTypeDao.Properties.Code.columnName + " FROM DB_TYPE", null);

        if (cursor.moveToFirst()) {
            do {
                FilterKey filterKey = new FilterKey();
                filterKey.key = cursor.getInt(0);
                filterKey.name_zh = ConstUtil.codeMap().get(cursor.getString(1));
                filterKey.name_en = ConstUtil.codeMap().get(cursor.getString(1));
                list.add(filterKey);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Same key-and-code pattern, reading DB_LODGING; its codes map to the lodging entries in
     * codeMap.
     */
    public static List<FilterKey> getLodgingList() {
        List<FilterKey> list = new ArrayList<>();
        list.add(new FilterKey(null, "不限", "不限"));
        DaoSession dao = SchoolApplication.getDaoSession();
        Cursor cursor = dao.getDatabase().rawQuery("SELECT " + DbLodgingDao.Properties.Key.columnName + ", " +
                DbLodgingDao.Properties.Code.columnName + " FROM DB_LODGING", null);

        if (cursor.moveToFirst()) {
            do {
                FilterKey filterKey = new FilterKey();
                filterKey.key = cursor.getInt(0);
                filterKey.name_zh = ConstUtil.codeMap().get(cursor.getString(1));
                filterKey.name_en = ConstUtil.codeMap().get(cursor.getString(1));
                list.add(filterKey);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Same key-and-code pattern, reading DB_RELIGION; its codes map to the religion entries in
     * codeMap.
     */
    public static List<FilterKey> getReligionList() {
        List<FilterKey> list = new ArrayList<>();
        list.add(new FilterKey(null, "不限", "不限"));
        DaoSession dao = SchoolApplication.getDaoSession();
        Cursor cursor = dao.getDatabase().rawQuery("SELECT " + DbReligionDao.Properties.Key.columnName + ", " +
                DbReligionDao.Properties.Code.columnName + " FROM DB_RELIGION", null);

        if (cursor.moveToFirst()) {
            do {
                FilterKey filterKey = new FilterKey();
                filterKey.key = cursor.getInt(0);
                filterKey.name_zh = ConstUtil.codeMap().get(cursor.getString(1));
                filterKey.name_en = ConstUtil.codeMap().get(cursor.getString(1));
                list.add(filterKey);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Builds a greenDAO query on School_uid and loads every match into a list, but returns only
     * the first. A null result means no stored record exists for that uid, so callers must check
     * for null.
     */
    public static DbCompare getCompareByUid(String uid) {
        DbCompare dbCompare = null;
        DbCompareDao dbCompareDao = SchoolApplication.getDaoSession().getDbCompareDao();
        Query<DbCompare> iQuery = dbCompareDao.queryBuilder().where(DbCompareDao.Properties.School_uid.eq(uid)).build();
        List<DbCompare> list = iQuery.list();
        if (list.size() > 0) {
            dbCompare = list.get(0);
        }
        return dbCompare;
    }

    /**
     * Same pattern on user info, keyed by User_uid. The query sets no order, so when several rows
     * share the uid, which one is returned is not fixed.
     */
    public static DbUserInfo getUserInfoByUid(String uid) {
        DbUserInfo dbUserInfo = null;
        DbUserInfoDao dbUserInfoDao = SchoolApplication.getDaoSession().getDbUserInfoDao();
        Query<DbUserInfo> iQuery = dbUserInfoDao.queryBuilder().where(DbUserInfoDao.Properties.User_uid.eq(uid)).build();
        List<DbUserInfo> list = iQuery.list();
        if (list.size() > 0) {
            dbUserInfo = list.get(0);
        }
        return dbUserInfo;
    }
}
