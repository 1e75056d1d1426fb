/*
 * Sets up process-wide state at startup: a default handler for uncaught exceptions and the
 * call-log helper. It also keeps a static list of activities that removeGuideActivity finishes and
 * empties in one pass.
 */
package com.talrivel.call;

import android.app.Activity;
import android.app.Application;

import com.talrivel.call.utils.CallLogUtil;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
	public static List<Activity> activitys = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler
				.getInstance(this.getApplicationContext()));
		CallLogUtil.getInstance().init(this);
	}

	public static void removeGuideActivity() {
		int size = activitys.size();
        // Walks from the end so that remove(i) never shifts an entry that has not been visited
        // yet.
        for (int i = size-1; i >= 0; i--) {
        	Activity act = activitys.get(i);
        	if (act != null)
        		act.finish();
        	activitys.remove(i);
        }
	}
	
	public static void addActivity(Activity act) {
		activitys.add(act);
	}
}
