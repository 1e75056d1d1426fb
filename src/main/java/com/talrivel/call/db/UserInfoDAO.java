/*
 * Reads and writes the local user account table. The full insert binds eleven columns, leaving out
 * email. The four-argument insert fills the remaining columns with empty strings, balance 0 and
 * status 1. Both read methods look only at the first row. No update has a WHERE clause, so each
 * one rewrites its column in every row. updatePhonePwd also refreshes the password held in
 * AccountInfo.
 */
package com.talrivel.call.db;

import android.content.Context;
import android.database.Cursor;

import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.utils.Log;

public class UserInfoDAO extends FeixunDAO {

	public UserInfoDAO(Context context) {
		super(context);
	}

	public void insert(final String phoneNumber, final String imsi,
			final String imei, final String fxid, final String ninkname,
			final String pin, final String password, final String sign,
			final String memberPoint, final int balance, final int status) {
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(UserInfoField.TABLE_NAME)
				.append('(');
		sql.append(UserInfoField.MOBILE_NUMBER).append(',');
		sql.append(UserInfoField.IMSI).append(',');
		sql.append(UserInfoField.IMEI).append(',');
		sql.append(UserInfoField.FXID).append(',');
		sql.append(UserInfoField.NINKNAME).append(',');
		sql.append(UserInfoField.PIN).append(',');
		sql.append(UserInfoField.PASSWORD).append(',');
		sql.append(UserInfoField.SIGN).append(',');
		sql.append(UserInfoField.MEMBER_POINT).append(',');
		sql.append(UserInfoField.balance).append(',');
		// The eleven placeholders match the eleven columns above and the eleven values below, in
		// the same order. balance is an int written into a column declared TEXT, so SQLite stores
		// it as text.
		sql.append(UserInfoField.STATUS).append(") values(?,?,?,?,?,?,?,?,?,?,?)");
		Object[] value = { phoneNumber, imsi, imei, fxid, ninkname, pin,
				password, sign, memberPoint, balance, status };
		sqlite.execSQL(sql.toString(), value);
	}

	/**
	 * @param phoneNumber 手机号码
	 * @param pin 账号
	 * @param imsi 
	 * @param password 密码 
	 */
	public void insert(final String phoneNumber,final String pin,final String imsi, final String password) {
		String empty = "";
		// The argument order changes here to fit the full insert: imsi moves to second place and
		// pin to sixth. Phone number and IMSI are both UNIQUE NOT NULL, so a null or repeated
		// value for either makes the insert fail.
		insert(phoneNumber,imsi,empty,empty, empty, pin,password,empty,empty,0,1);
	}

	/**
	 * 获取用户的手机号、IMSI、账号和密码
	 * @return
	 */
	public UserInfoBean getUserShortInfo() {
		UserInfoBean bean = new UserInfoBean();
		StringBuffer sql = new StringBuffer();
		sql.append("select ").append(UserInfoField.MOBILE_NUMBER);
		sql.append(',').append(UserInfoField.IMSI);
		sql.append(',').append(UserInfoField.PIN);
		sql.append(',').append(UserInfoField.PASSWORD);
		sql.append(" from ").append(UserInfoField.TABLE_NAME);
		Cursor cursor = null;
		try {
			cursor = rawQuery(sql.toString(), null);
			// Only the first row is read. With no row, or after an error, the returned bean is
			// still non-null but its fields stay unset.
			if (cursor != null && cursor.moveToNext()) {
				bean.setPhoneNumber(cursor.getString(0));// 手机号
				bean.setIMSI(cursor.getString(1));// IMSI
				bean.setPin(cursor.getString(2));// 登陆账号
				bean.setPassword(cursor.getString(3));// 密码
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return bean;
	}

	/**
	 * 获取所有
	 * @return
	 */
	public UserInfoBean getUserAllInfo() {
		UserInfoBean bean = new UserInfoBean();
		String sql = "select * from "+UserInfoField.TABLE_NAME;
		Cursor cursor = null;
		try {
			cursor = rawQuery(sql, null);
			if (cursor != null && cursor.moveToNext()) {
				Log.e("---------->"+cursor.getString(0));
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return bean;
	}
	
	public void updatePhoneNumber(final String num) {
		StringBuffer sql = new StringBuffer();
		// With no WHERE clause, every row in t_user gets the new number.
		sql.append("UPDATE ").append(UserInfoField.TABLE_NAME).append(" SET ");
		sql.append(UserInfoField.MOBILE_NUMBER).append("=?");
		Object[] value = { num };
		sqlite.execSQL(sql.toString(), value);
	}

	public void updatePhonePwd(final String num) {
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(UserInfoField.TABLE_NAME).append(" SET ");
		sql.append(UserInfoField.PASSWORD).append("=?");
		Object[] value = { num };
		sqlite.execSQL(sql.toString(), value);
		// Keeps the in-memory AccountInfo.PASSWORD equal to the value just stored. This line is
		// reached only if execSQL did not throw.
		AccountInfo.PASSWORD = num;
	}

	public void updatePin(final String num) {
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(UserInfoField.TABLE_NAME).append(" SET ");
		sql.append(UserInfoField.PIN).append("=?");
		Object[] value = { num };
		sqlite.execSQL(sql.toString(), value);
	}
	
	public void deleteAll() {
		super.deleteAll(UserInfoField.TABLE_NAME);
	}
}
