/*
 * Serializable bean of one remotely opened door, accessed only through plain getters and setters
 * with no checks. deviceType tells a gate from a unit door, and the other fields identify the
 * device, its group and its community.
 */
package com.torroto.citylife.unlock2.bean;

import java.io.Serializable;

/**
 * A door the door service opens remotely: a community gate (deviceType 1) or a unit door
 * (deviceType 2), stored as one deviceRemote-table row.
 */
public class DeviceRemote implements Serializable {

    private int id;
    private String devId;
    private String name;
    private String mac;
    /**
     * A plain int whose values this class doesn't define. Like the other ints, it defaults to 0.
     */
    private int state;
    /**
     * A value other than 1 or 2 is stored as given, because nothing here restricts it.
     */
    private int deviceType;
    private int headerId;
    private String communityCode;
    /**
     * Defaults to null, as every String field does until it is set.
     */
    private String unitName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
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

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getHeaderId() {
        return headerId;
    }

    public void setHeaderId(int headerId) {
        this.headerId = headerId;
    }

    public String getCommunityCode() {
        return communityCode;
    }

    public void setCommunityCode(String communityCode) {
        this.communityCode = communityCode;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }
}
