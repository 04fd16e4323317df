package com.torroto.citylife.im;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The IM user-info store of the logged-in IM user. The IM service itself is outside (a stand-in):
 * its login opens the store (openDB) and its logout closes it, so getmDBManager() is null while
 * there is no IM session.
 */
public class SealUserInfoManager {
    private static SealUserInfoManager instance;
    private SharedPreferences mDBManager;

    public static synchronized SealUserInfoManager getInstance() {
        if (instance == null) {
            instance = new SealUserInfoManager();
        }
        return instance;
    }

    public void openDB(Context context, String userId) {
        mDBManager = context.getApplicationContext().getSharedPreferences("im_userinfo_" + userId, Context.MODE_PRIVATE);
    }

    public void closeDB() {
        mDBManager = null;
    }

    public SharedPreferences getmDBManager() {
        return mDBManager;
    }
}
