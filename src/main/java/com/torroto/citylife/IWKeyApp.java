/*
 * Application-level contract extending IWdkMobileApp. It carries broadcast action names, default
 * preferences, the current network address, deprecated storage for the account and for bound
 * communities and houses, versioned banner values keyed by string, vCard transfer, a web request
 * factory, toasts and the icon typeface.
 */
package com.torroto.citylife;

import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.alibaba.fastjson.TypeReference;
import com.torroto.citylife.web.model.Account;
import com.torroto.citylife.web.model.BindedHouse;
import com.torroto.citylife.web.model.Community;
import com.torroto.mobile.IWdkMobileApp;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

public interface IWKeyApp extends IWdkMobileApp {


    /**
     * Each action name carries the app's package prefix, so it stays distinct from other apps'
     * action strings.
     */
    public final static String ACTION_ALL_READY = "com.torroto.citylife.ACTION_ALL_READY";
    public final static String ACTION_RELOAD_SIP_ACCOUNT = "com.torroto.citylife.ACTION_RELOAD_SIP_ACCOUNT";

    public final static String ACTION_LOGIN = "com.torroto.citylife.ACTION_LOGIN";
    public final static String ACTION_LOGOUT = "com.torroto.citylife.ACTION_LOGOUT";

    public final static String ACTION_LINPHONE_RES_READY = "com.torroto.citylife.ACTION_LINPHONE_RES_READY";


    SharedPreferences getDefaultPreferences();

    InetAddress getCurrentInetAddress();

    @Deprecated
    Account getAccount();
    @Deprecated
    void setAccount(Account account);

    @Deprecated
    void setIsFirstLoad(boolean isFirstLoad);

    @Deprecated
    boolean getIsFirstLoad();

    @Deprecated
    Community getCurrentCommunity();

    @Deprecated
    void setCurrentCommunity(Community community);

    @Deprecated
    List<Community> getBindedCommunities();

    @Deprecated
    void setCommunity(Community community);

    @Deprecated
    Community getCommunity(String code);

    @Deprecated
    void setBindedCommunities(List<Community> communities);

    @Deprecated
    List<BindedHouse> getBindedHouses();

    @Deprecated
    void setBindedHouses(List<BindedHouse> houses);

    @Deprecated
    BindedHouse getBindedHouse(String code);

    @Deprecated
    void setBindedHouse(BindedHouse house);

    <T> T getBanner(String key, TypeReference<T> type);

    <T> void setBanner(String key, T value, long version);

    void downloadVCards();

    void uploadVCards();

    File getContactsCacheDir();

    /**
     * Returns a client of the given interface type bound to baseUrl; SelectCommunityActivity gets
     * its ISingleSignOn client this way.
     */
    @Deprecated
    <T> T getWebRequest(Class<T> clazz, String baseUrl);

    void showToast(String message, int duration);

    Typeface getWKeyIconFontTypeFace();
}
