/*
 * Handles any throwable that escapes a thread. It logs the thread name and the exception, turns
 * the stack trace into text and passes it to UiTools.uploadError. Only when the upload listener
 * reports completion is the throwable handed on to the handler that was the default before this
 * one. One instance serves the process, made by the first getInstance call.
 */
package com.talrivel.call;

import android.content.Context;

import com.talrivel.call.net.background.DebugService;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.UiTools;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 全局未捕获异常处理：记录日志并回传服务器后，交给原来的默认处理器。
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static MyExceptionHandler instance;

	private final Thread.UncaughtExceptionHandler defaultHandler;

	private final Context context;

	private MyExceptionHandler(Context context) {
		this.context = context;
		// Captured when the single instance is built, so getInstance must run before this object
		// is installed as the default handler; otherwise it would capture itself.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static synchronized MyExceptionHandler getInstance(Context context) {
		if (instance == null) {
			instance = new MyExceptionHandler(context);
		}
		return instance;
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {
		Log.e("Uncaught exception in thread " + thread.getName());
		Log.e(ex.getClass(), ex);
		StringWriter trace = new StringWriter();
		// printStackTrace writes the full trace, including causes, into the StringWriter, so the
		// upload gets the same text a console would show.
		ex.printStackTrace(new PrintWriter(trace));
		UiTools.uploadError(trace.toString(), context, new DebugService.OnUploadListerner() {
			public void uploadComplete() {
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
	}
}
