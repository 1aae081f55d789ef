/*
 * Builds a session holding the data-access objects for user and group records on one SQLite
 * database. Each DAO runs on its own clone of the shared configuration, with an identity cache of
 * the given scope type, and is registered under its entity class; clear() empties both caches.
 */
package com.calvobex.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig userinfosDaoConfig;
    private final DaoConfig groupinfosDaoConfig;

    private final UserinfosDao userinfosDao;
    private final GroupinfosDao groupinfosDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's cache apart from other sessions built from the same map; a
        // missing entry makes get return null and clone throw.
        userinfosDaoConfig = daoConfigMap.get(UserinfosDao.class).clone();
        userinfosDaoConfig.initIdentityScope(type);

        groupinfosDaoConfig = daoConfigMap.get(GroupinfosDao.class).clone();
        groupinfosDaoConfig.initIdentityScope(type);

        userinfosDao = new UserinfosDao(userinfosDaoConfig, this);
        groupinfosDao = new GroupinfosDao(groupinfosDaoConfig, this);

        registerDao(Userinfos.class, userinfosDao);
        registerDao(Groupinfos.class, groupinfosDao);
    }
    
    public void clear() {
        userinfosDaoConfig.getIdentityScope().clear();
        groupinfosDaoConfig.getIdentityScope().clear();
    }

    public UserinfosDao getUserinfosDao() {
        return userinfosDao;
    }

    public GroupinfosDao getGroupinfosDao() {
        return groupinfosDao;
    }

}
