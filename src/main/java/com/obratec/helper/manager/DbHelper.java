/*
 * Wraps a greenDAO session over the database file "easyPlayHelper.db" and keeps one stored user
 * record through it. initDb must run before the first getInstance call, because the lazily built
 * singleton's constructor throws while the shared session is still null.
 */
package com.obratec.helper.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.blankj.utilcode.util.ObjectUtils;
import com.obratec.helper.common.db.DbOpenHelper;
import com.obratec.helper.gen.DaoMaster;
import com.obratec.helper.gen.DaoSession;
import com.obratec.helper.model.UserData;

/**
 * @Description 数据库操作类
 */
public class DbHelper {
    /**
     * Shared by every caller and set only by initDb; a second initDb call replaces it.
     */
    private static DaoSession mDaoSession;

    public static void initDb(Context context) {
        DbOpenHelper mHelper = new DbOpenHelper(context, "easyPlayHelper.db");
        SQLiteDatabase db = mHelper.getWritableDatabase();
        mDaoSession = new DaoMaster(db).newSession();
    }

    private DbHelper() {
        // A throw here fails Holder's class initialization, so later getInstance calls keep
        // failing instead of retrying.
        if (mDaoSession == null) {
            throw new RuntimeException("mDaoSession must not be null!!!");
        }
    }

    public static DbHelper getInstance() {
        return Holder.DB_HELPER;
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    private static class Holder {
        public static final DbHelper DB_HELPER = new DbHelper();
    }

    /**
     * Deleting every row first leaves the new record as the only one, which the unique lookup in
     * queryUserData relies on.
     */
    public void saveUserData(UserData userData) {
        getDaoSession().getUserDataDao().deleteAll();
        getDaoSession().insert(userData);
    }

    public UserData queryUserData() {
        // 为空时返回 null
        if (ObjectUtils.isEmpty(getDaoSession().getUserDataDao().queryBuilder().unique())) {
            return null;
        } else {
            return getDaoSession().getUserDataDao().queryBuilder().unique();
        }
    }

    public void clearUserData() {
        getDaoSession().getUserDataDao().deleteAll();
    }
}
