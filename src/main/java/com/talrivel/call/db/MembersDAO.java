/*
 * Keeps the t_members table, where each row ties a phone number to a contact id and holds a status
 * and a call counter. It builds on the execSQL, rawQuery and deleteAll helpers inherited from
 * FeixunDAO. Writes go straight through execSQL with bound values. Reads build a SELECT, walk the
 * returned Cursor and close it in a finally block. Read methods do not throw: an exception is
 * logged and the method returns the default it started with (0, false, an empty list, or null in
 * one case). The member-filtered reads compare status against MemberField.STATUS_MEMBER, so rows
 * stored with another status stay invisible to them until updateStatusByPhoneNumber changes it.
 */
package com.talrivel.call.db;

import android.content.Context;
import android.database.Cursor;

import com.talrivel.call.utils.Log;

import java.util.ArrayList;

public class MembersDAO  extends FeixunDAO {
	public MembersDAO(Context context) {
		super(context);
	}
	
	
	/**
	 * Adds one row per call. totalCalls is fixed at 0 in the SQL text, so only contactId,
	 * phoneNumber and status come from the caller, bound in that order. Nothing here checks for an
	 * existing row with the same number, so repeated calls add duplicate rows, and each duplicate
	 * counts in getTotalByNumber.
	 */
	public void insert(String contactId,String phoneNumber,int status) {
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append("t_members").append('(');
		sql.append("contactId").append(',');
		sql.append("phoneNumber").append(',');
		sql.append("totalCalls").append(',');
		sql.append("status").append(") values(?,?,0,?)");
		Object[] values = { contactId,phoneNumber,status };
		super.execSQL(sql.toString(), values);
	}
	
	/**
	 * 获取会员表中的记录总数
	 * @return
	 */
	public int getAddrBookTotal(){
		Cursor cursor = null;
		// total stays 0 if the query fails or the cursor is null, so a 0 result does not tell an
		// empty table apart from an error.
		int total = 0;
		 
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select COUNT(*) ");
			sql.append(" from ").append("t_members");
			cursor = super.rawQuery(sql.toString(), null);
			if (cursor != null) {
				// COUNT(*) yields exactly one row, so a single moveToNext reads the whole result.
				if (cursor.moveToNext()) 
					total = cursor.getInt(0);
			}
			
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally { 
			// Closing in finally releases the cursor whether or not the query threw. An error from
			// close itself is ignored so it cannot replace the value being returned.
			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		return total;
	}
	
	

	/**
	 * Counts rows whose phoneNumber matches exactly, with the number bound rather than
	 * concatenated. Returns 0 both when no row matches and when the query fails.
	 */
	public int getTotalByNumber(String phoneNumber){
		Cursor cursor = null;
		int total = 0;
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select COUNT(*) ");
			sql.append(" from ").append("t_members");
			sql.append(" WHERE ").append("phoneNumber");
			sql.append("=?");
			String[] values = { phoneNumber };
			
			cursor = super.rawQuery(sql.toString(), values);
			if (cursor != null) {
				if (cursor.moveToNext()) 
					total = cursor.getInt(0);
			}
			
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			
			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		return total;
		
	}
	
	/**
	 * Narrows the same count to rows matching both phoneNumber and contactId, bound phone first.
	 * Example: with rows (c1, 555) and (c2, 555), asking for 555 and c1 gives 1, while
	 * getTotalByNumber("555") gives 2.
	 */
	public int getTotalByNumberAndId(String phoneNumber,String contactId){
		Cursor cursor = null;
		int total = 0;
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select COUNT(*) ");
			sql.append(" from ").append("t_members");
			sql.append(" WHERE ").append("phoneNumber");
			sql.append("=? and ");
			sql.append("contactId").append("=?");
			String[] values = { phoneNumber, contactId };
			
			cursor = super.rawQuery(sql.toString(), values);
			if (cursor != null) {
				if (cursor.moveToNext()) 
					total = cursor.getInt(0);
			}
			
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			
			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		return total;
		
	}
	
	
	
	
	/**
	 * Sets status on every row carrying this number, not just one; a number with no row changes
	 * nothing. The values array lists status before phoneNumber to match the placeholder order.
	 */
	public void updateStatusByPhoneNumber(String phoneNumber,int status){
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append("t_members");
		sql.append(" set ").append("status");
		sql.append("=? where ").append("phoneNumber");
		sql.append("=?");
		
		Object[] values = {status,phoneNumber };
		super.execSQL(sql.toString(),values);		
	}
	
	/**
	 * Increments totalCalls inside the UPDATE itself, so no count is read back into Java first.
	 * Every row with the number is bumped, for example from 3 to 4, and a number with no row is
	 * skipped without notice.
	 */
	public void updateTotalCallsByPhoneNumber(String phoneNumber){
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append("t_members");
		sql.append(" set ").append("totalCalls");
		sql.append('=').append("totalCalls");
		sql.append("+1 where ").append("phoneNumber");
		sql.append("=?"); 
		Object[] values = { phoneNumber };
		super.execSQL(sql.toString(),values);		
		
	}
	
	/**
	 * 获取所有会员的联系人电话本
	 * @return
	 */
	public ArrayList<String> getMemberPhoneNumber(){
		ArrayList<String> datas = new ArrayList<String>();
		Cursor cursor = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ").append("phoneNumber");
			sql.append(" FROM ").append("t_members");
			sql.append(" WHERE ").append("status");
			// The status constant is written into the SQL text instead of being bound, which is
			// why rawQuery gets no arguments here.
			sql.append('=').append(MemberField.STATUS_MEMBER);
			cursor = super.rawQuery(sql.toString(),null);
			if(cursor != null){
				// Adds one entry per row, so a number stored on two member rows appears twice.
				while(cursor.moveToNext())
					datas.add(cursor.getString(0));
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			
			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		return datas;
	}
	
	/**
	 * 在日志中打印会员表中所有的电话号码与状态
	 */
	public void logMemberPhoneNumbers(){
		Cursor cursor = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ").append("phoneNumber");
			sql.append(",status").append(" FROM ").append("t_members");
			cursor = super.rawQuery(sql.toString(),null);
			if(cursor != null){
				while(cursor.moveToNext()){ 
					// Each row logs two lines: the phone number, then the status.
					Log.d("---------------->"+cursor.getString(0));
					Log.d("---------------->"+cursor.getString(1));
				}
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			
			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		
	}
	
	
	
	/**
	 * 通过联系人id获取联系人的电话
	 * @param contactId
	 * @return
	 */
	public ArrayList<String> getMemberPhoneNumber(String contactId){
		ArrayList<String> datas = new ArrayList<String>();
		Cursor cursor = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ").append("phoneNumber");
			sql.append(" FROM ").append("t_members");
			sql.append(" WHERE ").append("status");
			sql.append('=').append(MemberField.STATUS_MEMBER);
			sql.append(" and ").append("contactId");
			sql.append("=?");
			String[] values = { contactId };
			// Combines the member status filter with a bound contactId, so the list holds only
			// that contact's member numbers. An unknown contact yields an empty list.
			cursor = super.rawQuery(sql.toString(),values);
			if(cursor != null){
				while(cursor.moveToNext()){
					datas.add(cursor.getString(0));
					Log.d("PHONE_NUMBER -------------->"+cursor.getString(0));
				}
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			
			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		return datas;
		
	}
	
	public ArrayList<String> getMemberContactId(){
		// Starts as null rather than as an empty list. If rawQuery throws or returns null, the
		// caller receives null, unlike the other list reads here, and must check for it.
		ArrayList<String> datas = null;
		Cursor cursor = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ").append("contactId");
			sql.append(" FROM ").append("t_members");
			sql.append(" WHERE ").append("status");
			sql.append('=').append(MemberField.STATUS_MEMBER);
			cursor = super.rawQuery(sql.toString(),null);
			if(cursor != null){
				datas = new ArrayList<String>();
				while(cursor.moveToNext()){
					datas.add(cursor.getString(0));
					Log.d("CONTACT_ID-------------->"+cursor.getString(0));
				}
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			
			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		return datas;
		
	}
	public boolean isMemberByContactId(String contactId){
		Cursor cursor = null;
		// Turns true as soon as the first matching member row is found; one row is enough, so the
		// cursor is not walked further. Errors and a null cursor leave it false.
		boolean isMember = false;	
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ").append("phoneNumber");
			sql.append(" FROM ").append("t_members");
			sql.append(" WHERE ").append("status");
			sql.append('=').append(MemberField.STATUS_MEMBER);
			sql.append(" and ").append("contactId");
			sql.append("=?");
			String[] values = { contactId };
			cursor = super.rawQuery(sql.toString(),values);
			if(cursor != null){
				if(cursor.moveToNext()){
					isMember = true;
					Log.d("PHONE_NUMBER"+"-------------->"+cursor.getString(0));
				}
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			
			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		return isMember;
		
	}
	
	/**
	 * Returns the given contactId once per member row of that contact, so the list size equals
	 * that contact's number of member rows. Example: a contact with two member numbers yields the
	 * same id twice, and a contact with none yields an empty list.
	 */
	public ArrayList<String> getMemberContactId(String contactId){
		ArrayList<String> datas = new ArrayList<String>();
		Cursor cursor = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ").append("contactId");
			sql.append(" FROM ").append("t_members");
			sql.append(" WHERE ").append("status");
			sql.append('=').append(MemberField.STATUS_MEMBER);
			sql.append(" and ").append("contactId");
			sql.append("=?");
			String[] values = { contactId };
			cursor = super.rawQuery(sql.toString(),values);
			if(cursor != null){
				while(cursor.moveToNext())
					datas.add(cursor.getString(0));
					
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally { 
			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		return datas;
	}
	
	/**
	 * 删除表t_members中所有的数据
	 */
	public void deleteAll() {
		super.deleteAll("t_members");
	}

}
