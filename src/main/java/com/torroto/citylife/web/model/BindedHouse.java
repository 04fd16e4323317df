/*
 * A bound community extended with building, unit, house and owner details that Moshi reads from
 * JSON, plus persistence to SharedPreferences. Saving and loading each run Community's half first
 * and then handle the five extra keys, so a stored BindedHouse is the Community keys plus these
 * five.
 */
package com.torroto.citylife.web.model;

import android.content.SharedPreferences;

import com.squareup.moshi.Json;

public class BindedHouse extends Community{
    @Json(name = "building")
    private String building;

    @Json(name = "unit")
    private String unit;

    @Json(name = "house")
    private String house;

    @Json(name = "ownerType")
    private String ownerType;

    @Json(name = "ownerName")
    private String ownerName;

    public BindedHouse() {
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    @Override
    public void toSharedPreference(SharedPreferences sp) {
        // The parent commits its own editor first, so these writes land in a second commit. The
        // five keys must not clash with the ten keys Community writes to the same preferences.
        super.toSharedPreference(sp);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("house",house);
        editor.putString("unit",unit);
        editor.putString("building",building);
        editor.putString("ownerType",ownerType);
        editor.putString("ownerName",ownerName);
        editor.commit();
    }

    @Override
    public Community fromSharedPreference(SharedPreferences sp) {
        super.fromSharedPreference(sp);
        building=sp.getString("building",null);
        unit=sp.getString("unit",null);
        house=sp.getString("house",null);
        ownerType=sp.getString("ownerType",null);
        ownerName=sp.getString("ownerName",null);
        // Returned as Community by the signature, so callers that need the house fields cast it
        // back to BindedHouse. Keys that were never saved read back as null.
        return this;
    }
}
