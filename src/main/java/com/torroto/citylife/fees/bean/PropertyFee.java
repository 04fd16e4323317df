/*
 * Holds one month of fees: mostly text fields, a list of item beans and a selection flag.
 * PropertyFeeListView renders one row per instance, with yearName and monthName as headers, the
 * items in a nested list, moneySum after a total label and isChecked as the checkbox image.
 */
package com.torroto.citylife.fees.bean;

import java.util.List;

/**
 * 
 * 月度物业费
 *
 */
public class PropertyFee {
	private String yearName;
	/**
	 * Also feeds the total label, where every "份" is stripped, so it must not be null when the row
	 * is bound.
	 */
	private String monthName;
	private String monthDate;
	private String searchOrderNo;
	private String detailIDs;
	private String singleDetailIDs;
	/**
	 * Shown exactly as given after the "¥" label; nothing in the views derives it from the item
	 * list.
	 */
	private String moneySum;
	private List<PropertyFeeItem> propertyFeeItemList;
    /**
     * Only read when a row is bound, so after changing it the list must be notified again before
     * the checkbox image changes.
     */
    private boolean isChecked;
	public String getYearName() {
		return yearName;
	}
	public void setYearName(String yearName) {
		this.yearName = yearName;
	}
	public String getMonthName() {
		return monthName;
	}
	public void setMonthName(String monthName) {
		this.monthName = monthName;
	}
	public String getMonthDate() {
		return monthDate;
	}
	public void setMonthDate(String monthDate) {
		this.monthDate = monthDate;
	}
	public String getSearchOrderNo() {
		return searchOrderNo;
	}
	public void setSearchOrderNo(String searchOrderNo) {
		this.searchOrderNo = searchOrderNo;
	}
	public String getDetailIDs() {
		return detailIDs;
	}
	public void setDetailIDs(String detailIDs) {
		this.detailIDs = detailIDs;
	}
	public String getSingleDetailIDs() {
		return singleDetailIDs;
	}
	public void setSingleDetailIDs(String singleDetailIDs) {
		this.singleDetailIDs = singleDetailIDs;
	}
	public String getMoneySum() {
		return moneySum;
	}
	public void setMoneySum(String moneySum) {
		this.moneySum = moneySum;
	}
	public List<PropertyFeeItem> getPropertyFeeItemList() {
		return propertyFeeItemList;
	}
	public void setPropertyFeeItemList(
			List<PropertyFeeItem> propertyFeeItemList) {
		this.propertyFeeItemList = propertyFeeItemList;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
	
	
}
