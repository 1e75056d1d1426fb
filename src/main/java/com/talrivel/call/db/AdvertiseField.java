/*
 * Names the t_advertise table and its columns, and builds its create and drop SQL; AdvertiseDAO
 * builds all its statements from these names.
 */
package com.talrivel.call.db;

/**
 * 广告（推送公告）表
 */
public class AdvertiseField {
	public static final String TABLE_NAME = "t_advertise";
	public static final String ID = "id";				// 公告id，由服务器给出
	public static final String TITLE = "title";			// 公告标题
	public static final String CONTENT = "content";		// 公告内容

	public static String getCreateSQL() {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append('(');
		// UNIQUE NOT NULL on id means inserting a known id fails, which is why PullAdvertiseThread
		// looks each id up before inserting.
		sql.append(ID).append(" TEXT UNIQUE NOT NULL,");
		sql.append(TITLE).append(" TEXT,");
		sql.append(CONTENT).append(" TEXT);");
		return sql.toString();
	}

	public static String getDropSQL() {
		return "DROP TABLE  IF EXISTS " + TABLE_NAME;
	}
}
