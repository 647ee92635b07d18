/*
 * Maps UserData to the keyless USER_DATA table, which has two TEXT columns, for greenDAO. The
 * token is stored as is. The user object is turned into a string by UserInfoConverter when written
 * and parsed back when read. Column order (token at 0, user at 1) is shared by Properties,
 * createTable, both bindValues overloads and both readEntity overloads, and must change in all of
 * them together. With no primary key, readKey, getKey and updateKeyAfterInsert return null and
 * hasKey returns false.
 */
package com.obratec.helper.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obratec.helper.common.converter.UserInfoConverter;
import com.obratec.helper.model.UserData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class UserDataDao extends AbstractDao<UserData, Void> {

    public static final String TABLENAME = "USER_DATA";

    /**
     * Properties of entity UserData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals 0 and 1 must match the column positions in createTable and the cursor
         * offsets in readEntity; "TOKEN" and "USER" are the column names used in queries.
         */
        public final static Property Token = new Property(0, String.class, "token", false, "TOKEN");
        public final static Property User = new Property(1, String.class, "user", false, "USER");
    }

    /**
     * One converter instance serves both directions for the user column.
     */
    private final UserInfoConverter userConverter = new UserInfoConverter();

    public UserDataDao(DaoConfig config) {
        super(config);
    }

    public UserDataDao(DaoConfig daoConfig, DaoSession daoSession) {
        super(daoConfig, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "USER_DATA" (...),
        // so it does not fail when the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER_DATA\" (" + //
                "\"TOKEN\" TEXT," + // 0: token
                "\"USER\" TEXT);"); // 1: user
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_DATA\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserData entity) {
        // Bindings are cleared first because a null field is skipped rather than bound. Without
        // this, a reused statement would keep the previous entity's value and write it instead of
        // NULL.
        stmt.clearBindings();

        String token = entity.getToken();
        if (token != null) {
            // SQLite bind indices start at 1, so column 0 (token) binds at 1 and column 1 (user)
            // binds at 2.
            stmt.bindString(1, token);
        }

        UserData.UserBean user = entity.getUser();
        if (user != null) {
            stmt.bindString(2, userConverter.convertToDatabaseValue(user));
        }
    }

    /**
     * Same binding as the DatabaseStatement overload, for the Android SQLiteStatement path; the
     * two must stay identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, UserData entity) {
        stmt.clearBindings();

        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(1, token);
        }

        UserData.UserBean user = entity.getUser();
        if (user != null) {
            stmt.bindString(2, userConverter.convertToDatabaseValue(user));
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }

    /**
     * @inheritdoc
     */
    @Override
    public UserData readEntity(Cursor cursor, int offset) {
        // offset is the cursor index of the entity's first column: with offset 3, token is read
        // from 3 and user from 4. A SQL NULL becomes null instead of being passed to the
        // converter.
        UserData entity = new UserData( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // token
                cursor.isNull(offset + 1) ? null : userConverter.convertToEntityProperty(cursor.getString(offset + 1)) // user
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, UserData entity, int offset) {
        // Refills an existing entity in place, with the same offsets and null handling as the
        // constructing overload.
        entity.setToken(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUser(cursor.isNull(offset + 1) ? null : userConverter.convertToEntityProperty(cursor.getString(offset + 1)));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Void updateKeyAfterInsert(UserData entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Void getKey(UserData entity) {
        return null;
    }

    @Override
    public boolean hasKey(UserData entity) {
        return false;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
