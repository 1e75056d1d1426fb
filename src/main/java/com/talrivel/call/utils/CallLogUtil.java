package com.talrivel.call.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.CallLog;

/**
 * A callback call leaves an incoming entry from the callback line in the system call log, while
 * CallWaitingActivity has already logged the call under the dialled number. CallWaitingActivity
 * hands the callback line's number over in incomingNumber; on the next change of the system call
 * log its incoming entries are deleted and the number is cleared.
 */
public class CallLogUtil {

	private static CallLogUtil instance = null;

	/** 回拨来电号码 */
	public volatile String incomingNumber;

	private Context context;

	private CallLogUtil() {
	}

	public static synchronized CallLogUtil getInstance() {
		if (instance == null) {
			instance = new CallLogUtil();
		}
		return instance;
	}

	/**
	 * Call once, from Application.onCreate.
	 */
	public void init(Context context) {
		this.context = context.getApplicationContext();
		// A null handler runs onChange on the notifying thread, off the main thread.
		this.context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						deleteIncomingLog();
					}
				});
	}

	private void deleteIncomingLog() {
		String number = incomingNumber;
		if (Tools.isEmpty(number)) {
			return;
		}
		try {
			String where = CallLog.Calls.NUMBER + "=? and " + CallLog.Calls.TYPE + "=?";
			String[] args = { number, String.valueOf(CallLog.Calls.INCOMING_TYPE) };
			int rows = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, args);
			Log.d("CallLogUtil deleted " + rows + " incoming log(s) of " + number);
			// Kept until the system has written the entry, which may come after the hand-over.
			if (rows > 0) {
				incomingNumber = null;
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		}
	}
}
