/*
 * Names the columns of the user table and builds its CREATE and DROP statements. UserInfoDAO
 * builds its SQL from these same names.
 */
package com.talrivel.call.db;

public final class UserInfoField {
	public static final String MOBILE_NUMBER = "phoneNumber";
	public static final String TABLE_NAME = "t_user";
	public static final String IMSI = "IMSI";
	public static final String IMEI = "IMEI";
	public static final String FXID = "fxid";
	public static final String NINKNAME = "ninkname";
	public static final String PIN = "pin";
	public static final String PASSWORD = "password";
	public static final String SIGN = "sign";
	public static final String MEMBER_POINT = "memberPoint";
	/**
	 * Lower-case field name, used as is by UserInfoDAO.
	 */
	public static final String balance = "balance";
	public static final String STATUS = "status";
	public static final String EMAIL = "email";
	
	/**
	 * 返回建表sql
	 */
	public static String getCreateSQL() {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE  IF NOT EXISTS ").append(TABLE_NAME).append('(');
		sql.append(MOBILE_NUMBER).append(" TEXT UNIQUE NOT NULL,");
		// MOBILE_NUMBER and IMSI are both UNIQUE NOT NULL, so each stored account needs its own
		// number and its own IMSI.
		sql.append(IMSI).append(" TEXT UNIQUE NOT NULL,");
		sql.append(IMEI).append(" TEXT,");
		sql.append(FXID).append(" TEXT,");
		sql.append(NINKNAME).append(" TEXT,");
		sql.append(PIN).append(" TEXT,");
		sql.append(PASSWORD).append(" TEXT,");
		sql.append(SIGN).append(" TEXT,");
		sql.append(MEMBER_POINT).append(" INT,");
		sql.append(balance).append(" TEXT,");
		sql.append(EMAIL).append(" TEXT,");
		// Rows inserted without a status get 1 by default.
		sql.append(STATUS).append(" INT NOT NULL DEFAULT 1);");
		return sql.toString();
	}

	/**
	 * 返回删除表sql
	 */
	public static String getDropSQL() {
		return "DROP TABLE  IF EXISTS " + TABLE_NAME;
	}

	/**
	 * 返回索引字段
	 * 
	 */
	public static String[] getIndexColumns() {
		// Lists the eleven columns that UserInfoDAO's full insert writes, in the same order. EMAIL
		// is the one created column left out.
		return new String[] { MOBILE_NUMBER, IMSI,
				IMEI, FXID, NINKNAME, PIN, PASSWORD, SIGN, MEMBER_POINT,
				balance, STATUS };
	}
}
