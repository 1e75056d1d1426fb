/*
 * Looks up a text area for a phone number in a SQLite database file kept on external storage,
 * matching on the number's first seven digits. The database handle is a static shared by every
 * instance: the constructor opens it when the file already exists, queryAddressByPhone opens it on
 * demand, and close releases it so a later query can reopen it. downloaderFile fetches a zip in a
 * background thread and unpacks it into the storage directory. isDownLoader stays true while that
 * thread runs.
 */
package com.talrivel.call.net.background;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.utils.FileUtils;
import com.talrivel.call.utils.HttpDownloader;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Zip;

import java.io.File;

public class CallerlocService {
    public static SQLiteDatabase db;
    private static File file = new File(SystemConfig.CALLERLOC_SDCAOD_PATH_DB);
    public static boolean isDownLoader = false;

    public CallerlocService() {
        try {
            Log.d("CallerlocService................file :" + file);
            if (db == null && file != null && file.exists()) {
                db = SQLiteDatabase.openOrCreateDatabase(file, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void downloaderFile(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                isDownLoader = true;
                // When the zip is already present, this branch only deletes it and clears the
                // flag, so no download happens on this call.
                if (FileUtils.isExist(SystemConfig.CALLERLOC_SDCAOD_PATH_ZIP)) {
                    isDownLoader = false;
                    FileUtils.deleteFile(SystemConfig.CALLERLOC_SDCAOD_PATH_ZIP);
                } else {
                    HttpDownloader httpDownloader = new HttpDownloader();
                    // The source address comes from the system property "talrivel.callerloc", with
                    // a built-in default when it is unset. Unzipping runs only when downFile
                    // returns 0.
                    int flag = httpDownloader.downFile(System.getProperty("talrivel.callerloc", "http://www.download.example/images/soft/data.zip"), SystemConfig.SDCARD_DIR_DB, "talrivel_call.zip");//下载解压数据库
                    if (flag == 0)
                        Zip.upZip(SystemConfig.CALLERLOC_SDCAOD_PATH_ZIP, Environment.getExternalStorageDirectory() + SystemConfig.SDCARD_DIR_DB);
                    isDownLoader = false;
                }
            }
        }).start();
    }

    public String queryAddressByPhone(String phone) {
        try {
            Log.d("CallerlocService.....db:" + db + "...........file :" + file);
            // Size is compared in whole megabytes after integer division, so a 10.9 MB file counts
            // as 10 and is rejected. The file must reach 11 MB before any query runs.
            if (file == null || !file.exists() || file.length() / 1024 / 1024 <= 10) return "";
            if (db == null) {
                db = SQLiteDatabase.openOrCreateDatabase(file, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Long s = System.currentTimeMillis();
        Cursor cursor = null;
        String result = "";
        // Numbers shorter than seven characters give "". A number of exactly seven is used as is,
        // with any spaces kept.
        if (phone == null || phone.length() < 7) return result;
        try {
            if (phone.length() > 7) {
                // Spaces are removed before cutting to seven characters, so "138 0013 8000"
                // becomes "1380013". If removing spaces leaves fewer than seven characters, as
                // with "123 456 ", substring throws, the catch swallows it, and the result stays
                // "".
                phone = phone.replace(" ", "").substring(0, 7);
            }
            Log.d("CallerlocService................phone.sub :" + phone);
            String sql = "select area from t_phonearea where phonenumber = ?";
            // If opening failed above, db is still null here. The resulting exception is caught
            // and the method returns "".
            cursor = db.rawQuery(sql, new String[]{phone});
            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getString(0);
                Log.d("CallerlocService................address :" + result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();

        }
        Long e = System.currentTimeMillis();
        Log.d("CallerlocService==========millis:" + (e - s));
        return result;
    }

    public void close() {
        if (db != null) {
            db.close();
            // Clearing the static handle lets the next query or constructor open the file again.
            db = null;
        }
    }

}
