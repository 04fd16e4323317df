/*
 * Keeps a SIP user name, password, domain and port, loaded from JSON by Moshi and saved to
 * SharedPreferences under the public key constants, along with a version counter.
 */
package com.torroto.citylife.web.model;

import android.content.SharedPreferences;

import com.squareup.moshi.Json;

/**
 * SIP账号
 */
@Deprecated
public class SipAccount implements ISharedPreference{
    @Json(name = "username")
    private String userName;
    private String password;
    private String domain;

    private int port;

    public static final String VERSION="ACCOUNT_VERSION";

    public static final String USER_NAME="userName";

    public static final String PASSWORD="password";

    public static final String DOMAIN="domain";

    public static final String PORT="port";

    public SipAccount() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public void toSharedPreference(SharedPreferences sp) {
        SharedPreferences.Editor editor=sp.edit();
        editor.putString(USER_NAME,userName);
        editor.putString(PASSWORD,password);
        editor.putString(DOMAIN,domain);
        editor.putInt(PORT,port);
        // The counter rises by one on each save of a complete account, so a stored 3 becomes 4. If
        // the user name, password or domain is null, it resets to 0.
        editor.putInt(VERSION,userName==null||password==null||domain==null?0:sp.getInt(VERSION,0)+1);
        editor.commit();
    }

    @Override
    public SipAccount fromSharedPreference(SharedPreferences sp) {
        userName=sp.getString(USER_NAME,null);
        password=sp.getString(PASSWORD,null);
        domain=sp.getString(DOMAIN,null);
        // A port that was never saved reads as 5161, while a JSON load with no port leaves it at
        // 0.
        port=sp.getInt(PORT, 5161);
        return this;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Port 5161 gives "domain:5161", and zero or negative ports also return the bare domain.
     */
    public String getDomainWithPort(){
        // the standard SIP port 5060 is left implicit
        return port<=0||port==5060?domain:domain+":"+port;
    }
}
