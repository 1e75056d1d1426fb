/*
 * Supplies the table name, column names and SQL text for a key/value settings table, for callers
 * that create, drop or list its columns.
 */
package com.talrivel.call.db;

/** 配置表 */
public class ConfigField {
    public static final String TABLE_NAME = "t_config";

    // Basic
    public static final String KEY = "key";
    public static final String VALUE = "value";

    public static String getCreateSQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE " + " IF NOT EXISTS ").append(TABLE_NAME).append('(');
        // UNIQUE on the key means inserting an existing key fails instead of adding a second row.
        sql.append(KEY).append(" TEXT UNIQUE NOT NULL,");
        sql.append(VALUE).append(" TEXT );");
        return sql.toString();
    }

    public static String getDropSQL() {
        return "DROP TABLE " + " IF EXISTS " + TABLE_NAME;
    }

    public static String[] getIndexColumns() {
        return new String[] { KEY, VALUE };
    }

}
