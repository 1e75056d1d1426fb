/*
 * Keeps one process-wide instance that owns the SQLiteOpenHelper for the database file and caches
 * a single writable SQLiteDatabase, handed out by getDb. The helper creates every table on first
 * open and, on a version change, drops a set of tables and then recreates them all. close shuts
 * the cached handle and the helper and clears the singleton, so the next getInstance builds a
 * fresh one.
 */
package com.talrivel.call.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrivel.call.utils.Log;

/**
 *
 * 数据库操作
 *
 */
public class FeixunDatabase{

    /** 单类实例 */
    private static FeixunDatabase sInstance       = null;

    /** SQLiteOpenHelper实例 */
    private DatabaseHelper        mOpenHelper     = null;

    /**
     * Cached writable handle, opened lazily by getDb and reset to null by close.
     */
    private SQLiteDatabase database;

    /**
     * 构造函数
     *
     * @param context
     */
    private FeixunDatabase(Context context) {
        mOpenHelper = new DatabaseHelper(context);
    }

    /**
     * 单类实例方法
     *
     * @param context
     * @return
     */
    public static synchronized FeixunDatabase getInstance(Context context) {
        // Only the context from the first call is used; later arguments are ignored until close
        // clears the instance.
        if (sInstance == null) {
            sInstance = new FeixunDatabase(context);
        }

        return sInstance;
    }

    /**
     * 获取SQLiteOpenHelper实例
     *
     * @return
     */
    public SQLiteOpenHelper getSQLiteOpenHelper() {
        return mOpenHelper;
    }

    /**
     * 获取SQLiteDatabase实例（始终为可写数据库）
     *
     * @return
     */
    public SQLiteDatabase getDb(boolean writeable) {
        // The writeable flag is ignored: the handle is always the writable one, opened at most
        // once until close resets it.
        if(database== null){
            database = mOpenHelper.getWritableDatabase();
        }
        return database;
    }

    /**
     * 关闭
     */
    public void close() {
        try {
            Log.v("FeixunDatabase closing..." + getClass().getName());
            if(database!=null){
                database.close();
                database=null;
            }
            // Resetting sInstance makes the next getInstance build a new helper.
            if (sInstance != null) {
                mOpenHelper.close();
                sInstance = null;
            }

            Log.v("FeixunDatabase closed." + getClass().getName());

        } catch (Exception e) {
            // Errors while closing are logged, not thrown.
            Log.e(getClass(), e);
        }
    }

    /**
     * 建表
     *
     * @param db
     */
    private static void createAllTables(SQLiteDatabase db) {
        // One try covers every statement; the first failure is logged and thrown on, so the
        // helper rolls the creation back and does not mark the database created.
        try {
        	//用户信息
            db.execSQL(UserInfoField.getCreateSQL());
            //系统配置
            db.execSQL(ConfigField.getCreateSQL());
            //本地电话簿
            db.execSQL(AddrBookField.getCreateSQL());
            //单个联系人的多个电话
            db.execSQL(PhoneNumberField.getCreateSQL());
            // 所有的公共号码
            db.execSQL(PhoneAreaField.getCreateSQL());
            db.execSQL(PhoneAreaField.getCreateSQLIndex());
            db.execSQL(MemberField.getCreateSQL());
            db.execSQL(CallLogField.getCreateSQL());
            db.execSQL(InviteUserField.getCreateSQL());
            // 对话窗口联系人
            db.execSQL(CommonContactsField.getCreateTableSql());
            //消息表
            db.execSQL(NewsField.getCreateSQL());
            db.execSQL(PhoneNumberField.getCreateSQL());
            // 广告
            db.execSQL(AdvertiseField.getCreateSQL());
        } catch (Exception e) {
            Log.e(e.toString());
            throw e;
        }

    }

    /**
     * 删表
     *
     * @param db
     */
    private static void dropAllTables(SQLiteDatabase db) {
        // Errors are logged and swallowed, so onUpgrade still goes on to createAllTables. The
        // UserInfoField, ConfigField and PhoneAreaField tables are not in this list, so an upgrade
        // keeps them; ConfigField's create uses IF NOT EXISTS and leaves its rows in place.
        try {
            db.execSQL(AddrBookField.getDropSQL());
            db.execSQL(PhoneNumberField.getDropSQL());
            db.execSQL(MemberField.getDropSQL());
            db.execSQL(CallLogField.getDropSQL());
            db.execSQL(InviteUserField.getDropSQL());
            db.execSQL(CommonContactsField.getDropSQL());
            db.execSQL(NewsField.getDropSQL());
            db.execSQL(PhoneNumberField.getDropSQL());
            db.execSQL(AdvertiseField.getDropSQL());
        } catch (Exception e) {
            Log.e(e.toString());
        }

    }
    /**
     * 更新表
     * @param db
     */
    private static void updateTables(SQLiteDatabase db){
    	// Reruns two create statements; errors are logged and not thrown.
    	try{
    		
            db.execSQL(NewsField.getCreateSQL());
            db.execSQL(PhoneNumberField.getCreateSQL());
    	}catch(Exception e){
    		Log.e(e.toString());
    	}
    	
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Database file name and schema version 2; raising the version makes the next open
            // call onUpgrade, which drops and recreates tables.
            super(context, "talrivel", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("---------------------------->Create Database.");
            createAllTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("---------------------------->Upgrade Database.");
            dropAllTables(db);
            createAllTables(db);
        }
    }

}
