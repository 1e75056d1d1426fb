/*
 * Names the phone-area table and its two columns and builds the SQL to create it, index it and
 * drop it. Both columns are NOT NULL. The index on phonenumber serves lookups and deletes by
 * number but does not make numbers unique.
 */
package com.talrivel.call.db;

public class PhoneAreaField {
	public static final String TABLE_NAME = "t_phonearea";
	public static final String PHONENUMBER = "phonenumber";
	public static final String AREA = "area";

	public static String getCreateSQL() {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE  IF NOT EXISTS ").append(
				PhoneAreaField.TABLE_NAME).append('(');
		sql.append(PhoneAreaField.PHONENUMBER).append(" TEXT NOT NULL,");
		sql.append(PhoneAreaField.AREA).append(" TEXT NOT NULL);");
		return sql.toString();
	}
	
	public static String getCreateSQLIndex() {
		
		StringBuffer sql = new StringBuffer();
		// IF NOT EXISTS lets this statement run again after the index exists without failing.
		sql.append("CREATE INDEX  IF NOT EXISTS ").append("indexphone");
		sql.append(" on ").append(PhoneAreaField.TABLE_NAME).append("(phonenumber);");
		return sql.toString();
	}

	public static String getDropSQL() {
		return "DROP TABLE  IF EXISTS " + PhoneAreaField.TABLE_NAME;
	}

	public static String[] getIndexColumns() {
		return new String[] { PhoneAreaField.PHONENUMBER, PhoneAreaField.AREA };
	}

}
