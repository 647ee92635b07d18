/*
 * Holds the login result, token and user, as a greenDAO entity with two properties. The token is a
 * plain column. The nested UserBean is turned into one text column by UserInfoConverter on save
 * and back on load. UserBean and LevelBean have getters only, and nothing here writes their
 * fields.
 */
package com.obratec.helper.model;

import com.obratec.helper.common.converter.UserInfoConverter;

import org.greenrobot.greendao.annotation.Convert;
import org.greenrobot.greendao.annotation.Entity;

/**
 * The logged-in user as the server returns it (data of login, fast_login and user_info): the
 * token and the user. Stored as the one row of USER_DATA, the user as JSON text.
 */
@Entity
public class UserData {
    private String token;
    /**
     * The column type is String, so the whole user lands in one text column and is rebuilt from it
     * on each load.
     */
    @Convert(converter = UserInfoConverter.class, columnType = String.class)
    private UserBean user;

    public UserData(String token, UserBean user) {
        this.token = token;
        this.user = user;
    }

    /**
     * The no-argument constructor lets an instance be made empty and filled with the setters.
     */
    public UserData() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    public static class UserBean {
        private String mobile;
        private String avatar;
        private String invite_code;
        private String user_streaming_room_id;
        /**
         * Seconds since the epoch.
         */
        private long member_expire_time;
        private int is_bind_douyin;
        private int aide_status;
        private LevelBean level;

        public String getMobile() {
            return mobile;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getInvite_code() {
            return invite_code;
        }

        public String getUser_streaming_room_id() {
            return user_streaming_room_id;
        }

        public long getMember_expire_time() {
            return member_expire_time;
        }

        public int getIs_bind_douyin() {
            return is_bind_douyin;
        }

        public int getAide_status() {
            return aide_status;
        }

        public LevelBean getLevel() {
            return level;
        }

        public static class LevelBean {
            /**
             * Only the level number is kept.
             */
            private int level_id;

            public int getLevel_id() {
                return level_id;
            }
        }
    }
}
