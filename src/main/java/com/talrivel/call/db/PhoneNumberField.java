/*
 * Holds the table name and column names, and builds the SQL that creates and drops the phone
 * number table that PhoneNumberDAO reads and writes.
 */
package com.talrivel.call.db;

public class PhoneNumberField {
	public static final String TABLE_NAME = "t_tempphonenumber";
	/**
	 * 返回建表sql
	 */
	public static String getCreateSQL(){
		StringBuffer sql=new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append('(');
		sql.append(ADDR_ID).append(" TEXT NOT NULL,");
		// UNIQUE makes phoneNumber the key that PhoneNumberDAO deletes and updates by.
		sql.append(PHONE_NUMBER).append(" TEXT UNIQUE NOT NULL,");
		sql.append(NAME).append(" TEXT NOT NULL,");
		sql.append(STATUS).append(" INTEGER);");
		return sql.toString();
	}

	/**
	 * 返回删除表sql
	 */
	public static String getDropSQL(){
		return "DROP TABLE  IF EXISTS "+ TABLE_NAME;
	}
	
	/**
	 * 返回索引字段
	 * 
	 */
	public static String[] getIndexColumns(){
		return new String[]{ADDR_ID,PHONE_NUMBER,STATUS};
	}
	
	/**
	 * 返回索引字段
	 * 
	 */
	public static String[] getIndexAllColumns(){
		return new String[]{PHONE_NUMBER,STATUS};
	}
	
	public static final String ADDR_ID = "addrId";
	public static final String PHONE_NUMBER = "phoneNumber";
	public static final String NAME = "name";
	public static final String STATUS = "status";
	
	/**
	 * Differs from the 0 that PhoneNumberDAO inserts and selects as pending, so rows set to this
	 * value drop out of getPendingData.
	 */
	public static final int STATUS_SYNC=1;
}
