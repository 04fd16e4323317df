/*
 * Serializable bean holding one door's fields. They are read and written only through plain
 * getters and setters, with no checks or conversion.
 */
package com.torroto.citylife.unlock.bean;

import java.io.Serializable;

/**
 * A door of one of the user's houses, stored as one devices-table row (enable is not stored).
 */
public class Device implements Serializable {

    private String id;
    private int headerId;
    private String houseName;
    private String name;
    private String mac;
    /**
     * Defaults to false in a new instance. The devices table has no column for it, so it can't
     * come back from a stored row.
     */
    private boolean enable;
    private String communityCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getHeaderId() {
        return headerId;
    }

    public void setHeaderId(int headerId) {
        this.headerId = headerId;
    }

    public String getHouseName() {
        return houseName;
    }

    public void setHouseName(String houseName) {
        this.houseName = houseName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getCommunityCode() {
        return communityCode;
    }

    public void setCommunityCode(String communityCode) {
        this.communityCode = communityCode;
    }
}
