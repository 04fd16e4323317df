/*
 * Bean for one fee line within a month. PropertyFeeItemListView shows t_fiName and fiMoney, the
 * latter through concatenation, so 218.0 appears as "¥218.0".
 */
package com.torroto.citylife.fees.bean;

/**
 * 
 * 物业费子项
 *
 */
public class PropertyFeeItem {

	private int t_fiId;
	private String t_fiName;//   物业费
	private double fiMoney;//   218.00
 
	public int getT_fiId() {
		return t_fiId;
	}
	public void setT_fiId(int t_fiId) {
		this.t_fiId = t_fiId;
	}
	public String getT_fiName() {
		return t_fiName;
	}
	public void setT_fiName(String t_fiName) {
		this.t_fiName = t_fiName;
	}
	public double getFiMoney() {
		return fiMoney;
	}
	public void setFiMoney(double fiMoney) {
		this.fiMoney = fiMoney;
	}

	
}
