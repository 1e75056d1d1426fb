/*
 * Reads and writes small text files by name and checks whether the stored registration IMSI
 * matches the current SIM. Every method resolves its path through getFile, which picks the
 * directory and creates it if it is missing. Errors are logged instead of thrown, so callers get
 * false, an empty string, or a skipped write.
 */
package com.talrivel.call.net.background;

import android.content.Context;
import android.os.Environment;

import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;

/**
 * Files live in /talrivel/data on external storage when an SD card is present, otherwise in a data
 * folder under the cache directory.
 */
public class LocalData {
	/**
	 * Computed once, when the class loads.
	 */
	private static final String FILE_DIR = Environment.getExternalStorageDirectory() + "/talrivel/data";

	public static boolean isExistsFile(Context context, String fileName) {
		boolean result = false;
		try {
			File dataFile = getFile(context, fileName);
			if (dataFile != null && dataFile.exists()) {
				result = true;
			}
		} catch (Exception ex) {
			Log.e(ex.getClass(), ex);
		}
		return result;
	}

	/**
	 * 检测是否发送过注册信息
	 */
	public static boolean isSendRegSMS(Context context) {
		// True only when config.lh exists, is non-empty, and starts with the current SIM's IMSI;
		// any exception yields false.
		boolean result = false;
		try {
			if (isExistsFile(context, "config.lh")) {
				String imsi = getData(context, "config.lh");
				String currIMSI = Tools.getSIMIMSI(context.getSystemService(Context.TELEPHONY_SERVICE));
				Log.e("isSendRegSMS===currIMSI--->" + currIMSI
						+ "=================LocalData.getData()------->" + imsi);
				if (!Tools.isEmpty(imsi) && imsi.startsWith(currIMSI)) {
					result = true;
				}
			}
		} catch (Exception ex) {
			Log.e(ex.getClass(), ex);
		}
		return result;
	}

	private static File getFile(Context context, String fileName) {
		File dataFile = null;
		try {
			File file = null;
			if (Tools.existSDCard()) {
				file = new File(FILE_DIR);
				if (!file.exists()) {
					file.mkdirs();
				}
			} else {
				File tmpfile = context.getCacheDir();
				// The fallback directory is "data" under the app cache directory.
				file = new File(tmpfile.toString().concat("/data/"));
				if (!file.exists()) {
					file.mkdirs();
				}
			}
			dataFile = new File(file, fileName);
		} catch (Exception ex) {
			Log.e(ex.getClass(), ex);
		}
		return dataFile;
	}

	public static String getData(Context context, String fileName) {
		byte[] buffer = null;
		try {
			File dataFile = getFile(context, fileName);
			if (dataFile != null) {
				FileInputStream fis = new FileInputStream(dataFile);
				// The whole file is read in one call, using available() as its size; a missing
				// file throws, is caught, and returns "".
				int length = fis.available();
				buffer = new byte[length];
				fis.read(buffer);
				fis.close();
			}
			return EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception ex) {
			Log.e(ex.getClass(), ex);
		}
		return "";
	}

	public static void storeData(Context context, String fileName, String data) {
		try {
			// The file's existing content is overwritten. A null file or null data throws, is
			// caught and logged, and nothing is written.
			File dataFile = getFile(context, fileName);
			Log.e(dataFile.toString());
			dataFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(dataFile);
			try {
				fos.write(data.getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (Exception ex) {
			Log.e(ex.getClass(), ex);
		}
	}
}
