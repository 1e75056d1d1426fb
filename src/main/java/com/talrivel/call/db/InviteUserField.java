/*
 * Supplies the table name, column names and create/drop SQL for the invited-users table, which has
 * an autoincrement id and a unique, non-null phone number.
 */
package com.talrivel.call.db;

/**
 * @description 已邀请用户表
 * 
 */ 
public class InviteUserField {

    public static final String TABLE_NAME = "t_inviteuser";

    // Basic
    public static final String ID = "id";
    public static final String PHONE_NUMBER = "phonenumber";

    public static String getCreateSQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE " + " IF NOT EXISTS ").append(TABLE_NAME).append('(');
        sql.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append(PHONE_NUMBER).append(" TEXT UNIQUE NOT NULL);");
        return sql.toString();
    }

    /**
     * IF EXISTS lets the drop run even when the table was never created.
     */
    public static String getDropSQL() {
        return "DROP TABLE " + " IF EXISTS " + TABLE_NAME;
    }
}
