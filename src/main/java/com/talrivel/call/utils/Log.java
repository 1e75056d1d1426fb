package com.talrivel.call.utils;

import com.talrivel.call.BuildConfig;

/**
 * 日志工具：统一TAG，d/v只在DEBUG版本输出，e总是输出。
 */
public final class Log {

	public static final String TAG = "TalrivelCall";

	private Log() {
	}

	public static void d(String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void v(String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.v(TAG, String.valueOf(msg));
		}
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}

	public static void e(Class<?> cls, String msg) {
		android.util.Log.e(TAG, (cls == null ? "" : cls.getName() + ": ") + msg);
	}

	/**
	 * 记录异常，消息为出错的类名。
	 */
	public static void e(Class<?> cls, Throwable tr) {
		android.util.Log.e(TAG, cls == null ? "" : cls.getName(), tr);
	}
}
