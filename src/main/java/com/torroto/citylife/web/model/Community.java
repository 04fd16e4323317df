/*
 * Holds a community record decoded from JSON by Moshi and copies it to and from SharedPreferences
 * under fixed keys. Saving writes all ten fields in one editor and commits synchronously. Loading
 * reads the same keys back into this instance and returns it, so the key strings in both methods
 * must stay paired. BindedHouse calls both methods first and then adds its own keys.
 */
package com.torroto.citylife.web.model;

import android.content.SharedPreferences;

import com.squareup.moshi.Json;

public class Community implements ISharedPreference{
    @Json(name = "id")
    private String id;

    /**
     * Decoded from the JSON key "commuityName", but saved under the preference key "name".
     */
    @Json(name = "commuityName")
    private String name;

    /**
     * The JSON key "community" decodes into code, which is saved under the preference key "code".
     */
    @Json(name = "community")
    private String code;

    @Json(name = "dsspassword")
    private String dssPassword;

    @Json(name = "dssusername")
    private String dssUserName;

    private String wuyeCode;

    private String prefixCode;

    private String centraCallee;

    @Json(name = "region")
    private String region;

    @Json(name = "regionName")
    private String regionName;

    public Community() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getWuyeCode() {
        return wuyeCode;
    }

    public void setWuyeCode(String wuyeCode) {
        this.wuyeCode = wuyeCode;
    }

    public String getPrefixCode() {
        return prefixCode;
    }

    public void setPrefixCode(String prefixCode) {
        this.prefixCode = prefixCode;
    }

    public String getCentraCallee() {
        return centraCallee;
    }

    public void setCentraCallee(String centraCallee) {
        this.centraCallee = centraCallee;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public String getDssUserName() {
        return dssUserName;
    }

    public void setDssUserName(String dssUserName) {
        this.dssUserName = dssUserName;
    }

    public String getDssPassword() {
        return dssPassword;
    }

    public void setDssPassword(String dssPassword) {
        this.dssPassword = dssPassword;
    }

    @Override
    public void toSharedPreference(SharedPreferences sp) {
        // Passing a null value to putString removes that key, so a later load reads it back as
        // null rather than an older value. commit() writes synchronously, and its boolean result
        // is ignored.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("id",id);
        editor.putString("regionName",regionName);
        editor.putString("region",region);
        editor.putString("code",code);
        editor.putString("wuyeCode",wuyeCode);
        editor.putString("prefixCode",prefixCode);
        editor.putString("name",name);
        editor.putString("centraCallee",centraCallee);
        // Stored under "dssUsername" with a lowercase n, and fromSharedPreference must read the
        // same spelling.
        editor.putString("dssUsername",dssUserName);
        editor.putString("dssPassword",dssPassword);
        editor.commit();
    }

    @Override
    public Community fromSharedPreference(SharedPreferences sp) {
        // Overwrites every field, using null for keys missing from the preferences, so loading
        // from empty preferences leaves all ten fields null.
        name=sp.getString("name",null);
        code=sp.getString("code",null);
        wuyeCode=sp.getString("wuyeCode",null);
        prefixCode=sp.getString("prefixCode",null);
        regionName=sp.getString("regionName",null);
        region=sp.getString("region",null);
        id=sp.getString("id",null);
        centraCallee=sp.getString("centraCallee",null);
        dssUserName=sp.getString("dssUsername",null);
        dssPassword=sp.getString("dssPassword",null);
        return this;
    }

    @Override
    public String toString() {
        return "Community{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", wuyeCode='" + wuyeCode + '\'' +
                ", prefixCode='" + prefixCode + '\'' +
                ", centraCallee='" + centraCallee + '\'' +
                ", region='" + region + '\'' +
                ", regionName='" + regionName + '\'' +
                ", dssUserName='" + dssUserName + '\'' +
                ", dssPassword='" + dssPassword + '\'' +
                '}';
    }
}
