/*
 * Reads and writes the invited-users table through the base class's execSQL and rawQuery, so each
 * call gets the shared handle and its reconnect handling. Phone numbers are the only values stored
 * or returned.
 */
package com.talrivel.call.db;

import android.content.Context;
import android.database.Cursor;

import com.talrivel.call.utils.Log;

import java.util.ArrayList;

/**
 * 
 * @description 已邀请用户数据库操作类
 * 
 */
public class InviteUserDAO extends FeixunDAO{

    public InviteUserDAO(Context context){
        super(context);
    }

    /**
     * The column is UNIQUE, so inserting a number already present throws from SQLite instead of
     * adding a duplicate.
     */
    public void insert(String pn){
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO ").append(InviteUserField.TABLE_NAME).append('(');
        sql.append(InviteUserField.PHONE_NUMBER);
        sql.append(") values(?)");

        Object[] values = {pn}   ;

        execSQL(sql.toString(), values);
    }

    /**
     * Deleting an absent number changes nothing and raises no error.
     */
    public void deleteByPhoneNumber(String pn){
        StringBuffer sql = new StringBuffer();
        sql.append("DELETE FROM ").append(InviteUserField.TABLE_NAME);
        sql.append(" WHERE ").append(InviteUserField.PHONE_NUMBER);
        sql.append("=?");

        Object[] values = {pn};

        execSQL(sql.toString(), values);
    }

    /**
     * On an error it logs and returns the rows read before the failure; a null cursor from
     * rawQuery gives an empty list.
     */
    public ArrayList<String> getIntivedUsers(){
        ArrayList<String> result  = new ArrayList<String>();
        String pn = "";

        Cursor cursor = null;
        try {
        	 StringBuffer sql = new StringBuffer();
            sql.append("SELECT ").append(InviteUserField.PHONE_NUMBER);
            sql.append(" FROM ").append(InviteUserField.TABLE_NAME);
            cursor = rawQuery(sql.toString(), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    pn = cursor.getString(0);
                    result.add(pn);
                }
            }
        } catch (Exception e) {
            Log.e(getClass(), e);
        } finally{
            try {
                if(cursor!=null)
                cursor.close();
            } catch (Exception e) {}
        }
        return result;
    }
    
    /**
     * Removes all rows but keeps the table.
     */
    public void deleteAll(){
        deleteAll(InviteUserField.TABLE_NAME);
    }

}
