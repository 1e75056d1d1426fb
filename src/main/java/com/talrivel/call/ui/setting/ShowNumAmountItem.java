/*
 * Serializable data holder for one purchasable amount package: its id, description, face value,
 * price, number of days and a content text. It has plain getters and setters, except that
 * getContent never returns null.
 */
package com.talrivel.call.ui.setting;

import java.io.Serializable;

/**
 * 金额包
 */
public final class ShowNumAmountItem implements Serializable {

	/**
	 * Fixed version number for Java serialization of this class.
	 */
	private static final long serialVersionUID = 1L;

	private int amountId;// 金额包ID
	private String amountCon;// 金额包描述
	private int amountSigle;// 面值
	private int money;// 支付价格
	private int days;
	private String content;

	public ShowNumAmountItem() {
		super();
	}

	public ShowNumAmountItem(int amountId, String amountCon, int amountSigle,
			int money, int days, String c) {
		super();
		this.amountId = amountId;
		this.amountCon = amountCon;
		this.amountSigle = amountSigle;
		this.money = money;
		this.days = days;
		this.content = c;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public int getAmountId() {
		return amountId;
	}

	public void setAmountId(int amountId) {
		this.amountId = amountId;
	}

	public String getAmountCon() {
		return amountCon;
	}

	public void setAmountCon(String amountCon) {
		this.amountCon = amountCon;
	}

	public int getAmountSigle() {
		return amountSigle;
	}

	public void setAmountSigle(int amountSigle) {
		this.amountSigle = amountSigle;
	}

	public String getContent() {
		// A null content is returned as an empty string, so callers can use the result without a
		// null check.
		return content == null ? "" : content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
