/*
 * Gives one database session its own UserDataDao, built from the config that DaoMaster registered.
 */
package com.obratec.helper.gen;

import com.obratec.helper.model.UserData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

// THIS CODE IS WRITTEN IN THE SHAPE greenDAO GENERATES (the generator only runs under Gradle).

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig userDataDaoConfig;

    private final UserDataDao userDataDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so that the identity scope set next belongs to this session alone, not to
        // DaoMaster's shared config.
        userDataDaoConfig = daoConfigMap.get(UserDataDao.class).clone();
        // The scope type decides whether loaded entities are cached and reused within the session.
        userDataDaoConfig.initIdentityScope(type);

        userDataDao = new UserDataDao(userDataDaoConfig, this);

        // Lets the session's methods that take an entity class find this DAO for UserData.
        registerDao(UserData.class, userDataDao);
    }

    public void clear() {
        // Drops the cached entities; rows in the database stay.
        userDataDaoConfig.clearIdentityScope();
    }

    public UserDataDao getUserDataDao() {
        return userDataDao;
    }

}
