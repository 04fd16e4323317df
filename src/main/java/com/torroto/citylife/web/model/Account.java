/*
 * Holds the logged-in user's credentials and profile and saves and loads them through
 * ISharedPreference. toSharedPreference writes all eight fields under keys named like the fields,
 * and fromSharedPreference reads the same keys back into this instance. Saving and then loading
 * gives back the same values, and any key that is absent comes back as null.
 */
package com.torroto.citylife.web.model;

import android.content.SharedPreferences;

/**
 * The logged-in user, kept in the preferences file "account". ssoKey is null until a login has
 * succeeded.
 */
public class Account implements ISharedPreference {
    private String userName;
    private String password;
    private String ssoKey;
    private String nickname;
    private String passwordMd5;
    private String uniqueId;
    private String avatar;
    private String rcLoginToken;

    public Account() {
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

    public String getSsoKey() {
        return ssoKey;
    }

    public void setSsoKey(String ssoKey) {
        this.ssoKey = ssoKey;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPasswordMd5() {
        return passwordMd5;
    }

    public void setPasswordMd5(String passwordMd5) {
        this.passwordMd5 = passwordMd5;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Base64 of the avatar image.
     */
    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getRcLoginToken() {
        return rcLoginToken;
    }

    public void setRcLoginToken(String rcLoginToken) {
        this.rcLoginToken = rcLoginToken;
    }

    @Override
    public void toSharedPreference(SharedPreferences sp) {
        // All fields go through one editor, and commit() writes synchronously before returning.
        // SharedPreferences.Editor treats putString with a null value as a removal, so saving an
        // account whose ssoKey is null deletes the stored key. A later load then reads null again.
        sp.edit().putString("userName", userName)
                .putString("password", password)
                .putString("ssoKey", ssoKey)
                .putString("nickname", nickname)
                .putString("passwordMd5", passwordMd5)
                .putString("uniqueId", uniqueId)
                .putString("avatar", avatar)
                .putString("rcLoginToken", rcLoginToken)
                .commit();
    }

    @Override
    public Account fromSharedPreference(SharedPreferences sp) {
        // Fills this object in place and returns it, so a call can be chained on a new Account().
        // Every field is overwritten, and any key that is missing becomes null instead of keeping
        // its previous value.
        userName = sp.getString("userName", null);
        password = sp.getString("password", null);
        ssoKey = sp.getString("ssoKey", null);
        nickname = sp.getString("nickname", null);
        passwordMd5 = sp.getString("passwordMd5", null);
        uniqueId = sp.getString("uniqueId", null);
        avatar = sp.getString("avatar", null);
        rcLoginToken = sp.getString("rcLoginToken", null);
        return this;
    }
}
