/*
 * Names the t_addrbook table and its two columns, and builds SQL that creates the table if it is
 * absent and drops it.
 */
package com.talrivel.call.db;

/**
 * 本地电话簿：one row per local contact. Its numbers are in PhoneNumberField's table under the
 * same addrId.
 */
public class AddrBookField {
	public static final String TABLE_NAME = "t_addrbook";
	public static final String ADDR_ID = "addrId";		// 联系人id
	public static final String NAME = "name";			// 联系人名称

	public static String getCreateSQL() {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append('(');
		// UNIQUE NOT NULL, so an insert with a null addrId, or with one already stored, fails.
		sql.append(ADDR_ID).append(" TEXT UNIQUE NOT NULL,");
		sql.append(NAME).append(" TEXT);");
		return sql.toString();
	}

	public static String getDropSQL() {
		return "DROP TABLE  IF EXISTS " + TABLE_NAME;
	}
}
