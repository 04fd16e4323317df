/*
 * Bean for one payment within a history month. PaymentHistoryItemListView shows its pay type name,
 * money and success time; the id and voucher fields are only carried along.
 */
package com.torroto.citylife.fees.bean;

/**
 * 
 * 历史记录子项
 *
 */
public class PropertyFeeHistoryItem {

	private String p_id;// 打印参数
	private String p_voucherNo; //   打印参数
	/**
	 * Shown through string concatenation, which uses Double.toString, so 218.0 appears as "¥218.0"
	 * and not "¥218.00".
	 */
	private Double p_money; //   支付金额
	private String p_payTypeName; //   支付方式名称
	private String p_paySuccessTime; //   支付成功时间

	public String getP_id() {
		return p_id;
	}
	public void setP_id(String p_id) {
		this.p_id = p_id;
	}
	public String getP_voucherNo() {
		return p_voucherNo;
	}
	public void setP_voucherNo(String p_voucherNo) {
		this.p_voucherNo = p_voucherNo;
	}
	public Double getP_money() {
		return p_money;
	}
	public void setP_money(Double p_money) {
		this.p_money = p_money;
	}
	public String getP_payTypeName() {
		return p_payTypeName;
	}
	public void setP_payTypeName(String p_payTypeName) {
		this.p_payTypeName = p_payTypeName;
	}
	public String getP_paySuccessTime() {
		return p_paySuccessTime;
	}
	public void setP_paySuccessTime(String p_paySuccessTime) {
		this.p_paySuccessTime = p_paySuccessTime;
	}


}
