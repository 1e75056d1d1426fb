package com.talrivel.call.utils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * 文件是否存在
	 */
	public static boolean isExist(String path) {
		return new File(path).exists();
	}

	/**
	 * 删除文件，删除成功返回true
	 */
	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
