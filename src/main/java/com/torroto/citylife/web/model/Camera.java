package com.torroto.citylife.web.model;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * A SIP door station of the community. The callee's digits [3,5) are the building and [5,7) the
 * unit; roomCode is sent with the callee in an unlock message.
 */
public class Camera implements Serializable {
    @Json(name = "callee")
    private String callee;

    @Json(name = "name")
    private String name;

    @Json(name = "roomCode")
    private String roomCode;

    public Camera() {
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoomCode() {
        return roomCode;
    }

    public void setRoomCode(String roomCode) {
        this.roomCode = roomCode;
    }
}
