/*
 * Names the announcement table and its columns and builds the SQL to create or drop it. id is INT
 * UNIQUE NOT NULL, so each announcement id can be stored only once, while title and content may be
 * NULL.
 */
package com.talrivel.call.db;

public class NewsField {
	public static final String TABLE_NAME = "t_news";
	public static final String ID = "id";				//最新公告的id，代表发布的先后顺序。
	public static final String TITLE = "title";			//公告标题
	public static final String CONTENT = "content";		//公告内容
	
	public static String getCreateSQL() {

		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE  IF NOT EXISTS ").append(NewsField.TABLE_NAME).append('(');
		
		sql.append(NewsField.ID).append(" INT UNIQUE NOT NULL,");
		sql.append(NewsField.TITLE).append(" TEXT,");
		sql.append(NewsField.CONTENT).append(" TEXT);");
		
		
		return sql.toString();
	}
	
	public static String getDropSQL() {
		return "DROP TABLE  IF EXISTS " + NewsField.TABLE_NAME;
	}
	
	/**
	 * Lists all three column names in the order the create statement declares them.
	 */
	public static String[] getIndexColumns() {
		return new String[] { NewsField.ID, NewsField.TITLE,NewsField.CONTENT };
	}
	
	
	
}
