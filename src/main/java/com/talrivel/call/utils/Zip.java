package com.talrivel.call.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压工具
 */
public class Zip {

	/**
	 * Unpacks every entry of zipFile into folderPath, keeping the entry paths and replacing files
	 * that exist. Failures are only logged.
	 */
	public static void upZip(String zipFile, String folderPath) {
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(zipFile));
			byte[] buf = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(folderPath, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(out);
				try {
					int len;
					while ((len = zis.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
				} finally {
					fos.close();
				}
			}
		} catch (Exception e) {
			Log.e(Zip.class, e);
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (Exception e) {
					Log.e(Zip.class, e);
				}
			}
		}
	}
}
