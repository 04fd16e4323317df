/*
 * Plain serializable bean for one property, holding its ids, its display name and a flag.
 * HouseListView shows fcName on each row and hands the whole House to the search-click listener.
 */
package com.torroto.citylife.fees.bean;

import java.io.Serializable;

/**
 * 
 * 房产
 *
 */
public class House implements Serializable{
	
	private int	lpid;
    private int	cellid;
    private String	fcName;
    private int isXsd;//是否显示

	public int getLpid() {
		return lpid;
	}
	public void setLpid(int lpid) {
		this.lpid = lpid;
	}
	public int getCellid() {
		return cellid;
	}
	public void setCellid(int cellid) {
		this.cellid = cellid;
	}
	public String getFcName() {
		return fcName;
	}
	public void setFcName(String fcName) {
		this.fcName = fcName;
	}
	public int getIsXsd() {
		return isXsd;
	}
	public void setIsXsd(int isXsd) {
		this.isXsd = isXsd;
	}



}
