/*
 * Handles app broadcasts: onReceive passes every intent to showlocal, which acts only on the
 * JX_APP_NOTICE action by showing its "number" extra as a message. handleUpdate holds an update
 * flow. It compares the version stored under the "version" config key with the intent's "cv"
 * extra, then either reports that no update is needed or shows a dialog whose update button starts
 * an UpdateThread download with a progress dialog. The dialog listeners read the shared
 * updateSigle and url, and the download receives the activity set through setActivity.
 */
package com.talrivel.call.ui.call;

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
import com.talrivel.call.ui.MainActivity;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;

public class ShowLocal extends BroadcastReceiver {
	
	/**
	 * Created lazily on the first getInstance call; the public constructor still lets other
	 * instances exist.
	 */
	private static ShowLocal instance=null;
	private ProgressDialog progressBar;	
	private UpdateThread updateTask;
	/**
	 * Read by the dialog listeners after handleUpdate returns. A value of 1 makes cancelling only
	 * reset talrivelService.updateNum, and any other value stops the app.
	 */
	private int updateSigle=0;	

	/**
	 * Handed to UpdateThread when a download starts, so setActivity must be called before the
	 * update button is pressed.
	 */
	private Activity currentActivity;
	
	
	public static ShowLocal getInstance() {
		if (instance == null) {
			instance = new ShowLocal();
		}
		return instance;
	}
	
	public ShowLocal(){
	}
	
	public void setActivity(Activity curActivity){
		if(this.currentActivity!=null){
			currentActivity=null;
		}
		currentActivity=curActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("showlocalReceiver---------------->" + intent.getAction());

		// Failures are logged here rather than thrown out of onReceive.
		try {
			showlocal(context, intent);
		} catch (Exception e) {
			Log.e(getClass(), e);
		}

	}
	

	private void showlocal(Context context, Intent intent) {
	
		if(intent.getAction().equals("android.intent.action.JX_APP_NOTICE")){
			String number=intent.getStringExtra("number");
			UiTools.showMessage(context, number);
		}
		
	}

	private void handleUpdate(final Context context, final Intent intent) {		
		// Defaults to 0 when the extra is absent.
		updateSigle = intent.getIntExtra("app_update_sigle", 0);
		final String url=intent.getStringExtra("url");
		Log.d("updateSigle:" + updateSigle);
		Log.d("url:" + url);

		// Stays 0 when no version is stored or parsing fails, and every branch below requires it
		// to be nonzero, so nothing is shown in that case.
		int versionold = 0;
		ConfigDAO dao = null;
		try {
			dao = new ConfigDAO(context);
			String versionstring = dao.getValueByKey("version");
			Log.d("11111here is version---------------......>>>>>" + versionstring);
			if (versionstring != null) {
				// Dots are stripped before parsing, so "1.2.3" becomes 123.
				versionold = Integer.parseInt(versionstring.replace(".", ""));
				Log.d("2222222222222here is version---------------......>>>>>" + versionold);
			}

		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			if (dao != null) {
				dao.close();
			}
		}

		// The incoming version is compared in the same form, e.g. "1.2.4" gives 124, which is
		// greater than 123.
		final int cv1 = Integer.parseInt(intent.getStringExtra("cv").replace(".", ""));

		// Newer version, but the flag is 0 or there is no url; the message appears only when
		// doType is 1.
		if (versionold != 0 && cv1 > versionold && (updateSigle == 0 || Tools.isEmpty(url))) {
			
			int doType=intent.getIntExtra("doType",0);
			if(doType==1){
				UiTools.alertMessage(context, "您使用的已经是最新版本！");
			}
		} else if (versionold != 0 && cv1 <= versionold) {
			
			// The incoming version is not newer; again the message depends on doType being 1.
			int doType=intent.getIntExtra("doType",0);
			if(doType==1){
				UiTools.alertMessage(context, "您使用的已经是最新版本！");
			}
		} else if (versionold != 0 && intent.getAction().equals("android.intent.action.JX_APP_NOTICE")) {
			// Reached only with a stored version, a newer cv, a nonzero flag, a non-empty url and
			// the JX_APP_NOTICE action.
			String cv=intent.getStringExtra("cv");
			final String updateLog=intent.getStringExtra("c");
			
			if(!Tools.isEmpty(cv)){
				// Persists the new version and, if a MainActivity instance exists, shows its
				// new-version flag.
				storeNewVersion(context, cv);
				MainActivity ma=MainActivity.instance();
				if(ma!=null){
					ma.showNewVersionFlag();
				}
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("更新提示");
			builder.setIcon(R.drawable.dialogicon);

			LayoutInflater factory = LayoutInflater.from(context);
			View view= factory.inflate(R.layout.upgrade_dialog, null);

			TextView et=(TextView) view.findViewById(R.id.et_updatelist);

			// Flag 1 gets the optional-update wording; other values get the mandatory wording.
			if (updateSigle == 1){
				builder.setMessage("检测到新版本，请问是否更新？继续使用老版本可能会给您造成不便。");
			}
			else{
				builder.setMessage("您现在使用的不是最新版本， 但是您需更新才继续能使用该软件，请您更新！");
			}
			
			builder.setView(view);
			
			// The change log is rendered as HTML; without one, its scroll view and the v_silver
			// view are hidden.
			if(!Tools.isEmpty(updateLog)){
				et.setText(Html.fromHtml(updateLog));
			}else{
				ScrollView sv=(ScrollView) view.findViewById(R.id.sv_updatelist);
				sv.setVisibility(View.GONE);
				View vSilver=view.findViewById(R.id.v_silver);
				vSilver.setVisibility(View.GONE);
			}

			// Cancelling behaves the same as the negative button.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					if(updateSigle==1){
						talrivelService.updateNum=0;
					}
					else{
						UiTools.stopApp(context);
					}

				}
			});

			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(updateSigle==1){
						talrivelService.updateNum=0;
					}
					else{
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

					String sdDir = "";

					// 判断SD卡是否已挂载，否则下载到缓存目录
					String storageState = Environment.getExternalStorageState();
					Log.d("===================>update" + storageState);
					// Downloads go to external storage when it is mounted, otherwise to the app
					// cache directory.
					if (storageState.equals(Environment.MEDIA_MOUNTED)) {
						sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
						Log.d("===================>update Environment" + sdDir);
					}else{
						sdDir = context.getCacheDir().getAbsolutePath();
						Log.d("===================>update CacheDir" + sdDir);
					}
					progressBar.show();
					updateTask = new UpdateThread(context,url, sdDir, progressBar,updateSigle,currentActivity);
					updateTask.start();
				}
			});

			builder.create().show();

		}
	}
	
	/**
	 * Replaces the stored version by deleting and then inserting it; errors are logged, and the
	 * DAO is always closed.
	 */
	private void storeNewVersion(Context context,String version){
		ConfigDAO dao = null;
		try {
			dao = new ConfigDAO(context);
			dao.deleteValueByKey("version");
			dao.insert("version",version);
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			if (dao != null) {
				dao.close();
			}
		}
	}
	
}
