/*
 * Stand-in for com.alipay.android.app.sdk.AliPay from the payment SDK, which can't be had.
 * It takes no payment: pay() always answers with a failed (not paid) result, never a success.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	public AliPay(Activity activity, Handler handler) {
	}

	/**
	 * @return a result with resultStatus 4000 (failed), which the app reads as not paid
	 */
	public String pay(String orderInfo) {
		return "resultStatus={4000};memo={支付服务不可用};result={}";
	}
}
