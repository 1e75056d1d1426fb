/*
 * Starts a QueryContactsTask, with a null second argument, and a RegSmsThread from one background
 * thread; the caller's handler goes only to RegSmsThread.
 */
package com.talrivel.call.net.background;

import android.content.Context;
import android.os.Handler;

public class InitThread extends Thread {

	private Context context;
	
	private Handler handler;
	
	private CallerlocService callerlocService = new CallerlocService();
	
	public InitThread(Context ctx,Handler handler) {
		this.context = ctx;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		// Starts contact querying and the registration SMS, and returns at once.
		QueryContactsTask task = new QueryContactsTask(context, null);
		task.start();
		initRegSms();
	}
	
	private void initRegSms(){
		RegSmsThread registerSMSThread = new RegSmsThread(context, handler);
		registerSMSThread.start();
	}

}
