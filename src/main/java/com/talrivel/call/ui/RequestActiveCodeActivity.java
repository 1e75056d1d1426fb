/*
 * Drives a phone-number screen that, depending on the integer mode passed in the starting intent,
 * registers, requests a new password by SMS, or requests a verification code and then submits it.
 * onClick validates each tap, builds a NetPacket of form parameters and runs GetSdRisgerTask. The
 * task posts in the background and reduces the reply to "OK" or a message string. onPostExecute
 * then turns that into a toast, a countdown, a dialog raised through the handler, or a move to
 * another activity. A static map keyed by phone number plus mode holds the time of each success,
 * so a repeat request within five minutes only shows a reminder. The countdown runs on a daemon
 * Timer whose ticks are posted to the same handler, which owns the remaining-seconds counter.
 */
package com.talrivel.call.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.IOCancelledException;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.utils.FeixunDialog;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 注册触发验证码
 */
public class RequestActiveCodeActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {
	private Button btnGetAc;// 获取验证码按钮

	private Button btnOk;// 注册按钮

	private EditText etPhoneNum;// 手机号码

	private EditText etActiveCode;// 验证码

	/**
	 * Rewritten on every button tap; the task builds its record key from this field when the reply
	 * arrives rather than keeping its own copy of the number.
	 */
	private String phoneNumStr = "";

	private String activeCodeStr = "";

	private ScrollView sv;

	private InputMethodManager imm;

	private Timer timer;

	/**
	 * Only one request runs at a time: a new tap cancels and drops the previous task before
	 * starting another.
	 */
	private GetSdRisgerTask task;

	private UpdateVersionReceiver updateReceiver;// 监听

	private final static int UPDATE_GETCODE_BTN = 1;

	private static final int WAIT_PERIOD = 1000;// 每秒跳一次

	private static final int WAIT_DELAY = 1000;// 1秒

	private final static long WITHIN = 300000;// 5分钟

	/**
	 * Static, so it outlives this activity and is shared by every instance in the process; maps
	 * the phone number joined with the mode number to the time in milliseconds of the last
	 * success, e.g. "12345678901" with mode 7 gives the key "123456789017".
	 */
	private static Hashtable<String, Long> record = new Hashtable<String, Long>();

	private String currentIMSI = "";// 获取机卡的IMSI

	/**
	 * Mode from the starting intent, 0 when no extras are given: 7 and 8 get their own layouts and
	 * URLs, any other value shows the code-entry layout.
	 */
	private int opSilge = 0;

	/**
	 * Looked up only in mode 7, so it stays null otherwise and the agreement check in onClick is
	 * skipped.
	 */
	private CheckBox cbYes;

	private TextView tvXy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The mode has to be read before super.onCreate, because it chooses the title resource
		// passed to the base class.
		Intent racIntent = getIntent();
		Bundle bundle = racIntent.getExtras();
		if (null != bundle) {
			phoneNumStr = bundle.getString("curr_phone");
			opSilge = bundle.getInt("rigster_sigle");
		}
		Log.d("opSilge-------------------->" + opSilge);
		// Read once here and sent only with the mode 7 request.
		currentIMSI = Tools.getSIMIMSI(getSystemService(Context.TELEPHONY_SERVICE));
		if (7 == opSilge) {
			super.onCreate(savedInstanceState, R.string.button_reg, 1);
		} else {
			super.onCreate(savedInstanceState, R.string.retrieve_pwd_tx, 1);
		}

		setContentView(R.layout.request_active_code);
		// The receiver is a shared instance, so it is pointed at this activity before registering;
		// onDestroy unregisters it.
		updateReceiver = UpdateVersionReceiver.getInstance();
		// 设置接收器所在的界面
		updateReceiver.setActivity(this);
		// 过滤条件
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.JX_APP_UPDATE");
		registerReceiver(updateReceiver, filter);
		// Runs after setContentView so the view lookups find the inflated layout.
		steupViews();
	}

	/**
	 * 初始化控件
	 */
	private void steupViews() {
		etPhoneNum = (EditText) findViewById(R.id.phone_num_et);
		etActiveCode = (EditText) findViewById(R.id.active_code_et);
		btnGetAc = (Button) findViewById(R.id.get_active_code_btn);
		btnOk = (Button) findViewById(R.id.request_active_code_ok);
		etPhoneNum.setOnClickListener(this);
		btnGetAc.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		// Prefills the field only when a number arrived in the extras.
		if (!"".equals(phoneNumStr)) {
			etPhoneNum.setText(phoneNumStr);
		}
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sv = (ScrollView) findViewById(R.id.scrollView_rac);
		// Touching the scroll area hides the keyboard, see onTouch.
		sv.setOnTouchListener(this);
		LinearLayout lyYes = (LinearLayout) findViewById(R.id.ly_yes);
		LinearLayout ly_tips=(LinearLayout) findViewById(R.id.ly_tips);
		// Mode 7 keeps the agreement row and wires its link; mode 8 hides the tips and agreement
		// rows; every other mode shows the code-entry row and hides the registration and agreement
		// rows.
		if(opSilge==7){
			cbYes=(CheckBox) findViewById(R.id.cb_yes_or_on);
			tvXy=(TextView) findViewById(R.id.tv_xy);
			tvXy.setOnClickListener(this);
		}else if(opSilge==8){
			ly_tips.setVisibility(View.GONE);
			lyYes.setVisibility(View.GONE);
			btnGetAc.setText("获取密码");
		}else{
			LinearLayout lyYzm=(LinearLayout) findViewById(R.id.ly_yzm);
			lyYzm.setVisibility(View.VISIBLE);
			LinearLayout llZc=(LinearLayout) findViewById(R.id.ly_zc);
			llZc.setVisibility(View.GONE);
			lyYes.setVisibility(View.GONE);
			btnGetAc.setText("获取验证码");
		}
	}

	@Override
	public void onClick(View v) {
		// Loaded on every click but only played on a field that failed validation.
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.edittx_shape);
		switch (v.getId()) {
		case R.id.get_active_code_btn:
			imm.hideSoftInputFromWindow(btnGetAc.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			phoneNumStr = etPhoneNum.getText().toString().trim();
			// Only the length is checked, so any 11 characters pass, digits or not.
			if (!"".equals(phoneNumStr) && 11 == phoneNumStr.length()) {

				// cbYes is non-null only in mode 7, so only registration requires the agreement
				// box.
				if (cbYes!=null&& !cbYes.isChecked()) {
					Toast.makeText(this, "请您同意《用户协议》！", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// Mode 9 is never held back. Example: key saved at time T; a tap at T+120000 ms
				// gives 120000 < 300000, so only the reminder shows; from T+300000 the request
				// goes out.
				String recordKey = phoneNumStr + opSilge;
				// 五分钟内已成功请求过则只提示
				if (opSilge != 9 && record.containsKey(recordKey)) {
					long rt = record.get(recordKey);
					long now = System.currentTimeMillis();
					if ((now - rt) < WITHIN) {
						alertTips();
						return;
					}
				}

				// Stays disabled until onPostExecute re-enables it, so a second request cannot be
				// fired while one is in flight.
				btnGetAc.setEnabled(false);
				// A task cancelled this way gets onCancelled instead of onPostExecute, so the
				// button state is restored by the new task.
				if (task != null) {
					task.cancel(true);
					task = null;
				}
				NetPacket packet = new NetPacket();
				packet.setData(phoneNumStr);
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("Phone", phoneNumStr));
				// Mode 7 adds the SIM IMSI and device details with AT 1, mode 8 sends AT 3, and
				// every other mode sends A 0.
				if (7 == opSilge) {
					params.add(new BasicNameValuePair("SIM", currentIMSI));
					params.add(new BasicNameValuePair("SDK", Build.VERSION.SDK));
					params.add(new BasicNameValuePair("MODEL", Build.MODEL));
					params.add(new BasicNameValuePair("BRAND", Build.BRAND));
					params.add(new BasicNameValuePair("RELEASE", Build.VERSION.RELEASE));
					params.add(new BasicNameValuePair("AT", "1"));
				} else if (8 == opSilge) {
					params.add(new BasicNameValuePair("AT", "3"));
				} else {
					params.add(new BasicNameValuePair("A", "0"));
				}
				packet.setParams(params);
				// The mode is handed to the task, which picks the dialog text, URL and success
				// handling from it.
				task = new GetSdRisgerTask(this, opSilge);
				task.execute(packet);
			} else {
				etPhoneNum.setText("");
				etPhoneNum.setFocusable(true);
				Toast.makeText(this, "请输入正确的11位手机号码！", Toast.LENGTH_SHORT)
						.show();
				etPhoneNum.startAnimation(animation);
			}
			break;
		case R.id.request_active_code_ok:
			imm.hideSoftInputFromWindow(btnOk.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			phoneNumStr = etPhoneNum.getText().toString().trim();
			activeCodeStr = etActiveCode.getText().toString().trim();
			if (!"".equals(phoneNumStr) && 11 == phoneNumStr.length()) {
				// The code must be exactly 4 characters after trimming.
				if (!"".equals(activeCodeStr) && 4 == activeCodeStr.length()) {
					// Blocked with setClickable, which onPostExecute undoes.
					btnOk.setClickable(false);
					if (task != null) {
						task.cancel(true);
						task = null;
					}
					// Mode 11 matches none of 7, 8 or 9, so the task posts to the check URL and,
					// on success, moves on to SetPwdActivity.
					task = new GetSdRisgerTask(this, 11);
					NetPacket packetSubmit = new NetPacket();
					packetSubmit.setData(phoneNumStr);
					ArrayList<BasicNameValuePair> paramsSubmit = new ArrayList<BasicNameValuePair>();
					paramsSubmit
							.add(new BasicNameValuePair("Phone", phoneNumStr));
					paramsSubmit.add(new BasicNameValuePair("YZM",
							activeCodeStr));
					packetSubmit.setParams(paramsSubmit);
					task.execute(packetSubmit);
				} else {
					etActiveCode.setText("");
					etActiveCode.startAnimation(animation);
					Toast.makeText(this, "请输入正确的4位注册码！", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				etPhoneNum.setText("");
				Toast.makeText(this, "请输入正确的11位手机号码！", Toast.LENGTH_SHORT).show();
				etPhoneNum.startAnimation(animation);
			}
			break;
		case R.id.tv_xy:
			// Only reachable in mode 7, the only mode that wires this view.
			UiTools.forwardBrowser(this, "http://www.agreement-host.example/server/agreement.html");
			break;
		}
	}

	/**
	 * 异步获取验证码
	 */
	@SuppressWarnings("rawtypes")
	class GetSdRisgerTask extends AsyncTask<NetPacket, Integer, String> {
		/**
		 * Created and shown in the constructor, so it appears as soon as the task is built on the
		 * UI thread; onPostExecute dismisses it.
		 */
		private FeixunDialog dialog;

		/**
		 * Set by the constructor; selects the dialog text, the URL and the success handling.
		 */
		private int requestSilge = -1;

		public GetSdRisgerTask(Context context, int silge) {
			Log.d("=====================> GetSdRisgerTask " + silge);
			requestSilge = silge;
			dialog = new FeixunDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if (silge == 7)
				dialog.setMessage("正在注册...");
			else if (silge == 8)
				dialog.setMessage("正在获取新密码...");
			else if (silge == 9)
				dialog.setMessage("正在获取验证码...");
			else
				dialog.setMessage("正在验证...");
			dialog.setCancelable(true);
			dialog.show();
		}

		/** 清除限制记录 */
		private void removeRecordData() {
			Log.d("GetSdRisgerTask---------------->removeRecordData");
			if (null != record) {
				// Uses the current number and this task's mode, so a failed request does not block
				// a retry within five minutes.
				String recordKey = phoneNumStr + requestSilge;
				record.remove(recordKey);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(NetPacket... params) {
			// Stays empty for null input, a cancelled transfer or any unexpected exception, and
			// onPostExecute treats empty as a failure.
			String result = "";
			try {
				if (null != params && null != params[0]) {
					NetPacket response;
					// Both limits are 30 seconds, given in milliseconds.
					INetHandler netHandler = NetHandlerFactory.createGetToJson(
							RequestActiveCodeActivity.this, 30 * 1000, 30 * 1000);
					if (7 == requestSilge) {
						response = netHandler.doPost(params[0],
								NetConstant.URL_GET_PWD);
					} else if (8 == requestSilge) {
						response = netHandler.doPost(params[0],
								NetConstant.URL_RESET_PWD);
					} else if (9 == requestSilge) {
						response = netHandler.doPost(params[0],
								NetConstant.URL_GETACTIVECODE);
					} else {
						response = netHandler.doPost(params[0],
								NetConstant.URL_CHECK_ACTIVECODE);
					}

					// A null reply and an HTTP OK reply without JSON both yield the same retry
					// message.
					if(response==null){
						result = "网络无响应，请求失败，请稍候重试";
					}else{
						int rc = response.getResponseCode();
						if (rc == NetConstant.HTTP_OK) {
							JSONObject json = response.getResponseData();

							if (null != json) {
								// ret 0 becomes the marker "OK"; any other code becomes its
								// message text, which onPostExecute later matches against the
								// texts for codes 16 and 7. A missing ret throws and lands in the
								// last catch with an empty result.
								int retCode = json.getInt("ret");
								if (0 == retCode) {
									result = "OK";
								} else {
									result = Tools.getResponseMessage(json,
											retCode);
								}
							} else {
								result = "网络无响应，请求失败，请稍候重试";
							}
						} else {
							// Non-OK HTTP status codes are turned into text by the handler.
							result = netHandler.getCause(rc);
						}
					}
				}
			} catch (UnknownHostException e) {
				Log.e(getClass(), e);
				result = "无法连接，请确认网络正常（错误代码：0003）";
			} catch (ClientProtocolException e) {
				Log.e(getClass(), e);
				result = NetConstant.CLIENT_PROTOCOL;
			} catch (IOCancelledException se) {
				Log.e(getClass(), se);
			} catch (IOException e) {
				Log.e(getClass(), e);
				// Socket and connect timeouts share one message; every other I/O failure gets the
				// other.
				if (null != e
						&& ((e instanceof SocketTimeoutException) || (e instanceof ConnectTimeoutException))) {

					result = "连接超时，请确认网络正常（错误代码：0005）";
				} else {
					result = "无法连接，请确认网络正常（错误代码：0004）";
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Both buttons are restored before branching so every outcome leaves them usable; a
			// mode 9 success then disables the code button again inside startTimer.
			btnGetAc.setEnabled(true);
			btnOk.setClickable(true);
			dialog.dismiss();
			Message msg = new Message();
			Log.d("==========================> onPostExecute " + requestSilge);
			// The record is written only on success, keyed the same way as the check in onClick.
			if ("OK".equals(result)) {
				// 写入限制
				String recordKey = phoneNumStr + requestSilge;
				record.remove(recordKey);
				record.put(recordKey, System.currentTimeMillis());

				// Defaults to 7 so mode 7 gets the dialog offering RegisterActivity; mode 8
				// switches to 8, whose dialog finishes the activity instead.
				msg.what = 7;

				if (requestSilge == 7) {
					msg.obj = getResources().getString(R.string.reg_risger_tx);
					handler.sendMessage(msg);
				} else if (requestSilge == 8) {
					msg.what = 8;
					msg.obj = "密码已通过短信发送给您。请尽快修改密码。邀请好友使用星语有惊喜哟！";
					handler.sendMessage(msg);
				} else if (requestSilge == 9) {
					// 启动倒计时
					startTimer();
					Toast.makeText(RequestActiveCodeActivity.this,
							"验证码获取成功,请注意查收短信!", Toast.LENGTH_SHORT).show();
				} else {
					// Reached by the submit task and any mode besides 7, 8 and 9; passes the
					// screen's own mode on, not the task's.
					Log.d("==========================>" + opSilge);
					Bundle bundle = new Bundle();
					bundle.putString("curr_phone", phoneNumStr);
					bundle.putInt("curr_op", opSilge);
					UiTools.forwardTargetActivity(RequestActiveCodeActivity.this,
							SetPwdActivity.class, bundle, true);
				}
			} else {
				// 不成功需clear掉记录
				removeRecordData();
				// The result text is compared with the texts for response codes 16 and 7 to choose
				// a dialog leading to RegisterActivity; any other text, empty included, goes to a
				// plain alert.
				if (Tools.getResponseMessage(null, 16).equals(result)) {
					msg.what = 16;
					msg.obj = result;
					handler.sendMessage(msg);
				} else if (Tools.getResponseMessage(null, 7).equals(result)) {
					msg.what = 7;
					msg.obj = result;
					handler.sendMessage(msg);
				} else {
					UiTools.alertMessage(RequestActiveCodeActivity.this,result);
				}
			}
		}
	}

	/**
	 * 提示已获取过验证码
	 */
	private void alertTips() {
		// Shown instead of sending when the same number and mode succeeded within five minutes;
		// the second button leads to LoginActivity with curr_sigle 8. Any exception while building
		// the dialog is only logged.
		final MyDialog dialog=new MyDialog(this);
		try {
			if (opSilge == 7) {
				dialog.setMessage("您已注册成功，密码已通过短信发送给您。若五分钟内仍未收到短信，请重新注册。");
			}else if(opSilge==8){
				dialog.setMessage("您找回密码成功，密码已通过短信发送给您。若五分钟内仍未收到短信，请重新获取。");
			}else{
				dialog.setMessage("您获取验收码成功，验收码已通过短信发送给您。若五分钟内仍未收到短信，请重新获取。");
			}
			dialog.setConfirmOnClickListener("确认",  true, new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setCancelOnClickListener("马上登录",  true, new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Bundle bundle = new Bundle();
					bundle.putString("curr_phone", phoneNumStr);
					bundle.putInt("curr_sigle", 8);
					UiTools.forwardTargetActivity(RequestActiveCodeActivity.this,
							LoginActivity.class, bundle, true);
				}
			});
			dialog.show();
		} catch (Exception e) {
			Log.e(getClass(), e);
		}

	}

	private void startTimer() {
		// The Timer thread must not touch views, so each tick only posts UPDATE_GETCODE_BTN and
		// the handler updates the button on the UI thread. Ticks start after one second and repeat
		// every second; the daemon flag keeps the thread from holding the process open.
		btnGetAc.setEnabled(false);
		btnGetAc.setText("300秒倒计时");
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = UPDATE_GETCODE_BTN;
				if (null != handler) {
					handler.sendMessage(message);
				}
			}
		};
		timer = new Timer(true);
		timer.schedule(task, WAIT_DELAY, WAIT_PERIOD);
	}

	/**
	 * 更新ui
	 */
	private Handler handler = new Handler() {
		// Kept in the handler and reset to 300 only on reaching zero. Example: the first tick, one
		// second after startTimer, shows 299; the 300th tick, about 300 seconds in, hits 0,
		// restores the button and stops the timer.
		private int count = 300;

		@Override
		public void handleMessage(Message msg) {
			final int handlerS = msg.what;
			switch (handlerS) {
			case UPDATE_GETCODE_BTN:
				count--;
				if (count == 0) {
					count = 300;
					btnGetAc.setText("重新获取验证码");
					btnGetAc.setEnabled(true);
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					Toast.makeText(RequestActiveCodeActivity.this,
							"如果没收到短信请重新获取验证码！", Toast.LENGTH_SHORT)
							.show();
				} else {
					btnGetAc.setText(count + "秒倒计时");
				}
				break;
			// These three share one dialog; onPostExecute always sets msg.obj for them. The
			// confirm button finishes the activity for 8 and otherwise opens RegisterActivity with
			// the message code as curr_sigle.
			case 7:
			case 8:
			case 16:
				final MyDialog dialog = new MyDialog(RequestActiveCodeActivity.this);
				dialog.setMessage(msg.obj.toString());
				dialog.setCancelOnClickListener("取消", false,
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				dialog.setConfirmOnClickListener(handlerS == 7 ? "去注册" : "确定",
						true, new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								if (handlerS == 8) {
									finish();
								} else {
									Bundle bundle = new Bundle();
									bundle.putString("curr_phone", phoneNumStr);
									bundle.putInt("curr_sigle", handlerS);
									UiTools.forwardTargetActivity(
											RequestActiveCodeActivity.this,
											RegisterActivity.class, bundle,
											true);
								}
							}
						});
				dialog.show();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further ticks once the activity is gone, then releases the receiver registered in
		// onCreate.
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		// 解除广播接收器
		if (updateReceiver != null)
			unregisterReceiver(updateReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Defers entirely to the base class.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
		case R.id.scrollView_rac:
			imm.hideSoftInputFromWindow(sv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		}
		// Returning false leaves the touch unconsumed, so the scroll view still scrolls.
		return false;
	}

}
