package com.talrivel.call.base;

public class AccountInfo {
	
	/*用户SIM卡的IMSI*/
	public static String IMSI = "";
	/*用户手机的IMEI串号*/
	public static String IMEI = "";
	/*用户手机号*/
	public static String MOBILE = "";
	/*用户支付密码*/
	public static String PIN = "";
	/*用户登录密码*/
	public static String PASSWORD = "";
	/*注册成功分配的SID*/
	public static String SKEY = "";
	/*联网方式（cn3g or cmwap）*/
	public static String TYPEMOBILE = "";
    /*长连接HASH值*/
	public static String HAMC;
	
	/**
	 * Process-wide mutable state. HAMC and SESSION start null, unlike the other fields.
	 */
	public static String SESSION;
}
