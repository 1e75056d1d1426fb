/*
 * Keeps a table of phone numbers, each tied to an address id and a name, along with a sync status.
 * insert stores each row as pending with status 0, getPendingData reads every pending row back,
 * and updateStatusByPhoneNumber changes a row's status. Deletes and updates find rows by phone
 * number, which the table keeps unique.
 */
package com.talrivel.call.db;

import android.content.Context;
import android.database.Cursor;

import com.talrivel.call.utils.Log;

import java.util.ArrayList;

public class PhoneNumberDAO extends FeixunDAO {

	public PhoneNumberDAO(Context context) {
		super(context);
	}

	public void insert(final String addrId, final String phoneNumber,final String name) {
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(PhoneNumberField.TABLE_NAME)
				.append('(');
		sql.append(PhoneNumberField.ADDR_ID).append(',');
		sql.append(PhoneNumberField.PHONE_NUMBER).append(',');
		sql.append(PhoneNumberField.NAME).append(',');
		// Status is written as the literal 0, so each new row stays pending until its status is
		// changed. Inserting a number that is already stored breaks the UNIQUE constraint on
		// phoneNumber.
		sql.append(PhoneNumberField.STATUS).append(") values(?,?,?,0)");
		Object[] value = { addrId,phoneNumber, name };
		execSQL(sql.toString(), value);
	}

	/**
	 * 通过手机号码删除
	 * @param phoneNumber
	 */
	public void deleteByPhoneNumber(final String phoneNumber){
		StringBuffer sql = new StringBuffer();
		sql.append("DELETE FROM ").append(PhoneNumberField.TABLE_NAME);
		sql.append(" where ").append(PhoneNumberField.PHONE_NUMBER);
		sql.append("=?");
		Object[] value = { phoneNumber };
		execSQL(sql.toString(), value);
	}
	
	public void updateStatusByPhoneNumber(final String phoneNumber,final int status){
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(PhoneNumberField.TABLE_NAME);
		sql.append(" set ").append(PhoneNumberField.STATUS);
		// The int status is put straight into the SQL text, while the phone number stays a bound
		// parameter.
		sql.append('=').append(status);
		sql.append(" where ").append(PhoneNumberField.PHONE_NUMBER);
		sql.append("=?");
		Object[] value = { phoneNumber };
		execSQL(sql.toString(), value);
	}
	
	/**
	 * 获取需要同步的数据（status=0）
	 * @return
	 */
	public ArrayList<PhoneNumberBean> getPendingData() {
		StringBuffer sql = new StringBuffer();
		sql.append("select * ");
		sql.append(" from ").append(PhoneNumberField.TABLE_NAME);
		sql.append(" WHERE ").append(PhoneNumberField.STATUS);
		sql.append("=0");
		Cursor cursor = null;
		// list stays null if the query throws before a cursor is read. Callers therefore get null
		// on failure but an empty list when no row is pending.
		ArrayList<PhoneNumberBean> list = null;
		try {
			cursor = rawQuery(sql.toString(), null);
			if (cursor != null) {
				list = new ArrayList<PhoneNumberBean>(cursor.getCount());
				while (cursor.moveToNext()) {
					PhoneNumberBean tmp = new PhoneNumberBean();
					// Indexes 0 to 2 follow the column order of PhoneNumberField's CREATE
					// statement: addrId, phoneNumber, name. Status, at index 3, is not read.
					tmp.id = cursor.getString(0);//AddrID
					tmp.num = cursor.getString(1);//号码
					tmp.name = cursor.getString(2);//姓名
					list.add(tmp);
				}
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
		return list;
	}

	public void deleteAll() {
		super.deleteAll(PhoneNumberField.TABLE_NAME);
	}
}
