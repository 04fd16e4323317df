/*
 * Holds the remote door service endpoint, the request-type names and the database settings, and
 * reads and writes the signed-in account's values in a private preferences file. The TYPE_ strings
 * serve two purposes: activities append them to SERVER_URL to build a request URL, and compare
 * them with the "unlockType" field of each reply to pick a handler. Every getter returns an empty
 * string when its key was never written, so an unset value and an empty one read the same.
 */
package com.torroto.citylife.unlock;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {
    /**
     * Ends with a slash so a TYPE_ constant can be appended directly, as in SERVER_URL +
     * TYPE_LOGIN.
     */
    public static final String SERVER_URL = "https://open.unlock-service.example/RemoteDoorServiceManage/";
    public static final String TYPE_LOGIN = "login";
    public static final String TYPE_UNLOCK = "unlock";
    public static final String TYPE_GET_AUTHORIZED_USERS = "getUserDeviceHouses";
    public static final String TYPE_GET_AUTHORIZED_USERS2 = "getAuthorizedUsers2";
    public static final String TYPE_DEL_AUTHORIZED_USER = "delAuthorizedUser";
    public static final String TYPE_SAVE_AUTHORIZED_USER = "saveAuthorizedUser";
    public static final String TYPE_GETOPENPWDTOSMS = "getOpenPwdToSMS";
    public static final String TYPE_GETOPENPWDTOWX = "getOpenPwdToWX";
    public static final String TYPE_GETCOMMUNITYS = "getCommunitys";
    public static final String TYPE_GETBUILDINGS = "getBuildings";
    public static final String TYPE_GETUNITS = "getUnits";
    public static final String TYPE_GETHOUSES = "getHouses";
    public static final String TYPE_GETDEVICES = "getDevices";
    /**
     * Database file name and schema version; unlike the constants above these are non-final
     * statics that any code can reassign.
     */
    public static String DB_NAME = "unlock.db";
    public static int DB_VERSION = 3;

    /**
     * Every accessor below shares this one file, "w", in MODE_PRIVATE, so each setter needs its
     * own key ("id", "pwd", "token", "ssokey", "communityCode").
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("w", Context.MODE_PRIVATE);
    }

    public static void setLoginID(Context context, String userId) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("id", userId);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getLoginID call straight after this already sees the new value.
        editor.apply();
    }

    public static String getLoginID(Context context) {
        return getSharedPreferences(context).getString("id", "");
    }

    public static void setLoginPwd(Context context, String pwd) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("pwd", pwd);
        editor.apply();
    }

    public static String getLoginPwd(Context context) {
        return getSharedPreferences(context).getString("pwd", "");
    }

    public static void setToken(Context context, String token) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("token", token);
        editor.apply();
    }

    public static String getToken(Context context) {
        return getSharedPreferences(context).getString("token", "");
    }

    /**
     * The parameter is named token, but the value goes under "ssokey", kept apart from the "token"
     * key used by setToken.
     */
    public static void setSSOKey(Context context, String token) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("ssokey", token);
        editor.apply();
    }

    public static String getSSOKey(Context context) {
        return getSharedPreferences(context).getString("ssokey", "");
    }

    public static void setCommunityCode(Context context, String communityCode) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("communityCode", communityCode);
        editor.apply();
    }

    public static String getCommunityCode(Context context) {
        return getSharedPreferences(context).getString("communityCode", "");
    }
}
