/*
 * Serializable bean of one authorised person. It holds the house's address parts, the group the
 * person is listed under, and their phone, name and remark, all through plain getters and setters.
 */
package com.torroto.citylife.unlock.bean;

import java.io.Serializable;

/**
 * A person authorised to open the doors of one of the user's houses; headerId and headerName are
 * that house (the list's group).
 */
public class User implements Serializable {

    /**
     * The four address ints have the same names as House's fields and default to 0 until set.
     */
    private int community;
    private int building;
    private int unit;
    private int roomNumber;
    /**
     * Together with headerName it picks the list group. Device and DeviceRemote carry an int
     * headerId as well.
     */
    private int headerId;
    private String headerName;
    /**
     * The String fields stay null until set, and no format is checked here.
     */
    private String phone;
    private String name;
    private String remark;

    public int getCommunity() {
        return community;
    }

    public void setCommunity(int community) {
        this.community = community;
    }

    public int getBuilding() {
        return building;
    }

    public void setBuilding(int building) {
        this.building = building;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(int roomNumber) {
        this.roomNumber = roomNumber;
    }

    public int getHeaderId() {
        return headerId;
    }

    public void setHeaderId(int headerId) {
        this.headerId = headerId;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
