/*
 * Builds one greenDAO session over an open SQLiteDatabase. The constructor gives each of the eight
 * DAOs its own cloned config with an identity scope of the requested type, then registers every
 * DAO under its entity class. Callers use the typed getters, or the base class's generic entity
 * methods, which find the DAO from the entity's class. Because each session clones its configs,
 * entity caches belong to the session and are not shared through the config map.
 */
package com.jaltetra.app.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per entity. The app reaches it only through SchoolApplication.getDaoSession().
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Each field is final and set once in the constructor, and each DAO keeps a back-reference to
     * this session.
     */
    private final DbUserInfoDao dbUserInfoDao;
    private final DbCompareDao dbCompareDao;
    private final DbCountryDao dbCountryDao;
    private final DbStateDao dbStateDao;
    private final DbTypeDao dbTypeDao;
    private final DbPublicTypeDao dbPublicTypeDao;
    private final DbLodgingDao dbLodgingDao;
    private final DbReligionDao dbReligionDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Each DAO is built from the config stored for its own DAO class, so the map needs an
        // entry for all eight classes. A missing entry makes get return null, and clone then
        // throws a NullPointerException.
        dbUserInfoDao = new DbUserInfoDao(config(daoConfigMap, DbUserInfoDao.class, type), this);
        dbCompareDao = new DbCompareDao(config(daoConfigMap, DbCompareDao.class, type), this);
        dbCountryDao = new DbCountryDao(config(daoConfigMap, DbCountryDao.class, type), this);
        dbStateDao = new DbStateDao(config(daoConfigMap, DbStateDao.class, type), this);
        dbTypeDao = new DbTypeDao(config(daoConfigMap, DbTypeDao.class, type), this);
        dbPublicTypeDao = new DbPublicTypeDao(config(daoConfigMap, DbPublicTypeDao.class, type), this);
        dbLodgingDao = new DbLodgingDao(config(daoConfigMap, DbLodgingDao.class, type), this);
        dbReligionDao = new DbReligionDao(config(daoConfigMap, DbReligionDao.class, type), this);

        // Registration runs after all DAOs exist because registerDao stores the instance itself.
        // It lets inherited generic calls such as insert(entity) look up the right DAO from
        // entity.getClass().
        registerDao(DbUserInfo.class, dbUserInfoDao);
        registerDao(DbCompare.class, dbCompareDao);
        registerDao(DbCountry.class, dbCountryDao);
        registerDao(DbState.class, dbStateDao);
        registerDao(DbType.class, dbTypeDao);
        registerDao(DbPublicType.class, dbPublicTypeDao);
        registerDao(DbLodging.class, dbLodgingDao);
        registerDao(DbReligion.class, dbReligionDao);
    }

    /** Each session gets its own copy of the master's config, with its own identity scope. */
    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
                                    Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning leaves the master config in the map untouched, so giving this session its own
        // identity scope does not change the config that other sessions are built from.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        // The type decides caching. IdentityScopeType.Session keeps loaded entities by key for
        // this session, while IdentityScopeType.None caches nothing.
        config.initIdentityScope(type);
        return config;
    }

    /**
     * Each getter returns the same instance on every call for the lifetime of the session.
     */
    public DbUserInfoDao getDbUserInfoDao() { return dbUserInfoDao; }
    public DbCompareDao getDbCompareDao() { return dbCompareDao; }
    public DbCountryDao getDbCountryDao() { return dbCountryDao; }
    public DbStateDao getDbStateDao() { return dbStateDao; }
    public DbTypeDao getDbTypeDao() { return dbTypeDao; }
    public DbPublicTypeDao getDbPublicTypeDao() { return dbPublicTypeDao; }
    public DbLodgingDao getDbLodgingDao() { return dbLodgingDao; }
    public DbReligionDao getDbReligionDao() { return dbReligionDao; }
}
