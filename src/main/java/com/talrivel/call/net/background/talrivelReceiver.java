/*
 * Handles three broadcast actions and ignores the others. Boot completion starts the service named
 * by talrivelService.SERVICE_NAME within this app's package. A connectivity change clears the
 * static connection state held on INetHandler. The contact-update action sent by
 * SyncAddrBookThread is re-sent under the contact-screen action.
 */
package com.talrivel.call.net.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrivel.call.net.INetHandler;
import com.talrivel.call.utils.Log;

public class talrivelReceiver extends BroadcastReceiver {
	public static final String ACTION = "android.intent.action.BOOT_COMPLETED";
	public static final String ACTION_CHARGE = "android.intent.action.JX_APP_CHARGE";
	public static final String ACTION_APP_UPDATE = "android.intent.action.JX_APP_UPDATE";
	public static final String ACTION_UPDATE_TIPS = "android.intent.action.JX_APP_UPDATE_TIPS";
	public static final String ACTION_UPDATE_CONTACT = "android.intent.action.JX_APP_UPDATE_CONTACT";
	public static final String ACTION_UPDATE_CONTACT_SCREEN = "android.intent.action.JX_APP_UPDATE_CONTACTScreen";
	public static final String ACTION_UPDATE_CALLLOGS = "android.intent.action.JX_APP_UPDATE_CALLLOGS";
	public static final String ACTION_PULL_ADVER = "android.intent.action.JX_PULL_ADVER";
	public static final String ACTION_SYSTEM_MSG = "android.intent.action.JX_SYSTEM_MSG";
	public static final String ACTION_BACKUP_RESULT = "android.intent.action.JX_APP_BACKUP_RESULT";

	@Override
	public void onReceive(Context context, Intent intent) {
		final String actionStr = intent.getAction();
		Log.d("TalrivelReceiver onReceive action:" + actionStr);
		if (actionStr.equals(ACTION)) {
			// setPackage limits the implicit service intent to this app, which newer Android
			// versions require before startService accepts an implicit intent.
			Intent service = new Intent(talrivelService.SERVICE_NAME).setPackage(context.getPackageName());
			context.startService(service);
		}else if(actionStr.equals("android.net.conn.CONNECTIVITY_CHANGE")){
			Log.d("SwitchAPN----------------->");
			INetHandler.isConnected = false;
			INetHandler.proxyConnected = null;
		}else if(actionStr.equals(ACTION_UPDATE_CONTACT)){
			// The re-sent intent names no package, so any receiver registered for the screen
			// action receives it.
			context.sendBroadcast(new Intent(ACTION_UPDATE_CONTACT_SCREEN));
		}
	}
}
