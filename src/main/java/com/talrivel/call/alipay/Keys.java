/*
 * Holds partner, seller and key strings in public static fields that any code can reassign while
 * the app runs.
 */
package com.talrivel.call.alipay;

public final class Keys {

	//合作者身份ID
	public static String DEFAULT_PARTNER = "";

	//卖家支付宝账号
	public static String DEFAULT_SELLER = "";

	//商户私钥
	public static String PRIVATE = "";

	public static String PUBLIC = "";

}
