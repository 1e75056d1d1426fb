package com.talrivel.call.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载
 */
public class HttpDownloader {

	/**
	 * Downloads urlStr into the file fileName of the directory path on external storage (path as
	 * in SystemConfig.SDCARD_DIR_DB), creating the directory when missing.
	 * @return 0 when the file was written, -1 on any failure
	 */
	public int downFile(String urlStr, String path, String fileName) {
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			File dir = new File(Environment.getExternalStorageDirectory() + path);
			dir.mkdirs();
			conn = (HttpURLConnection) new URL(urlStr).openConnection();
			is = conn.getInputStream();
			fos = new FileOutputStream(new File(dir, fileName));
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.flush();
			return 0;
		} catch (Exception e) {
			Log.e(getClass(), e);
			return -1;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
