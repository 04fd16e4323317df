package com.torroto.citylife.my.bean;

/**
 * A family member of a house, as showFamilyList lists it: name, phone, type (2 family member,
 * else other), state (1 the phone has the house bound) and regState (0 the phone is no user yet).
 */
public class Family {
    private int id;
    private String name;
    private String phone;
    private String createDate;
    private int state;
    private int regState;
    private int type;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getRegState() {
        return regState;
    }

    public void setRegState(int regState) {
        this.regState = regState;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
