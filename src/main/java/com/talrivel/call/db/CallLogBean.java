/*
 * A plain holder for one row of the call-log list; it stores what it is given and computes
 * nothing.
 */
package com.talrivel.call.db;

import android.graphics.Bitmap;

/**
 * One entry of the call-log list, filled from the system call log.
 */
public class CallLogBean {
	private int id;					// CallLog.Calls._ID
	private String telName;			// 名称
	private String telPhoneNumber;	// 电话号码
	private int type;				// 通话类型
	private String telDate;			// 日期
	private String telTime;			// 时间 HH:mm:ss
	private long simpleTime;		// 通话时刻（毫秒）
	private long spendTime;			// 通话时长（秒）
	/**
	 * Boxed, so null can mean the count was never set, while the int and long fields default to 0.
	 */
	private Integer callTotal;		// 同一号码的通话次数
	/**
	 * The bitmap is held by reference for as long as the bean lives, so a list of beans keeps all
	 * of its images in memory.
	 */
	private Bitmap img;				// 联系人头像

	/**
	 * Holds the system call-log row id, so an entry can be matched back to its row in the system
	 * call log.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTelName() {
		return telName;
	}

	public void setTelName(String telName) {
		this.telName = telName;
	}

	public String getTelPhoneNumber() {
		return telPhoneNumber;
	}

	public void setTelPhoneNumber(String telPhoneNumber) {
		this.telPhoneNumber = telPhoneNumber;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTelDate() {
		return telDate;
	}

	public void setTelDate(String telDate) {
		this.telDate = telDate;
	}

	public void setTelTime(String telTime) {
		this.telTime = telTime;
	}

	public void setSimpleTime(long simpleTime) {
		this.simpleTime = simpleTime;
	}

	public void setSpendTime(long spendTime) {
		this.spendTime = spendTime;
	}

	/**
	 * Null until setCallTotal is called.
	 */
	public Integer getCallTotal() {
		return callTotal;
	}

	public void setCallTotal(Integer callTotal) {
		this.callTotal = callTotal;
	}

	public void setImg(Bitmap img) {
		this.img = img;
	}
}
