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
		// Starts contact querying and returns at once. The stored handler is not passed on.
		QueryContactsTask task = new QueryContactsTask(context, null);
		task.start();
	}
	
	private void initRegSms(){
		RegSmsThread registerSMSThread = new RegSmsThread(context, handler);
		registerSMSThread.start();
	}

}
