/*
 * Holds a user's phone number, IMSI, pin and password as plain strings. Its getters and setters do
 * no checks, and any field not set stays null.
 */
package com.talrivel.call.db;

/**
 * 用户信息, as read from t_user by UserInfoDAO. Fields the query did not fill stay null.
 */
public class UserInfoBean {
	private String phoneNumber;
	private String IMSI;
	private String pin;
	private String password;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getIMSI() {
		return IMSI;
	}

	public void setIMSI(String IMSI) {
		this.IMSI = IMSI;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
