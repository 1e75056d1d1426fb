/*
 * Names the t_calllog table and its columns, and builds its create and drop SQL; CallLogDAO writes
 * through these names.
 */
package com.talrivel.call.db;

/**
 * The app's own call log: one row per call placed through the callback service.
 */
public class CallLogField {
	public static final String TABLE_NAME = "t_calllog";
	public static final String ID = "id";
	public static final String NAME = "name";					// 联系人名称
	public static final String PHONE_NUMBER = "phoneNumber";	// 被叫号码
	public static final String DATE = "date";					// 呼叫时刻（毫秒）
	public static final String DURATION = "duration";			// 通话时长（毫秒）

	public static String getCreateSQL() {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append('(');
		// AUTOINCREMENT makes ids only grow; SQLite does not reuse them after rows are deleted.
		sql.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sql.append(NAME).append(" TEXT,");
		// NOT NULL, so an insert with a null number fails; the name column may be null.
		sql.append(PHONE_NUMBER).append(" TEXT NOT NULL,");
		// INTEGER affinity stores the decimal strings CallLogDAO.insert gets as numbers.
		sql.append(DATE).append(" INTEGER,");
		sql.append(DURATION).append(" INTEGER);");
		return sql.toString();
	}

	/**
	 * IF EXISTS makes dropping a missing table a no-op rather than an error.
	 */
	public static String getDropSQL() {
		return "DROP TABLE  IF EXISTS " + TABLE_NAME;
	}
}
