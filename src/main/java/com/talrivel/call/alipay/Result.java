/*
 * Pulls the resultStatus code out of a payment result string as the text between the first
 * "resultStatus={" and the next '}' after it.
 */
package com.talrivel.call.alipay;

/**
 * 支付结果解析
 * The payment result reads like resultStatus={9000};memo={...};result={...}; status 9000 means
 * paid, any other status means not paid.
 */
public class Result {
	private String resultStatus;

	public Result(String strResult) {
		resultStatus = getValue(strResult, "resultStatus={");
	}

	/**
	 * @return the resultStatus code, or "" when the result has none
	 */
	public String getResult() {
		return resultStatus;
	}

	/**
	 * Returns "" when the key or the closing brace is missing; for example
	 * "resultStatus={9000};memo={}" gives "9000". A null str throws NullPointerException.
	 */
	private static String getValue(String str, String key) {
		int start = str.indexOf(key);
		if (start == -1) {
			return "";
		}
		start += key.length();
		int end = str.indexOf('}', start);
		return end == -1 ? "" : str.substring(start, end);
	}
}
