/*
 * Answers login and account questions by combining a token kept in SharedPreferences under
 * "XX-Token" with the single user record held by DbHelper. Each getter reads the record afresh
 * through queryUserData. When the record or its user is missing, the getters fall back to an empty
 * string or false rather than failing. saving and clearing pass straight through to DbHelper,
 * while the token is written separately through setUserToken.
 */
package com.obratec.helper.manager;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.obratec.helper.model.UserData;

/**
 * @Description 用户管理者类
 */
public class UserManager {
    private UserManager() {

    }

    private static class Holder {
        private static final UserManager USER_MANAGER = new UserManager();
    }

    public static UserManager getInstance() {
        return Holder.USER_MANAGER;
    }

    public String getUserToken() {
        return SPStaticUtils.getString("XX-Token");
    }

    /**
     * 获得用户手机号码
     */
    public String getUserMobile() {
        UserData data = queryUserData();
        if (data == null) {
            return "";
        }
        UserData.UserBean user = data.getUser();
        if (user == null) {
            return "";
        }
        return user.getMobile();
    }

    /**
     * 获得直播间id
     */
    public String getRoomId() {
        UserData data = queryUserData();
        if (data == null) {
            return "";
        }
        UserData.UserBean user = data.getUser();
        if (user == null) {
            return "";
        }
        String id = user.getUser_streaming_room_id();
        if (id == null) {
            return "";
        }
        return id;
    }

    public void setUserToken(String token) {
        // Null or empty tokens are stored as "", which isLogin then treats as logged out.
        if (!ObjectUtils.isNotEmpty(token)) {
            token = "";
        }
        SPStaticUtils.put("XX-Token", token);
    }

    public void clear() {
        DbHelper.getInstance().clearUserData();
    }

    public void saveUserData(UserData userData) {
        DbHelper.getInstance().saveUserData(userData);
    }

    public boolean isLogin() {
        // Both parts are needed, a stored user record and a non-empty token, so clearing only one
        // of them already makes this false.
        return !ObjectUtils.isEmpty(queryUserData()) && ObjectUtils.isNotEmpty(getUserToken());
    }

    public boolean isBindDouYin() {
        UserData data = queryUserData();
        if (data != null && data.getUser() != null) {
            // Only the value 1 counts as bound; 0 or any other number returns false.
            if (data.getUser().getIs_bind_douyin() == 1) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public UserData queryUserData() {
        return DbHelper.getInstance().queryUserData();
    }

    private void clearUserData() {
        DbHelper.getInstance().clearUserData();
    }

    public boolean isVIP() {

        if (ObjectUtils.isNotEmpty(queryUserData()) && ObjectUtils.isNotEmpty(queryUserData().getUser()) &&
                ObjectUtils.isNotEmpty(queryUserData().getUser().getLevel())) {
            int level = queryUserData().getUser().getLevel().getLevel_id();
            // Level ids above 1 count as VIP: level_id 1 gives false, 2 gives true.
            if (level>1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否开通无忧助手
     */
    public boolean isAideActive() {
        UserData userData =  queryUserData();
        if (ObjectUtils.isNotEmpty(userData) && ObjectUtils.isNotEmpty(userData.getUser())) {
            // Only an aide_status of exactly 1 means the aide is active.
            if(userData.getUser().getAide_status()==1){
                return  true;
            }
        }
        return false;
    }
}
