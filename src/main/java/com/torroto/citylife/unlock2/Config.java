/*
 * Holds the server base URLs and the request type names appended to them to form endpoint URLs,
 * plus helpers that keep login and community values in a private SharedPreferences file named "w".
 * Each setter writes one key with apply(), and the matching getter reads the same key back. A
 * getter returns an empty string when nothing was stored, so callers cannot tell an unset value
 * from one saved as empty.
 */
package com.torroto.citylife.unlock2;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {

    /**
     * Base for door-service requests; it ends with a slash, so a TYPE_ value appended directly
     * forms the endpoint path.
     */
    public static final String SERVER_URL = "http://open.doorservice.example/RemoteDoorServiceManage/";// 正式
    /**
     * Base for SIP manager requests; ElevatorActivity builds its elevator-list URL by appending
     * TYPE_GETELEVATORLIST to it.
     */
    public static final String SIP_SERVER_URL = "http://mgt.sipservice.example:9090/SipManager/";//正式服务器地址

    /**
     * TYPE_ values are path segments appended to a base URL, and the string sent is the value, not
     * the constant name: TYPE_GET_AUTHORIZED_USERS sends "getUserDeviceHouses" and
     * TYPE_GETELEVATORLIST sends "getSipLaddeDevices".
     */
    public static final String TYPE_LOGIN = "login";// 登录类型
    public static final String TYPE_GETCOMMUNITYS = "getCommunitys";// 获取小区信息
    public static final String TYPE_GETBUILDINGS = "getBuildings";// 获取楼宇信息
    public static final String TYPE_GETUNITS = "getUnits";// 获取单元信息
    public static final String TYPE_GETHOUSES = "getHouses";// 获取房屋信息
    public static final String TYPE_GETDEVICES = "getDevices";// 获取设备列表
    public static final String TYPE_GETCOMMUNITYDEVICES = "getCommunityDevices";// 获取小区设备
    public static final String TYPE_UNLOCK = "unlock";// 开门
    public static final String TYPE_GETOPENPWDTOSMS = "getOpenPwdToSMS";// 获取开门密码  短信方式
    public static final String TYPE_GETOPENPWDTOWX = "getOpenPwdToWX";// 获取开门密码  微信方式
    public static final String TYPE_GET_AUTHORIZED_USERS = "getUserDeviceHouses";//获取租房用户列表
    public static final String TYPE_SAVE_AUTHORIZED_USER = "saveAuthorizedUser";//授权设备给租住用户
    public static final String TYPE_DEL_AUTHORIZED_USER = "delAuthorizedUser";//解除用户授权
    public static final String TYPE_GET_AUTHORIZED_USERS2 = "getAuthorizedUsers2";//获取租房用户列表2
    public static final String TYPE_GETELEVATORLIST = "getSipLaddeDevices";//获取电梯列表
    public static final String TYPE_GETUNITDEVICES_SIP = "getSipUnitDevices";//获取sip单元设备

    /**
     * Database file name and schema version, kept beside the server settings.
     */
    public static String DB_NAME = "unlock2.db";
    public static int DB_VERSION = 1;

    /**
     * 存数据.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        // Every accessor opens this same file, so all keys share one namespace and the same key
        // name always refers to the same stored value.
        return context.getSharedPreferences("w", Context.MODE_PRIVATE);
    }

    /**
     * 存储用户名.
     */
    public static void setLoginID(Context context, String loginID) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("id", loginID);
        // apply() writes to disk in the background, but the new value is visible to the getters at
        // once, so a read right after a set returns it.
        editor.apply();
    }

    /**
     * 获取用户名.
     */
    public static String getLoginID(Context context) {
        // ElevatorActivity sends this value as its "phone" request parameter.
        return getSharedPreferences(context).getString("id", "");
    }

    /**
     * 存储密码.
     */
    public static void setLoginPwd(Context context, String pwd) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("pwd", pwd);
        editor.apply();
    }

    /**
     * 获取密码.
     */
    public static String getLoginPwd(Context context) {
        return getSharedPreferences(context).getString("pwd", "");
    }

    /**
     * 保存登录参数->token.
     */
    public static void setToken(Context context, String token) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("token", token);
        editor.apply();
    }

    /**
     * 登录参数->token.
     */
    public static String getToken(Context context) {
        return getSharedPreferences(context).getString("token", "");
    }

    /**
     * 保存登录参数->ssokey.
     */
    public static void setSSOKey(Context context, String token) {
        // The parameter is named token but is stored under "ssokey", separate from the value kept
        // by setToken.
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("ssokey", token);
        editor.apply();
    }

    /**
     * 登录参数->ssokey.
     */
    public static String getSSOKey(Context context) {
        return getSharedPreferences(context).getString("ssokey", "");
    }


    /**
     * 小区代码.
     */
    public static void setCommunityCode(Context context, String communityCode) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // ElevatorActivity sends this value as its "community" request parameter.
        editor.putString("communityCode", communityCode);
        editor.apply();
    }

    public static String getCommunityCode(Context context) {
        return getSharedPreferences(context).getString("communityCode", "");
    }

    /**
     * 小区名称.
     */
    public static void setCommunityName(Context context, String communityName) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("communityName", communityName);
        editor.apply();
    }

    public static String getCommunityName(Context context) {
        return getSharedPreferences(context).getString("communityName", "");
    }


}
