/*
 * Stores string settings by key in t_config through the FeixunDAO base. No single write call
 * handles both a new key and an existing one. insert fails on a stored key, and updateValueByKey
 * does nothing for an unknown key, so a caller that doesn't know which case applies deletes and
 * then inserts. getValueByKey gives null both for an absent key and for a failed read, and callers
 * cannot tell these apart.
 */
package com.talrivel.call.db;

import android.content.Context;
import android.database.Cursor;

import com.talrivel.call.utils.Log;

/**
 * Key/value settings in t_config, using the column names in ConfigField.
 */
public class ConfigDAO extends FeixunDAO {

	public ConfigDAO(Context context) {
		super(context);
	}

	/**
	 * key is UNIQUE, so inserting a key that is already stored throws. Callers delete the key
	 * first, or use updateValueByKey.
	 */
	public void insert(String key, String value) {
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(ConfigField.TABLE_NAME).append('(');
		sql.append(ConfigField.KEY).append(',');
		sql.append(ConfigField.VALUE).append(") values(?,?)");
		Object[] values = { key, value };
		// Values bind in column order, key then value.
		super.execSQL(sql.toString(), values);
	}

	/**
	 * Changes the value of a stored key. An unknown key changes nothing and adds no row.
	 */
	public void updateValueByKey(String key, String value) {
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(ConfigField.TABLE_NAME);
		sql.append(" SET ").append(ConfigField.VALUE);
		sql.append("=? WHERE ").append(ConfigField.KEY);
		sql.append("=?");
		// Order follows the placeholders: value for SET first, then key for WHERE.
		Object[] values = { value, key };
		super.execSQL(sql.toString(), values);
	}

	/**
	 * Deleting a key that is not stored changes nothing and is not an error.
	 */
	public void deleteValueByKey(String key) {
		StringBuffer sql = new StringBuffer();
		sql.append("DELETE FROM ").append(ConfigField.TABLE_NAME);
		sql.append(" WHERE ").append(ConfigField.KEY);
		sql.append("=?");
		Object[] values = { key };
		super.execSQL(sql.toString(), values);
	}

	/**
	 * Returns null when the key is absent or the query fails.
	 */
	public String getValueByKey(String key) {
		Cursor cursor = null;
		String value = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ").append(ConfigField.VALUE);
			sql.append(" FROM ").append(ConfigField.TABLE_NAME);
			sql.append(" WHERE ").append(ConfigField.KEY);
			sql.append("=?");
			String[] values = { key };
			cursor = super.rawQuery(sql.toString(), values);
			if (cursor != null) {
				// Only the first matching row is read, and its single selected column is the
				// value.
				if (cursor.moveToNext())
					value = cursor.getString(0);
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {

			// Closed in finally, so the cursor is released even when reading throws; an error
			// while closing is ignored.
			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		return value;
	}
}
