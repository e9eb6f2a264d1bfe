package com.q1.sdk.callback;

import com.q1.sdk.core.AppInfo;
import com.q1.sdk.core.UserStore;

/**
 * The logged-in account handed to the game: the server's user id (its user name), the session token
 * (open info) that the game server checks, and the account type.
 */
public class Q1UserInfo {
    private String userId;
    private String openInfo;
    private int userType;
    private int id;
    private int loginType;

    public Q1UserInfo(String userId, String openInfo, int userType, int id) {
        this.userId = userId;
        this.openInfo = openInfo;
        this.userType = userType;
        this.id = id;
    }

    public static Q1UserInfo create(String userId, int userType, int id) {
        return new Q1UserInfo(userId, "", userType, id);
    }

    /**
     * The stored account under the given user id.
     */
    public static Q1UserInfo create(String userId, String account, boolean debug) {
        return new Q1UserInfo(userId, "", Integer.parseInt(UserStore.getInstance().getLoginType()),
                AppInfo.getPlatformId());
    }

    /**
     * The account stored by the last login.
     */
    public static Q1UserInfo createFromExisting() {
        UserStore store = UserStore.getInstance();
        return new Q1UserInfo(store.getUserId(), store.getAccessToken(),
                Integer.parseInt(store.getLoginType()), AppInfo.getPlatformId());
    }

    public void setOpenInfo(String openInfo) {
        this.openInfo = openInfo;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public String getUserId() {
        return userId;
    }

    public String getOpenInfo() {
        return openInfo;
    }

    public int getUserType() {
        return userType;
    }
}
