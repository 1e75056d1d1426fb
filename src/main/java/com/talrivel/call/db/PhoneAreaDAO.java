/*
 * Maps phone numbers to an area string in the table named by PhoneAreaField, through single
 * inserts, a batch insert, deletes and a lookup. The table puts no uniqueness on the number, so
 * one number can be stored more than once. The lookup returns the first match, and
 * deleteByPhoneNumber removes every match. Errors in the delete and in the lookup are logged
 * rather than thrown.
 */
package com.talrivel.call.db;

import android.content.Context;
import android.database.Cursor;

import com.talrivel.call.utils.Log;

import java.util.ArrayList;

public class PhoneAreaDAO extends FeixunDAO {
	
	public PhoneAreaDAO(Context context) {
		super(context);
	}
	/**
	 * 增加一条号码归属地
	 * @param phoneNumber
	 * @param area
	 */
	public void insert(String phoneNumber,String area) {
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(PhoneAreaField.TABLE_NAME).append('(');
		sql.append(PhoneAreaField.PHONENUMBER).append(',');		
		sql.append(PhoneAreaField.AREA).append(") values(?,?)");
		Object[] values = {phoneNumber,area};
		
		super.execSQL(sql.toString(), values);
	}
	
	
	public void insertList(ArrayList<String> alist){
		
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(PhoneAreaField.TABLE_NAME).append('(');
		sql.append(PhoneAreaField.PHONENUMBER).append(',');		
		sql.append(PhoneAreaField.AREA).append(") values(?,?)");
		
		// The two-placeholder statement and the whole list go to the inherited execSQLList, which
		// decides how the strings fill the placeholders.
		super.execSQLList(sql.toString(), alist);
		 
		
	}
	 
	/**
	 * 删除表t_phonearea中所有的数据
	 */
	public void deleteAll() {
		super.deleteAll(PhoneAreaField.TABLE_NAME);
	}
	/**
	 * 根据phonenumber删除指定行
	 * 
	 */
	public void deleteByPhoneNumber(String phoneNumber) {
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("delete from ").append(PhoneAreaField.TABLE_NAME);
			sql.append(" where ").append(PhoneAreaField.PHONENUMBER);
			sql.append("=?");
			Object[] values = { phoneNumber };
			super.execSQL(sql.toString(), values);
		} catch (Exception e) {
			Log.e(getClass(), e);
		}
	}
	
	public String getAreaByPhone(String phoneNumber){
		  Cursor cursor = null;
		String area = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ").append(PhoneAreaField.TABLE_NAME);
			sql.append(" where ").append(PhoneAreaField.PHONENUMBER);
			sql.append("=?");
			String[] valueArr = { phoneNumber};
			cursor = super.rawQuery(sql.toString(), valueArr);
			if (cursor != null) {
				// The area column is found by name through getColumnIndex, so this read does not
				// depend on column order. A number with no row, or a failed query, returns null.
				if (cursor.moveToNext()) 
					area = cursor.getString(cursor.getColumnIndex(PhoneAreaField.AREA));
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			
			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		return area;
	}
	
	
	

}
