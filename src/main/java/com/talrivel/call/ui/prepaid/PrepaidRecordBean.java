/*
 * Holds a recharge password together with its prepaid time as a long, exposed through plain
 * getters and setters.
 */
package com.talrivel.call.ui.prepaid;

public class PrepaidRecordBean {
	private String password;
	private long prepaidTime;

	public PrepaidRecordBean(String pw, long pt) {
		password = pw;
		prepaidTime = pt;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public long getPrepaidTime() {
		return prepaidTime;
	}

	public void setPrepaidTime(long prepaidTime) {
		this.prepaidTime = prepaidTime;
	}
}
