/*
 * A single, lazily created broadcast receiver that reacts only to the JX_PULL_ADVER action by
 * storing the title and content extras and showing the content as an alert. Exceptions from
 * handling are logged so they do not escape onReceive. setActivity only records the given
 * activity.
 */
package com.talrivel.call.net.background;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;

public class PullAderReceiver extends BroadcastReceiver {
	private static PullAderReceiver instance;

	private PullAderReceiver() {

	}

	/**
	 * Lazily creates the instance with no synchronization; callers share this one object.
	 */
	public static PullAderReceiver getInstance() {
		if (instance == null) {
			instance = new PullAderReceiver();
		}
		return instance;
	}

	private Activity currentActivity;
	private ProgressDialog progressBar;
	private String title;
	private String content;
	private UpdateThread updateTask;

	/**
	 * Replaces any activity held before.
	 */
	public void setActivity(Activity curActivity) {
		if (this.currentActivity != null) {
			this.currentActivity = null;
		}
		this.currentActivity = curActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("PullAdvertisementReceiver---------------->" + intent.getAction());
		try {
			handleUpdate(context, intent);
		} catch (Exception ex) {
			Log.e(getClass(), ex);
		}
	}

	private void storeSessionId(Context context, Intent intent) {
		String ses = intent.getStringExtra("rd");
		Tools.storeSession(context, ses);
	}

	private void handleUpdate(Context context, Intent intent) {
		// Other actions are ignored, and a null action throws an exception that onReceive catches.
		if (intent.getAction().equals("android.intent.action.JX_PULL_ADVER")) {
			title = intent.getStringExtra("title");
			content = intent.getStringExtra("content");

			// Only the content is shown; the title is stored but not displayed.
			UiTools.alertMessage(context, content);
		}
	}

	private void storeNewVersion(Context context, String version) {
		ConfigDAO dao = null;
		try {
			dao = new ConfigDAO(context);
			dao.deleteValueByKey("version");
			dao.insert("version", version);
		} catch (Exception ex) {
			Log.e(getClass(), ex);
		} finally {
			if (dao != null) {
				dao.close();
			}
		}
	}

}
