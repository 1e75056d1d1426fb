/*
 * Base data-access class that holds the writable SQLite handle from the FeixunDatabase singleton
 * and wraps its execute and query calls for subclasses. Each of execSQL, execSQLList and rawQuery
 * first fetches the handle again if it is null or closed, and the single-statement calls retry
 * once after certain IllegalStateExceptions. execSQLList runs batches of '|'-separated argument
 * rows in one transaction per chunk, while upload bulk-loads a text file in one transaction.
 */
package com.talrivel.call.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FeixunDAO {

    /**
     * Process-wide singleton, so every DAO ends up with the same cached SQLiteDatabase object.
     */
    protected FeixunDatabase   db;
    protected SQLiteDatabase sqlite;

    public FeixunDAO(Context context) {
        db = FeixunDatabase.getInstance(context);
        sqlite = db.getDb(true);
        Log.d("FeixunDatabase getDb " + getClass().getName());
    }

    /**
     * Does nothing, so the shared handle stays open for other DAOs.
     */
    public void close() {
    }

    /**
     * Only an IllegalStateException saying the connection is not open is handled here, by one
     * retry on the connection fetched again; every other error reaches the caller.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        // getDb returns the singleton's cached handle and opens a writable one only when that
        // cache is null.
        if (sqlite == null || !sqlite.isOpen()) {
            sqlite = null;
            sqlite = db.getDb(true);
            Log.d("FeixunDatabase regetDB " + getClass().getName());
        }

        try {
            sqlite.execSQL(sql, bindArgs);
        } catch (IllegalStateException ise){
            String mes = ise.getMessage();
            // One retry on the fetched handle; if it fails again, the exception reaches the
            // caller.
            if (mes != null && mes.indexOf("not open") != -1){
                Log.d("FeixunDatabase regetDB " + getClass().getName());
                sqlite = db.getDb(true);
                sqlite.execSQL(sql, bindArgs);
            } else {
                throw ise;
            }
        }
    }

    public void execSQLList(String sql, ArrayList<String> alist) {
        if (sqlite == null || !sqlite.isOpen()) {
            sqlite = null;
            sqlite = db.getDb(true);
            Log.d("FeixunDatabase regetDB " + getClass().getName());
        }

        // Each sub-list runs in its own transaction, so a failure rolls back only that sub-list,
        // earlier ones stay committed, and the failure reaches the caller.
        List<String>[]  list= Tools.splitList(alist, 5000);


        Long b = System.currentTimeMillis();
        for(int j =0;j<list.length;j++){
            sqlite.beginTransaction();
            try{

                for(int i = 0;i<list[j].size();i++){
                    String str = list[j].get(i);
                     // A row such as "123|X" becomes the two bind arguments "123" and "X", so each
                     // row's field count must match the placeholders in sql.
                     Object[] phonearea = str.split("\\|");
                    sqlite.execSQL(sql, phonearea);
                }

                sqlite.setTransactionSuccessful();

            }catch(IllegalStateException ise){
                String mes = ise.getMessage();
                if (mes != null && mes.indexOf("not open") != -1){
                    Log.d("FeixunDatabase regetDB " + getClass().getName());
                }
                // Unlike execSQL there is no retry: the exception is always rethrown, and finally
                // still ends the transaction without success.
                throw ise;
            }finally{
                sqlite.endTransaction();
                // b is set once before the loop, so each logged time is the total since the first
                // chunk began, not this chunk's time.
                Long e = System.currentTimeMillis();
                Log.d("this is the upload time----->>>"+String.valueOf(e-b));

            }
        }

    }

    public void upload(){
        BufferedReader bf = null;
        SQLiteStatement stmt = null;
        try {
            // Reads place.txt from the root of external storage as UTF-8; a missing file throws
            // into the outer catch, which only prints the stack trace.
            File dir=Environment.getExternalStorageDirectory();
            String fileName =dir+"/place.txt";

            File file =new File(fileName);
            FileInputStream inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader
                    (inputStream,"utf-8");
            bf = new BufferedReader(inputStreamReader);
            String str;
            String[] tags;
            // 按行读取字符串
            String sql = "INSERT INTO " +"t_phonearea" + " (" + "phonenumber" + "," + "area" + ") VALUES (?,?)";
            Long b = System.currentTimeMillis();
            // A single transaction and one compiled statement, reused for every line; any
            // exception ends the transaction without success, so no line from the file is kept.
            sqlite.beginTransaction();
            try {
                stmt = sqlite.compileStatement(sql);
                while ((str = bf.readLine()) != null) {
                    tags = str.split("\\|");
                    // Only lines with exactly two '|'-separated fields are inserted: "010|X" is
                    // inserted, while "010" or "010|X|Y" is skipped silently.
                    if(tags!=null&&tags.length==2){
                        stmt.bindString(1,tags[0]);
                        stmt.bindString(2,tags[1]);
                        stmt.execute();
                        stmt.clearBindings();
                    }
                }
                sqlite.setTransactionSuccessful();
            } finally {
                sqlite.endTransaction();
            }
            Long e = System.currentTimeMillis();
            Log.d("this is the running time------------>>>>>>>>>"+String.valueOf(e-b));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // stmt is still null if the file could not be opened, so both closes are guarded.
            if (stmt != null)
                stmt.close();
            if (bf != null)
                try { bf.close(); } catch (Exception e) { }
        }
    }
    public void execSQL(String sql) {
        if (sqlite == null || !sqlite.isOpen()) {
            sqlite = null;
            sqlite = db.getDb(true);
            Log.d("FeixunDatabase regetDB " + getClass().getName());
        }

        try {
            sqlite.execSQL(sql);
        } catch (IllegalStateException ise){
            String mes = ise.getMessage();
            if (mes != null && mes.indexOf("not open") != -1){
                Log.d("FeixunDatabase regetDB " + getClass().getName());
                sqlite = db.getDb(true);
                sqlite.execSQL(sql);
            } else {
                throw ise;
            }
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        if (sqlite == null || !sqlite.isOpen()) {
            sqlite = null;
            sqlite = db.getDb(true);
            Log.d("FeixunDatabase rawQuery " + getClass().getName());
        }

        Cursor result = null;

        try {
            result = sqlite.rawQuery(sql, selectionArgs);
        } catch (IllegalStateException ise){
            String mes = ise.getMessage();
            // Retries only when the message contains "close"; any other IllegalStateException is
            // swallowed and null is returned, so callers must handle a null cursor.
            if (mes != null && mes.indexOf("close") != -1){
                Log.d("FeixunDatabase rawQuery2 " + getClass().getName());
                sqlite = null;
                sqlite = db.getDb(true);
                result = sqlite.rawQuery(sql, selectionArgs);
            }
        }

        // The caller owns the returned cursor and must close it.
        return  result;
    }

    public FeixunDatabase getFeixunDatabase() {
        return db;
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return sqlite;
    }

    public void deleteAll(String tableName){
        // Removes every row but keeps the table; tableName is concatenated, not bound, so it must
        // be a plain table name.
        String sql = "delete from ".concat(tableName);
        execSQL(sql);
    }
}
