/*
 * Holds a community's service base URLs plus its wuyeCode and prefixCode, decoded from JSON by
 * Moshi and mirrored in SharedPreferences. The preference keys reuse the JSON key strings, so each
 * field has one name on both paths. toSharedPreference writes all eight fields in a single
 * committed editor, and fromSharedPreference reads them back into this instance.
 */
package com.torroto.citylife.web.model;

import android.content.SharedPreferences;

import com.squareup.moshi.Json;

public class CommunityConfig implements ISharedPreference{
    /**
     * The field names differ from the JSON keys. Renaming a field changes nothing, but changing an
     * annotation value changes which JSON key is read.
     */
    @Json(name = "PropertySystemUrl")
    private String propertyUrl;

    @Json(name = "SipServerSystemUrl")
    private String sipServiceUrl;

    @Json(name = "RemoteDoorSystemUrl")
    private String unlockServiceUrl;

    @Json(name = "zhengWuSystemUrl")
    private String zhengwuServiceUrl;

    @Json(name = "BBSSystemUrl")
    private String bbsServiceUrl;

    @Json(name = "ShoppingSystemUrl")
    private String shoppingUrl;

    @Json(name = "wuyeCode")
    private String wuyeCode;

    @Json(name = "prefixCode")
    private String prefixCode;

    public CommunityConfig() {
    }

    public String getPropertyUrl() {
        return propertyUrl;
    }

    public void setPropertyUrl(String propertyUrl) {
        this.propertyUrl = propertyUrl;
    }

    public String getSipServiceUrl() {
        return sipServiceUrl;
    }

    public void setSipServiceUrl(String sipServiceUrl) {
        this.sipServiceUrl = sipServiceUrl;
    }

    public String getUnlockServiceUrl() {
        return unlockServiceUrl;
    }

    public void setUnlockServiceUrl(String unlockServiceUrl) {
        this.unlockServiceUrl = unlockServiceUrl;
    }

    public String getZhengwuServiceUrl() {
        return zhengwuServiceUrl;
    }

    public void setZhengwuServiceUrl(String zhengwuServiceUrl) {
        this.zhengwuServiceUrl = zhengwuServiceUrl;
    }

    public String getBbsServiceUrl() {
        return bbsServiceUrl;
    }

    public void setBbsServiceUrl(String bbsServiceUrl) {
        this.bbsServiceUrl = bbsServiceUrl;
    }

    public String getShoppingUrl() {
        return shoppingUrl;
    }

    public void setShoppingUrl(String shoppingUrl) {
        this.shoppingUrl = shoppingUrl;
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

    @Override
    public void toSharedPreference(SharedPreferences sp) {
        // Null fields remove their keys, because putString with null acts as remove, so a reload
        // returns null for them.
        SharedPreferences.Editor editor=sp.edit();
        editor.putString("PropertySystemUrl",propertyUrl);
        editor.putString("SipServerSystemUrl", sipServiceUrl);
        editor.putString("RemoteDoorSystemUrl", unlockServiceUrl);
        editor.putString("zhengWuSystemUrl", zhengwuServiceUrl);
        editor.putString("BBSSystemUrl", bbsServiceUrl);
        editor.putString("ShoppingSystemUrl", shoppingUrl);
        // These are the same key strings Community uses for its own wuyeCode and prefixCode. If
        // both objects share one preferences file, whichever is saved last wins.
        editor.putString("wuyeCode",wuyeCode);
        editor.putString("prefixCode",prefixCode);
        editor.commit();
    }

    @Override
    public CommunityConfig fromSharedPreference(SharedPreferences sp) {
        // Each key must match the one written above. A missing key leaves the field null rather
        // than keeping its earlier value, and returning this allows chaining.
        propertyUrl=sp.getString("PropertySystemUrl",null);
        sipServiceUrl=sp.getString("SipServerSystemUrl",null);
        unlockServiceUrl=sp.getString("RemoteDoorSystemUrl",null);
        zhengwuServiceUrl=sp.getString("zhengWuSystemUrl",null);
        bbsServiceUrl=sp.getString("BBSSystemUrl",null);
        shoppingUrl=sp.getString("ShoppingSystemUrl",null);
        wuyeCode=sp.getString("wuyeCode",null);
        prefixCode=sp.getString("prefixCode",null);
        return this;
    }
}
