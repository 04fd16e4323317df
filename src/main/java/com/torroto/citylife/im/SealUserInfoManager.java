package com.torroto.citylife.im;

import io.rong.imlib.RongIMClient;

/**
 * The IM user infos of the connected IM user. The IM service is outside (RongIMClient, a
 * stand-in): getmDBManager() names the connected user's store, and is null while there is no IM
 * session.
 */
public class SealUserInfoManager {
    private static SealUserInfoManager instance;

    public static synchronized SealUserInfoManager getInstance() {
        if (instance == null) {
            instance = new SealUserInfoManager();
        }
        return instance;
    }

    public String getmDBManager() {
        String userId = RongIMClient.getInstance().getCurrentUserId();
        return userId == null ? null : "im_userinfo_" + userId;
    }
}
