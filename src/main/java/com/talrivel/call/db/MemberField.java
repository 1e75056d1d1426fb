/*
 * Supplies the table name, column names, status codes and create/drop SQL for the members table,
 * plus two column lists, one without and one with the generated id.
 */
package com.talrivel.call.db;

public class MemberField {
	public static final String TABLE_NAME = "t_members";
	public static final String MEM_ID = "memId";
	public static final String CONTACT_ID = "contactId";
	public static final String PHONE_NUMBER = "phoneNumber";
	public static final String TOTAL_CALLS = "totalCalls";
	public static final String STATUS = "status";
	/**
	 * Values stored in the STATUS column: 1 marks a member, 0 a non-member.
	 */
	public static final int STATUS_MEMBER = 1;
	public static final int STATUS_NO_MEMBER =0;

	public static String getCreateSQL() {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(
				'(');
		sql.append(MEM_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		// Besides the generated id, only contactId is required; phone number, call count and
		// status may be null.
		sql.append(CONTACT_ID).append(" TEXT NOT NULL,");
		sql.append(PHONE_NUMBER).append(" TEXT,");
		sql.append(TOTAL_CALLS).append(" INTEGER,");
		sql.append(STATUS).append(" INTEGER);");
		return sql.toString();
	}

	public static String getDropSQL() {
		return "DROP TABLE " + " IF EXISTS " + TABLE_NAME;
	}

	/**
	 * Leaves out memId, the autoincrement key SQLite fills in.
	 */
	public static String[] getIndexColumns() {
		return new String[] { CONTACT_ID, PHONE_NUMBER, TOTAL_CALLS, STATUS };
	}

	public static String[] getIndexAllColumns() {
		return new String[] { MEM_ID, CONTACT_ID, PHONE_NUMBER, TOTAL_CALLS,
				STATUS };
	}

}
