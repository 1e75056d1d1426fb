/*
 * Names the t_commoncontacts table and its columns, and builds its create and drop SQL.
 */
package com.talrivel.call.db;

/**
 * 对话窗口联系人：the contacts offered in the dialog window, one row per number.
 */
public class CommonContactsField {
	public static final String TABLE_NAME = "t_commoncontacts";
	public static final String ID = "id";
	public static final String CONTACT_ID = "contactId";		// 联系人id
	public static final String NAME = "name";					// 联系人名称
	public static final String PHONE_NUMBER = "phoneNumber";	// 电话号码

	/**
	 * contactId has no UNIQUE constraint, so one contact can have several rows, one per number.
	 * Only phoneNumber is required, and id is assigned automatically.
	 */
	public static String getCreateTableSql() {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append('(');
		sql.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sql.append(CONTACT_ID).append(" TEXT,");
		sql.append(NAME).append(" TEXT,");
		sql.append(PHONE_NUMBER).append(" TEXT NOT NULL);");
		return sql.toString();
	}

	public static String getDropSQL() {
		return "DROP TABLE  IF EXISTS " + TABLE_NAME;
	}
}
