package com.talrivel.call;

import android.content.Context;

import com.talrivel.call.utils.Log;

/**
 * 全局未捕获异常处理：记录日志后交给原来的默认处理器。
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static MyExceptionHandler instance;

	private final Thread.UncaughtExceptionHandler defaultHandler;

	private MyExceptionHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static synchronized MyExceptionHandler getInstance(Context context) {
		if (instance == null) {
			instance = new MyExceptionHandler();
		}
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("Uncaught exception in thread " + thread.getName());
		Log.e(ex.getClass(), ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
