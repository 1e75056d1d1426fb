/*
 * Holds one coupon's fields as a serializable bean with getters and setters and no logic. Every
 * field but the integer id is a string, so dates, day counts and statuses are kept as text with no
 * parsing or checking.
 */
package com.talrivel.call.db;

import java.io.Serializable;

public class CouponBean implements Serializable {
	/**
	 * Fixed serialization version; changing it makes instances serialized before the change fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Boxed, so it stays null until a value is assigned.
	 */
	private Integer id;
	// 面值
	private String deno;
	// 过期时间
	private String expirTime;

	public String getOrderId() {
		return OrderId;
	}

	public void setOrderId(String orderId) {
		OrderId = orderId;
	}

	// 订单号
	private String OrderId;

	public String getExpirDays() {
		return expirDays;
	}

	public void setExpirDays(String expirDays) {
		this.expirDays = expirDays;
	}

	// 过期天数
	private String expirDays;

	// 优惠券号码
	private String gdeno;

	public String getGdeno() {
		return gdeno;
	}

	public void setGdeno(String gdeno) {
		this.gdeno = gdeno;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getDeno() {
		return deno;
	}

	public void setDeno(String deno) {
		this.deno = deno;
	}

	public String getExpirTime() {
		return expirTime;
	}

	public void setExpirTime(String expirTime) {
		this.expirTime = expirTime;
	}

	public String getEffectiveStatus() {
		return effectiveStatus;
	}

	public void setEffectiveStatus(String effectiveStatus) {
		this.effectiveStatus = effectiveStatus;
	}

	// 是否生效
	private String effectiveStatus;
	// 是否激活
	private String activateStatus;

	public String getActivateStatus() {
		return activateStatus;
	}

	public void setActivateStatus(String activateStatus) {
		this.activateStatus = activateStatus;
	}

}
