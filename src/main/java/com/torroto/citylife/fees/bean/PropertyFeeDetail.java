/*
 * Holds one line of a property fee statement, with every value kept as a String.
 */
package com.torroto.citylife.fees.bean;

/**
 * 
 * 物业费明细
 *
 */
public class PropertyFeeDetail {

	private String chargeId;
	private String name;
	/**
	 * The amount and penalty values are text; nothing here parses them as numbers or checks their
	 * range.
	 */
	private String amount;
	private String weiyueDays;// 违约天数
	private String weiyueAmount;// 违约金
	/**
	 * feeDesc is free text shown as received.
	 */
	private String feeDesc;
	private String thisDate;

	public void setChargeId(String chargeId) {
		this.chargeId = chargeId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public void setWeiyueDays(String weiyueDays) {
		this.weiyueDays = weiyueDays;
	}
	public String getWeiyueAmount() {
		return weiyueAmount;
	}
	public void setWeiyueAmount(String weiyueAmount) {
		this.weiyueAmount = weiyueAmount;
	}
	public String getFeeDesc() {
		return feeDesc;
	}
	public void setFeeDesc(String feeDesc) {
		this.feeDesc = feeDesc;
	}
	public void setThisDate(String thisDate) {
		this.thisDate = thisDate;
	}
}
