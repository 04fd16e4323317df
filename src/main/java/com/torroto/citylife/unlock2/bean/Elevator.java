package com.torroto.citylife.unlock2.bean;

import java.io.Serializable;

/**
 * Serializable pair of a callee and a name; DataManager stores each one as a row of the elevator
 * table and rebuilds them for each ElevatorCell.
 */
public class Elevator implements Serializable {

	private String callee;
	private String name;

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
}
