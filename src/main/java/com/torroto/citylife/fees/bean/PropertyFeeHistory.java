/*
 * Holds one month of fee payment history: year and month labels, a date string and that month's
 * items.
 */
package com.torroto.citylife.fees.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 月度缴费历史记录
 *
 */
public class PropertyFeeHistory {
	private String yearName;
	private String monthName;
	private String monthDate;
	/**
	 * Starts empty and non-null, so the getter returns a list until the setter replaces it.
	 */
	private List<PropertyFeeHistoryItem> propertyFeeHistoryItemList = new ArrayList<PropertyFeeHistoryItem>();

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
	public void setMonthDate(String monthDate) {
		this.monthDate = monthDate;
	}
	/**
	 * Returns the held list itself, so adding to it changes this record.
	 */
	public List<PropertyFeeHistoryItem> getPropertyFeeHistoryItemList() {
		return propertyFeeHistoryItemList;
	}
	public void setPropertyFeeHistoryItemList(
			List<PropertyFeeHistoryItem> propertyFeeHistoryItemList) {
		this.propertyFeeHistoryItemList = propertyFeeHistoryItemList;
	}
}
