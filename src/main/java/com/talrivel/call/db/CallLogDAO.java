/*
 * Adds rows to the app's own call log, t_calllog, and clears it, through the FeixunDAO base with
 * bound parameters.
 */
package com.talrivel.call.db;

import android.content.Context;

/**
 * Access to t_calllog, using the column names in CallLogField.
 */
public class CallLogDAO extends FeixunDAO {

	public CallLogDAO(Context context) {
		super(context);
	}

	/**
	 * @param name 联系人名称，可为null
	 * @param phoneNumber 被叫号码
	 * @param date 呼叫时刻（毫秒）
	 * @param duration 通话时长（毫秒）
	 */
	public void insert(String name, String phoneNumber, String date, String duration) {
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(CallLogField.TABLE_NAME).append('(');
		sql.append(CallLogField.NAME).append(',');
		sql.append(CallLogField.PHONE_NUMBER).append(',');
		sql.append(CallLogField.DATE).append(',');
		sql.append(CallLogField.DURATION).append(") values(?,?,?,?)");
		// Values bind in the order of the column list above. The id column is left out so that
		// AUTOINCREMENT assigns it, and a null name binds as SQL NULL.
		Object[] values = { name, phoneNumber, date, duration };
		super.execSQL(sql.toString(), values);
	}

	public void deleteAll() {
		super.deleteAll(CallLogField.TABLE_NAME);
	}
}
