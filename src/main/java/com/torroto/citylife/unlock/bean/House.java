/*
 * Serializable bean of a house's phone, its name and four integer address parts, accessed only
 * through plain getters and setters.
 */
package com.torroto.citylife.unlock.bean;

import java.io.Serializable;

/**
 * A house the user holds doors in, stored as one house-table row.
 */
public class House implements Serializable {

    private String phone;
    private String name;
    /**
     * The four int fields default to 0 until set. The house table holds each as an INTEGER column
     * of the same name.
     */
    private int community;
    private int building;
    private int unit;
    private int roomNumber;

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
}
