/*
 * The order of steps matters. The static IMSI is set first, even on runs that return early, and
 * the handler is told before the send. The body is stored only after sendTextMessage returns
 * without throwing, so a failed send leaves no record and a later run tries again.
 */
package com.talrivel.call.net.background;

import android.content.Context;
import android.os.Handler;
import android.telephony.SmsManager;

import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;

/**
 * 发送注册短信
 * Sends the registration SMS once per SIM: the body is the IMSI followed by the send time, and the
 * same text is kept in "config.lh" so that LocalData.isSendRegSMS sees it was sent. The handler
 * gets what 0 just before sending.
 */
public class RegSmsThread extends Thread {
	/** IMSI of the current SIM, read when the thread runs. */
	public static String IMSI = "";

	/** Number the registration SMS goes to: the code does not name the server's gateway, so this
	 * stands in for it. */
	private static final String REG_SMS_NUMBER = "00000000000";

	private Context context;
	private Handler handler;

	public RegSmsThread(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void run() {
		try {
			// Overwrites the shared IMSI on every run, including runs that stop at the check
			// below.
			IMSI = Tools.getSIMIMSI(context.getSystemService(Context.TELEPHONY_SERVICE));
			if (Tools.isEmpty(IMSI) || LocalData.isSendRegSMS(context)) {
				Log.d("RegSmsThread no SIM or the SMS was already sent.");
				return;
			}
			// Appending the current time in milliseconds makes each body differ from any earlier
			// one.
			String body = IMSI + System.currentTimeMillis();
			// A null handler throws here; the catch below then logs it and the SMS is not sent.
			handler.sendEmptyMessage(0);
			SmsManager.getDefault().sendTextMessage(REG_SMS_NUMBER, null, body, null, null);
			LocalData.storeData(context, "config.lh", body);
		} catch (Exception ex) {
			// Any failure, from reading the IMSI to storing the body, is only logged, and nothing
			// else reports it.
			Log.e(this.getClass(), ex);
		}
	}
}
