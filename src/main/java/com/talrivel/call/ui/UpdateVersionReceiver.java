/*
 * Handles an update broadcast: saves the session extra it carries, then decides whether to offer
 * an upgrade. The decision needs a version already stored in ConfigDAO under "version", and
 * compares the broadcast's "cv" with the installed version name. When the server is newer, a mode
 * and URL are given and the action is JX_APP_UPDATE, a dialog is shown whose positive button
 * starts an UpdateThread download with a progress dialog. Otherwise it can only show an up-to-date
 * notice.
 */
package com.talrivel.call.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talrivel.call.R;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.net.background.UpdateThread;
import com.talrivel.call.net.background.talrivelService;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;

/**
 * 版本更新
 */
public class UpdateVersionReceiver extends BroadcastReceiver {
	/**
	 * Created on the first getInstance call and reused afterwards, so the activity given to
	 * setActivity stays on this one instance.
	 */
	private static UpdateVersionReceiver instance = null;
	
	/**
	 * Mode from "app_update_sigle": 0 offers no update, 1 an optional one, and any other value a
	 * forced one whose cancel stops the app. The dialog listeners read this field when clicked, so
	 * they see the value from the latest broadcast.
	 */
	private int updateSigle;
	private Activity currentActivity;
	
	private ProgressDialog progressBar;
	private UpdateThread updateTask;
	
	private UpdateVersionReceiver(){}
	
	public static UpdateVersionReceiver getInstance(){
		if(instance == null){
			instance = new UpdateVersionReceiver();
		}
		
		return instance;
	}
	
	public void setActivity(Activity curActivity){
		if(currentActivity != null){
			currentActivity = null;
		}
		
		currentActivity = curActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("UpdateVersionReceiver---------------->"+intent.getAction());
		// Both steps share one catch, so any exception, such as a non-numeric version segment, is
		// logged and the broadcast is dropped.
		try{
			storeSessionId(context, intent);
			handleUpdate(context, intent);
		}catch(Exception e){
			Log.e(getClass(), e);
		}
	}
	
	/**
	 * Runs on every broadcast, before the update check, and passes the "rd" extra on as is.
	 */
	private void storeSessionId(Context context, Intent intent){
		String ses = intent.getStringExtra("rd");
		Tools.storeSession(context, ses);
	}
	
	private void handleUpdate(final Context context, Intent intent){
		updateSigle = intent.getIntExtra("app_update_sigle", 0);
		final String url = intent.getStringExtra("url");
		
		Log.d("updateSigle:" + updateSigle);
		Log.d("url:" + url);
		
		// Stays 0 when nothing is stored or parsing fails; every branch below needs a non-zero
		// value, so then nothing is shown.
		int oldVersion = 0;
		ConfigDAO dao = null;
		try {
			dao = new ConfigDAO(context);
			String versionstring = dao.getValueByKey("version");
			Log.d("11111here is version---------------......>>>>>" + versionstring);
			if (versionstring != null) {
				// Dots are stripped and the rest is parsed as one number, e.g. "2.1.3" becomes
				// 213; it is only tested against 0.
				versionstring = versionstring.replace(".", "");
				oldVersion = Integer.parseInt(versionstring);
				Log.d("2222222222222here is version---------------......>>>>>" + oldVersion);
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			if (dao != null) {
				dao.close();
			}
		}
		
		String version = intent.getStringExtra("cv");
		// 与已安装的版本逐段比较，大于0表示服务器上的版本较新
		int versionComparison = compareVersion(version, Tools.getVerName(context));
		
		// The branches exclude each other: reaching the third means the server is newer, the mode
		// is non-zero and the URL is non-empty. The first two show the up-to-date notice only when
		// "doType" is 1.
		if ((oldVersion != 0 && versionComparison > 0) && (updateSigle == 0 || Tools.isEmpty(url))) {
			int doType = intent.getIntExtra("doType", 0);
			if (doType == 1) {
				UiTools.alertMessage(context, "您使用的已经是最新版本！");
			}
		} else if (oldVersion != 0 && versionComparison <= 0) {
			int doType = intent.getIntExtra("doType", 0);
			if (doType == 1) {
				UiTools.alertMessage(context, "您使用的已经是最新版本！");
			}
		} else if (oldVersion != 0 && intent.getAction().equals("android.intent.action.JX_APP_UPDATE")) {
			String cv = intent.getStringExtra("cv");
			String updateLog = intent.getStringExtra("c");
			// A non-empty "cv" stores the installed version name under "version" and asks a
			// running MainActivity to show its new-version mark.
			if(!Tools.isEmpty(cv)){
				storeNewVersion(context, Tools.getVerName(context));
				//更新菜单的标志
				MainActivity ma = MainActivity.instance();
				if(ma != null){
					ma.showNewVersionFlag();
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("更新提示");
			builder.setIcon(R.drawable.dialogicon);
			LayoutInflater factory = LayoutInflater.from(context);
			final View view = factory.inflate(R.layout.upgrade_dialog, null);
			final TextView et = (TextView) view.findViewById(R.id.et_updatelist);
			if (updateSigle == 1) {
				builder.setMessage("检测到新版本，请问是否更新？继续使用老版本可能会给您造成不便。");
			}else{
				builder.setMessage("您现在使用的不是最新版本， 但是您需更新才继续能使用该软件，请您更新！");
			}
			builder.setView(view);
			// The log is rendered as HTML; without one, the log area and its separator are hidden.
			if(!Tools.isEmpty(updateLog)){
				et.setText(Html.fromHtml(updateLog));
			}else {
				// 没有更新日志时隐藏日志区域
				ScrollView sv = (ScrollView) view.findViewById(R.id.sv_updatelist);
				sv.setVisibility(View.GONE);
				view.findViewById(R.id.v_silver).setVisibility(View.GONE);
			}
			
			// Cancelling and the negative button act alike: mode 1 resets
			// talrivelService.updateNum to 0, any other mode stops the app.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					if (updateSigle == 1) {
						talrivelService.updateNum = 0;
					} else {
						UiTools.stopApp(context);
					}
				}
			});
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					if (updateSigle == 1) {
						talrivelService.updateNum = 0;
					} else {
						UiTools.stopApp(context);
					}
				}
			});

			builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							progressBar = new ProgressDialog(context);
							progressBar.setTitle("正在下载");
							progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							String fileDir = "";
							
							String status = Environment.getExternalStorageState();
							Log.d("===================>update"+status);
						 	// The download goes to the root of external storage when it is
						 	// mounted, otherwise to the app's cache directory.
						 	if (status.equals(Environment.MEDIA_MOUNTED)) { //SDCARD MOUNT
								fileDir = Environment.getExternalStorageDirectory().getAbsolutePath();
								Log.d("===================>update Environment"+fileDir);
							}else{
								fileDir = context.getCacheDir().getAbsolutePath();
								Log.d("===================>update CacheDir"+fileDir);
							}
							progressBar.show();
							// The URL comes from this broadcast, but the mode and activity are
							// read from the fields at click time.
							updateTask = new UpdateThread(context, url, fileDir, progressBar, updateSigle, currentActivity);
							updateTask.start();
						}
					});
			builder.create().show();
		}
	}

	/**
	 * 逐段比较版本号（缺少的段按0计），返回值的符号同 Integer.compare
	 */
	private static int compareVersion(String version, String other) {
		// Segments are compared as numbers from the left, and the first difference decides; a
		// missing segment counts as 0. "2.10" against "2.9" compares 10 with 9 and is positive;
		// "1.2" against "1.2.0" gives 0.
		String[] a = version.split("\\.");
		String[] b = other.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int diff = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0,
					i < b.length ? Integer.parseInt(b[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	/**
	 * Deleting before inserting leaves one "version" row; errors are logged and the DAO is closed
	 * either way.
	 */
	private void storeNewVersion(Context context, String version) {
		ConfigDAO dao = null;
		
		try {
			dao = new ConfigDAO(context);
			dao.deleteValueByKey("version");
			dao.insert("version", version);
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			if (dao != null) {
				dao.close();
			}
		}
	}
}
