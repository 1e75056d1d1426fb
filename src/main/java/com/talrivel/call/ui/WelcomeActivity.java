/*
 * Splash screen that decides where the app goes after launch. Unless the launching action contains
 * "CALL_BUTTON", a daemon Timer posts a wait message every second and the second one runs
 * checkUser, about two seconds in. checkUser records the SIM's IMSI and the saved session and
 * starts talrivelService with the update key. It then opens MainActivity for a stored user with
 * the same IMSI, a SIM-change dialog for a different IMSI, or LoginActivity when no user is
 * stored. An InitThread started in onCreate reports to a second handler, which only shows a toast.
 */
package com.talrivel.call.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.db.UserInfoBean;
import com.talrivel.call.net.background.InitThread;
import com.talrivel.call.net.background.talrivelService;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends Activity {
	/**
	 * Milliseconds before the first wait tick and between later ticks.
	 */
	protected static final int WAIT_DELAY = 1000;
	protected static final int WAIT_PERIOD = 1000;
	
	private static final int WHAT_WAIT = 1;
	private static final int WHAT_ENTER_LOGIN = 2;
	
	private Timer timer;
	
	private TextView waitTextView;
	
	/**
	 * Built on the main thread while the activity is created, so messages sent from the Timer
	 * thread are handled there.
	 */
	private Handler waitHandler = new Handler(){
		// Counts ticks: the first (at 1s) only advances it, the second (at 2s) calls checkUser,
		// and later ticks just keep counting until onDestroy cancels the timer.
		private int runTimes = 1;
		
		@Override
		public void handleMessage(Message msg) {
			if (WHAT_WAIT == msg.what) {
				if (runTimes == 2) {
					checkUser();
				}
				
				runTimes++;
			} else if (WHAT_ENTER_LOGIN == msg.what) {
				// WHAT_ENTER_LOGIN comes from checkUser when no usable stored user is found.
				UiTools.forwardTargetActivity(WelcomeActivity.this, LoginActivity.class, null, true);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UiTools.hideTitle(this);
		setContentView(R.layout.welcome);

		Log.d("WelcomeActivity------->onCreate");
		Log.v("WelcomeActivity------->startService 100001");

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		 int height = dm.heightPixels;
		  
		Log.d(dm.widthPixels+"----------dm--------"+dm.heightPixels);
		TextView tv = (TextView)findViewById(R.id.tvAD);
		
		String action = this.getIntent().getAction();
		// When launched from another app's call button, the wait is skipped, the user is checked
		// at once and no timer is started.
		if (action != null && action.indexOf("CALL_BUTTON") != -1) {
			//如果是其他应用调用点击按钮拨打电话
			checkUser();
		} else {
			startWaitingBar();
		}
		
		// Started on both paths, so it runs alongside the timer or the immediate check.
		new InitThread(this, handler).start();
	}
	
	/**
	 * Holds the stored user; it counts as registered only with both a non-empty IMSI and a
	 * non-empty phone number.
	 */
	private UserInfoBean userInfo = null;
	
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
			
			switch(msg.what){
			// Message 0 shows a long toast about the SMS used to verify the phone number; other
			// messages are ignored.
			case 0:
				Log.e("--dev---系统将发送一条短信用以认证手机号码（短信费由运营商收取）---------------");
				Toast.makeText(getApplicationContext(), "系统将发送一条短信用以认证手机号码（短信费由运营商收取）",
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			
		}
	};
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.d("WelcomeActivity-------->onDestroy");
		// Stops further ticks; the timer is null when the call-button path skipped it.
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	
	private void startWaitingBar(){
		TimerTask task = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = WHAT_WAIT;
				
				if(waitHandler != null){
					waitHandler.sendMessage(message);
				}
			}
		};
	
		// The daemon flag keeps the timer from holding the process alive; the first tick fires
		// after WAIT_DELAY, then every WAIT_PERIOD.
		timer = new Timer(true);
		timer.schedule(task, WAIT_DELAY, WAIT_PERIOD);
	}
	
	private void setLoadingText(){
		if(waitTextView != null){
			CharSequence txt = waitTextView.getText();
			if(txt == null || txt.length() == 0){
				waitTextView.setText(R.string.loading);
			}else{
				int length = txt.length();
				if(length == 8){
					waitTextView.setText("正在启动中.");
				}else if(length == 7){
					waitTextView.setText("正在启动中...");
				}else{
					waitTextView.setText("正在启动中..");
				}
			}
		}
	}
	
	
	private void checkUser(){
		//获取当前IMSI号
		String currentIMSI =Tools.getSIMIMSI(this.getSystemService(Context.TELEPHONY_SERVICE));
		Log.d("currentIMSI------------------->" + currentIMSI);
		
		
		// Set before the service starts, then overwritten with the stored IMSI when the user
		// matches.
		AccountInfo.IMSI = currentIMSI;
		
		//获取SessionId
		getSessionId();
		
		// Started on every check whatever the outcome, with the update key in the "key" extra and
		// limited to this package.
		Intent gotoService = new Intent(talrivelService.SERVICE_NAME).setPackage(getPackageName());
		Bundle bundle = new Bundle();
		bundle.putInt("key", talrivelService.UPDATE_APP_SIGLE);
		gotoService.putExtras(bundle);
		
		startService(gotoService);

		Log.d("checkUser before----->" + currentIMSI);
		Log.d("AccountInfo.IMSI----->" + AccountInfo.IMSI);
		
		Log.d("checkUser after----->" + currentIMSI);

		//该用户信息是否存在
		userInfo = UserInfoTools.getUserInfo(this);		
		//存在判断IMSI
		if(userInfo != null && !Tools.isEmpty(userInfo.getIMSI()) && !Tools.isEmpty(userInfo.getPhoneNumber())){
			Log.d("===========================>");
			//如果手机号码存在，并且IMSI为当前手机的IMSI号
			if(currentIMSI.equals(userInfo.getIMSI())){
				AccountInfo.MOBILE = userInfo.getPhoneNumber();
				AccountInfo.IMSI = userInfo.getIMSI();
				ConfigDAO configDAO = new ConfigDAO(this);
				String qcValue = configDAO.getValueByKey("qc");
				Log.d("++++++++++++++++++++++++++======="+qcValue);
				// "qc" and "gsd" get "1" only when no value is stored; deleting first keeps one
				// row per key.
				if(qcValue == null){
					configDAO.deleteValueByKey("qc");
					configDAO.insert("qc", "1");
				}
				String gsdValue = configDAO.getValueByKey("gsd");
				Log.d("-----------------------=========++++"+gsdValue);
				if(gsdValue == null){
					configDAO.deleteValueByKey("gsd");
					configDAO.insert("gsd", "1");
				}
				startApp();				 
				//启动应用
			}else{//用户重新更改SIM卡，提示重新注册
				 //登录进入注册页面,提示更换SIM卡
				Log.d("WelcomeActivity--------> go to LoginActivity(Changed SIM Card)");
				changedSIM(currentIMSI);
			}
		}else{
			//需要注册，进入注册页面
			Log.d("WelcomeActivity-------->No register");
			Message msg = new Message();
			msg.what = WHAT_ENTER_LOGIN;
			waitHandler.sendMessage(msg);
		}
	}
	
	//获取SessionId
	private void getSessionId(){
		// An empty or missing "sesId" leaves AccountInfo.SESSION as it was; failures are logged,
		// not rethrown.
		try{
			ConfigDAO dao = new ConfigDAO(this);
			String ses = dao.getValueByKey("sesId");
			Log.d("Ses------------->"+ses);
			if(!Tools.isEmpty(ses)){
				AccountInfo.SESSION = ses;
			}
		}catch(Exception e){
			Log.e(Tools.class, e);
		}
	}
	
	private void startApp(){
		//进入主界面
		UiTools.forwardTargetActivity(this, MainActivity.class, null, true);
	}
	
	private void initAddrBook(){
		//sync address book
		UiTools.startSyncAddrBook(this);
	}
	
	/**
	 * Every choice clears the stored user data and opens LoginActivity. The "登录已有帐号" button and a
	 * cancel also store "is_update_listen" as "1", while "重新注册" does not.
	 */
	private void changedSIM(String imsi){
		final MyDialog dialog = new MyDialog(this);
		dialog.setMessage("您已换SIM卡，是否需要重新注册(将清空之前用户的数据)？ \n 如仍需使用已有账号可直接登录并修改“接听号码”为此新手机号码。");
		dialog.setCancelOnClickListener("登录已有帐号", true, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				clearDB();
				//进入注册页面
				ConfigDAO configDAO = new ConfigDAO(WelcomeActivity.this);
				configDAO.insert("is_update_listen", "1");
				
				UiTools.forwardTargetActivity(WelcomeActivity.this, LoginActivity.class, null, true);
			}
		});
		
		dialog.setConfirmOnClickListener("重新注册", true, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				clearDB();
				//进入注册页面
				UiTools.forwardTargetActivity(WelcomeActivity.this, LoginActivity.class, null, true);
			}
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// Clears the data before dismissing, as the buttons do after dismissing, so all
				// three exits leave the same cleared state.
				clearDB();
				dialogInterface.dismiss();
				ConfigDAO configDAO = new ConfigDAO(WelcomeActivity.this);
				configDAO.insert("is_update_listen", "1");
				UiTools.forwardTargetActivity(WelcomeActivity.this, LoginActivity.class, null, true);
			}
		});
		
		dialog.show();
	}
	
	/**
	 * 清空用户信息
	 */
	private void clearDB(){
		//清数据
		UserInfoTools.clearDB(this);
	}
}
