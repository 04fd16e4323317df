package com.torroto.citylife.unlock2.bean;

import com.torroto.citylife.web.model.Camera;

/**
 * A unit door station (callee, name, room code) opened by a SIP message, stored as one
 * deviceSIP-table row.
 */
public class DeviceSIP extends Camera {

    private int id;
    private String unitName;
    private int position;
    private int headerId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getHeaderId() {
        return headerId;
    }

    public void setHeaderId(int headerId) {
        this.headerId = headerId;
    }
}
