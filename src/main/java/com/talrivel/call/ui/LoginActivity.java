/*
 * Runs the login screen. It collects a phone number, a PIN and a digits-only password, checks
 * them, and hands them to a background LoginThread that posts them to "user/login.html?". The
 * thread reports back through the Handler built in initHandler, and the message code picks the
 * outcome: success saves the account through storeUserInfo and moves to MainActivity, failure
 * shows the server's or a network error text, and code 24 offers registration. onCreate also
 * registers the shared update receiver, and onDestroy unregisters it.
 */
package com.talrivel.call.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.MyApplication;
import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.db.UserInfoDAO;
import com.talrivel.call.net.INetHandler;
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

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * These three fields are read and checked only when the login button is clicked.
	 */
	private EditText etUserId, etPwd, etPin;
	private Button bnLogin; // 登录按钮

	private TextView tvForgotPwd; // 忘记密码
	/**
	 * 注册，忘记密码 值
	 */
	private static final int RIGSTER_SIGLE = 7;
	/**
	 * FORGET_PWD_SIGLE is sent as "rigster_sigle" to RequestActiveCodeActivity, while
	 * RIGSTER_SIGLE is compared with pwdSigle to add the AT parameter.
	 */
	private static final int FORGET_PWD_SIGLE = 9;

	/**
	 * Never null after steupViews runs, because a missing IMSI becomes "". The "Sim" request
	 * parameter therefore always has a value.
	 */
	private String imsi = null; // 手机卡序列号
	/**
	 * When set by onClick, this holds the output of Tools.SelfEncoder, not the typed text, and
	 * storeUserInfo saves whatever is here.
	 */
	private String password = null; // 密码

	private String pin;
	private InputMethodManager imm; // 隐藏软键盘
	private String phoneNumber; // 用户名

	FeixunDialog yjDialog = null; // 用于弹出相应对话框
	private Handler handler;
	private UpdateVersionReceiver updateReceiver;
	
	/**
	 * Taken from the "curr_sigle" extra and stays 0 without extras; only the value 7
	 * (RIGSTER_SIGLE) changes the login request.
	 */
	private int pwdSigle = 0; //密码的方式

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.button_login, 1);
		setContentView(R.layout.login);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// A number passed in by the caller takes precedence, and the SIM is queried only when
			// this is empty.
			phoneNumber = bundle.getString("curr_phone");
			pwdSigle = bundle.getInt("curr_sigle");
		}

		// 手机号码可能会为空
		if (Tools.isEmpty(phoneNumber)) {
			phoneNumber = Tools.getSIMPhoneNumber(getSystemService(Context.TELEPHONY_SERVICE));
		}
		// filterNumber is applied to either source, so the user field is prefilled with the
		// filtered form.
		phoneNumber = Tools.filterNumber(phoneNumber);

		// 初始化控件
		steupViews();

		// 初始化Handler
		initHandler();

		// A single shared receiver instance is pointed at this activity. Its registration here is
		// paired with the unregister in onDestroy.
		updateReceiver = UpdateVersionReceiver.getInstance();
		updateReceiver.setActivity(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.JX_APP_UPDATE");
		registerReceiver(updateReceiver, filter);
	}

	/**
	 * 初始化控件
	 */
	private void steupViews() {
		etUserId = (EditText) findViewById(R.id.et_userid);
		// Prefills the user field only when a number is known.
		if (!"".equals(phoneNumber)) { // 手机号码
			etUserId.setText(phoneNumber);
		}
		etPwd = (EditText) findViewById(R.id.et_pwd); // 密码
		// pin
		etPin = (EditText) findViewById(R.id.et_pin);

		tvForgotPwd = (TextView) findViewById(R.id.forgotpwd_link);
		tvForgotPwd.setText(Html.fromHtml("<u>" + getString(R.string.button_forgotpwd) + "</u>"));
		bnLogin = (Button) findViewById(R.id.bt_login);
		bnLogin.setOnClickListener(this);

		// Read once at setup and reused for every login attempt and for storeUserInfo.
		imsi = Tools.getSIMIMSI(getSystemService(Context.TELEPHONY_SERVICE));
		if (imsi == null) {
			imsi = "";
		}
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); // 隐藏软键盘
	}

	/**
	 * 初始化Handler
	 */
	private void initHandler() {
		// The Handler is created on the UI thread during onCreate, so handleMessage runs there
		// even though LoginThread sends from the background; that is what lets it show dialogs and
		// change views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// obj carries text: "OK" on success, the server's "msg" field, or a network error
				// string.
				final String msgStr = msg.obj.toString();
				switch (msg.what) {
				case NetConstant.WHAT_OK: // 登录成功
					Log.d("LoginActivity------------------>登录  WHAT_OK");
					storeUserInfo();
					break;
				case NetConstant.WHAT_FAILED: // 登录失败
					Log.d("LoginActivity------------------>WHAT_FAILED");
					if (!Tools.isEmpty(msgStr)) {
						UiTools.alertMessage(LoginActivity.this, msgStr);
					}
					break;
				// Confirming only replaces the user field and phoneNumber with msgStr; nothing is
				// resent, so the user must press login again.
				case 16: // 确认后使用返回的号码
					final MyDialog accountDialog = new MyDialog(LoginActivity.this);
					final String message = Tools.getResponseMessage(null, 16);
					accountDialog.setMessage(message);
					accountDialog.setCancelOnClickListener("取消", false, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							accountDialog.dismiss();
						}
					});
					accountDialog.setConfirmOnClickListener("确定", true, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							accountDialog.dismiss();
							etUserId.setText(msgStr);
							phoneNumber = msgStr;
						}
					});
					accountDialog.show();
					break;
				// LoginThread sends code 24 when the server returns ret 24. Confirming records
				// this activity with MyApplication.addActivity and opens RegisterActivity.
				case 24: // 没注册，提示注册
					final MyDialog registerDialog = new MyDialog(LoginActivity.this);
					registerDialog.setMessage("您还没注册，是否注册？");
					registerDialog.setCancelOnClickListener("取消", true, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							registerDialog.dismiss();
						}
					});
					registerDialog.setConfirmOnClickListener("确定", true, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							registerDialog.dismiss();
							MyApplication.addActivity(LoginActivity.this);
							UiTools.forwardTargetActivity(LoginActivity.this, RegisterActivity.class, null, false);
						}
					});
					registerDialog.show();
					break;
				// Sets phoneNumber from msgStr and a fixed password, so the confirm button calls
				// storeUserInfo directly without a network login; pin keeps whatever onClick last
				// stored.
				case 27: // 一键注册成功，进入登录
					Log.d("LoginActivity------------------>一键注册 ok");
					phoneNumber = msgStr;
					password = "198708";
					final MyDialog successDialog = new MyDialog(LoginActivity.this);
					successDialog.setMessage(getResources().getString(R.string.reg_risger_tx));
					successDialog.setCancelOnClickListener("", false, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							successDialog.dismiss();
						}
					});
					successDialog.setConfirmOnClickListener("马上登录", true, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							successDialog.dismiss();
							storeUserInfo();
						}
					});
					successDialog.show();
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * 保存用户信息
	 */
	private void storeUserInfo() {
		UserInfoDAO userInfoDAO = null;
		try {
			Log.d("LoginActivity storeUserInfo------------------------>");
			// The static AccountInfo fields are set first, so the account is available in memory
			// even if a later database step throws.
			AccountInfo.MOBILE = phoneNumber;
			AccountInfo.PIN = pin;
			AccountInfo.PASSWORD = password;
			AccountInfo.IMSI = imsi;
			userInfoDAO = new UserInfoDAO(this);
			// deleteAll before insert leaves exactly one stored user row.
			userInfoDAO.deleteAll();
			userInfoDAO.insert(phoneNumber, pin, imsi, password);
			//插入默认配置
			ConfigDAO configDAO = new ConfigDAO(this);
			// Each key is deleted and then inserted, so after login every one of these config keys
			// holds a single value "1".
			configDAO.deleteValueByKey("qx");
			configDAO.insert("qx", "1");
			configDAO.deleteValueByKey("ac");
			configDAO.insert("ac", "1");
			configDAO.deleteValueByKey("qc");
			configDAO.insert("qc", "1");
			configDAO.deleteValueByKey("gsd");
			configDAO.insert("gsd", "1");
			
			UiTools.startSyncAddrBook(getApplicationContext());
			UiTools.forwardTargetActivity(LoginActivity.this, MainActivity.class, null, true);
		} catch (Exception e) {
			// Any failure here shows REQUEST_FAILED and keeps the user on this screen; the finally
			// block still closes userInfoDAO.
			Log.e(getClass(), e);
			UiTools.alertMessage(LoginActivity.this, NetConstant.REQUEST_FAILED);
		} finally {
			if (userInfoDAO != null) {
				userInfoDAO.close();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_login:
			// Hides the keyboard before any check, so the toasts and animations are not covered.
			imm.hideSoftInputFromWindow(bnLogin.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏软键盘
			if ((etUserId == null) || (etPwd == null) || (etPin == null)) {
				Toast.makeText(LoginActivity.this, R.string.reg_alert_2, Toast.LENGTH_SHORT).show();
				return;
			}
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.edittx_shape);
			CharSequence uid = etUserId.getText();
			if (uid == null) { // 手机号码
				Toast.makeText(LoginActivity.this, R.string.req_msg7, Toast.LENGTH_SHORT).show();
				etUserId.startAnimation(anim);
				return;
			} else if (uid.length() != 11) {
				Toast.makeText(LoginActivity.this, R.string.req_msg10, Toast.LENGTH_SHORT).show();
				etUserId.startAnimation(anim);
				return;
			}
			// Checks run in order (number, then PIN, then password), and the first failure stops
			// the click.
			CharSequence uPin = etPin.getText(); // 验证码
			if ((uPin == null) || (uPin.length() <= 0)) {
				Toast.makeText(LoginActivity.this, R.string.req_msg21, Toast.LENGTH_SHORT).show();
				etPin.startAnimation(anim);
				return;
			} else if (!uPin.toString().matches("^[0-9]+$")) {
				Toast.makeText(LoginActivity.this, "您输入的密码不合法，仅允许输入数字。", Toast.LENGTH_SHORT).show();
				etPin.setText("");
				etPin.requestFocus();
				etPin.startAnimation(anim);
				return;
			}
			CharSequence upwd = etPwd.getText(); // 密码
			if ((upwd == null) || (upwd.length() <= 0)) { //为空的情况下
				Toast.makeText(LoginActivity.this, R.string.req_msg9, Toast.LENGTH_SHORT).show();
				etPwd.startAnimation(anim);
				return;
			} else if (!upwd.toString().matches("^[0-9]+$")) {
				Toast.makeText(LoginActivity.this, "您输入的密码不合法，仅允许输入数字。", Toast.LENGTH_SHORT).show();
				etPwd.setText("");
				etPwd.requestFocus();
				etPwd.startAnimation(anim);
				return;
			}
			
			phoneNumber = uid.toString();
			pin = uPin.toString();
			// The password is encoded once here, and that encoded value is both sent to the server
			// and later stored.
			password = Tools.SelfEncoder(upwd.toString());
			Log.d("self------------>");
			// Blocks repeat taps until LoginThread's finally block makes the button clickable
			// again.
			bnLogin.setClickable(false);

			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("phone", phoneNumber));
			nameValuePairs.add(new BasicNameValuePair("pin", pin));
			nameValuePairs.add(new BasicNameValuePair("password", password));

			nameValuePairs.add(new BasicNameValuePair("Sim", imsi));
			nameValuePairs.add(new BasicNameValuePair("Sdk", android.os.Build.VERSION.SDK));
			nameValuePairs.add(new BasicNameValuePair("Model", android.os.Build.MODEL));
			nameValuePairs.add(new BasicNameValuePair("Brand", android.os.Build.BRAND));
			nameValuePairs.add(new BasicNameValuePair("Release", android.os.Build.VERSION.RELEASE));

			// Adds AT=1 only when the screen was opened with curr_sigle 7.
			if (RIGSTER_SIGLE == pwdSigle) { // 区分是否为注册成功后自动登录
				nameValuePairs.add(new BasicNameValuePair("AT", "1"));
			}

			NetPacket packet = new NetPacket();
			packet.setData(phoneNumber);
			packet.setParams(nameValuePairs);
			FeixunDialog feixunDialog = new FeixunDialog(this);
			feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置样式
			feixunDialog.setMessage("正在登录中...");
			feixunDialog.setCancelable(true);
			feixunDialog.show();
			// The progress dialog goes to the thread, which dismisses it once the request ends,
			// whatever the outcome.
			LoginThread loginThread = new LoginThread(packet, handler, feixunDialog);
			loginThread.start();
			break;

		case R.id.forgotpwd_link: // 忘记密码
			// Passes FORGET_PWD_SIGLE and the current number so the next screen knows it is
			// resetting a password.
			MyApplication.addActivity(LoginActivity.this);
			Bundle bundle = new Bundle();
			bundle.putInt("rigster_sigle", FORGET_PWD_SIGLE);
			bundle.putString("curr_phone", phoneNumber);
			UiTools.forwardTargetActivity(LoginActivity.this, RequestActiveCodeActivity.class, bundle, false);
			break;
			
		default:
			break;
		}
	}

	/**
	 * 登录验证(注册)线程
	 */
	class LoginThread extends Thread {
		private NetPacket packet = null;
		private Handler handler = null;
		private FeixunDialog dialog = null;

		public LoginThread(NetPacket packet, Handler handler, FeixunDialog dialog) {
			this.packet = packet;
			this.handler = handler;
			this.dialog = dialog;
		}

		@Override
		public void run() {
			// The message defaults to WHAT_FAILED, and only success or ret 24 changes what; every
			// other branch sets just the text.
			Message msg = new Message();
			msg.what = NetConstant.WHAT_FAILED;
			String uri = "user/login.html?";
			INetHandler netHandler = null;
			try {
				// Connection and read timeouts are 30000 ms each.
				netHandler = NetHandlerFactory.createGetToJson(LoginActivity.this, 30000, 30000);
				dialog.setNetHandler(netHandler);
				NetPacket netPacket = netHandler.doPost(packet, uri);

				if (netPacket == null) {
					msg.obj = "网络无响应，请求失败，请稍候重试";
				} else {
					int responseCode = netPacket.getResponseCode();
					if (HttpStatus.SC_OK == responseCode) {
						JSONObject json = netPacket.getResponseData();
						if (json == null) {
							msg.obj = "网络无响应，请求失败，请稍候重试";
						} else {
							// ret 0 means success and 24 means not registered; any other value
							// fails with the server's msg. A missing "ret" or "msg" throws a
							// JSONException, which lands in the generic Exception branch.
							int result = json.getInt("ret");
							if (0 == result) {
								msg.what = NetConstant.WHAT_OK;
								msg.obj = "OK";
								UiTools.parseLoginToast(json);
							} else {
								if (24 == result) {
									msg.what = 24;
								}
								msg.obj = json.getString("msg");
							}
						}
					} else {
						msg.obj = netHandler.getCause(responseCode);
					}
				}

			} catch (UnknownHostException e) {
				Log.e(LoginThread.class, e);
				msg.obj = "无法连接，请确认网络正常（错误代码：0003）";
			} catch (ClientProtocolException e) {
				Log.e(LoginThread.class, e);
				msg.obj = NetConstant.CLIENT_PROTOCOL;
			} catch (IOException e) {
				Log.e(LoginThread.class, e);
				// Timeouts are told apart inside the IOException branch. UnknownHostException and
				// ClientProtocolException are caught earlier because they are more specific.
				if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
					msg.obj = "连接超时，请确认网络正常（错误代码：0005）";
				} else {
					msg.obj = "无法连接，请确认网络正常（错误代码：0004）";
				}
			} catch (Exception e) {
				Log.e(LoginThread.class, e);
				msg.obj = "请求失败，请稍候重试";
			} finally {
				// This runs on the background thread, so the button is re-enabled through post
				// onto the UI thread.
				bnLogin.post(new Runnable() {
					@Override
					public void run() {
						bnLogin.setClickable(true);
					}
				});
				// The result message is sent before the dialog is dismissed.
				if (handler != null) {
					handler.sendMessage(msg);
				}
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so touches are never consumed and pass on to the view.
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}
	}

}
