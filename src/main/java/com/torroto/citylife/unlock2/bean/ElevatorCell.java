/*
 * Holds one floor of a unit for elevator calling: the unit's name, the floor's position and room
 * code, and the elevators that can be called from it. It is Serializable, so Java serialization of
 * a cell with a non-empty list also needs each Elevator to be serializable.
 */
package com.torroto.citylife.unlock2.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One floor of a unit (position -2, -1, 1, ...) with the elevators that can be called there.
 */
public class ElevatorCell implements Serializable {

    private String unitName;
    private int position;
    private String roomCode;
    /**
     * Null until setElevatorList is called, so callers must check it before iterating.
     */
    private List<Elevator> elevatorList;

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

    public String getRoomCode() {
        return roomCode;
    }

    public void setRoomCode(String roomCode) {
        this.roomCode = roomCode;
    }

    public List<Elevator> getElevatorList() {
        return elevatorList;
    }

    public void setElevatorList(List<Elevator> elevatorList) {
        this.elevatorList = elevatorList;
    }
}
