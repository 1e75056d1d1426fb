/*
 * Collects a new password twice, checks it on the UI thread, and posts its MD5 digest to a server
 * through a background RegisterTask. The integer extra "curr_op" picks the flow. With 7 it posts
 * to the activation URL with SIM and device fields, and on success stores the account locally and
 * opens MainActivity. Any other value posts to the reset URL and shows a confirmation dialog
 * first. RegisterTask returns a message string, and onPostExecute turns it into a Handler message
 * whose code decides the dialog's confirm action. onClick writes encodePwdStr, currPhoneStr and
 * currentIMSI before the task starts, and storeUserInfo reads them later.
 */
package com.talrivel.call.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.db.UserInfoDAO;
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

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SetPwdActivity extends BaseActivity  implements View.OnClickListener,View.OnTouchListener{
	private EditText editPwd;
	private EditText editPwd1;
	private String encodePwdStr = "";
	private String pwdStr = "";
	private String pwdStr1 = "";
	private Button btnRegiser;
	private String currentIMSI;
	private String currPhoneStr;
	private String currentPIN;
	private InputMethodManager imm;
	private ScrollView sv;
	/**
	 * Read from "curr_op" with default 0: 7 selects the activation request, 9 only relabels the
	 * button, and every other value, 0 included, uses the reset URL.
	 */
	private int opSigle;
	/**
	 * Holds the most recently started request so a later click can cancel it before starting a new
	 * one.
	 */
	private RegisterTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.set_pwd_title, 1);
		setContentView(R.layout.set_pwd);
		Intent intent = getIntent();
		currPhoneStr = intent.getStringExtra("curr_phone");
		opSigle = intent.getIntExtra("curr_op", 0);
		// 获得IMSI
		currentIMSI = Tools.getSIMIMSI(this
				.getSystemService(Context.TELEPHONY_SERVICE));
		Log.d("==================>SetPwdActivity phone:"
				+ currPhoneStr);
		this.setViews();
	}

	private void setViews() {
		btnRegiser = (Button) findViewById(R.id.set_pwd_ok);
		// Only the label changes here; the request URL and fields depend solely on whether opSigle
		// is 7.
		if (9 == opSigle) {
			btnRegiser.setText("确认重设");
		}
		btnRegiser.setOnClickListener(this);
		editPwd = (EditText) findViewById(R.id.pwd_et_1);
		editPwd1 = (EditText) findViewById(R.id.pwd_et_2);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sv = (ScrollView) findViewById(R.id.scrollView_setpwd);
		// Touches on the scroll area go to onTouch, which hides the keyboard.
		sv.setOnTouchListener(this);
	}

	public void onClick(View v) {
		// 抖动动画
		Animation shakeAnimation = AnimationUtils.loadAnimation(this,
				R.anim.edittx_shape);
		switch (v.getId()) {
		case R.id.set_pwd_ok:
			imm.hideSoftInputFromWindow(btnRegiser.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// Both entries are trimmed before checking and hashing, so " abc123 " is treated as
			// "abc123".
			pwdStr = editPwd.getText().toString().trim();
			pwdStr1 = editPwd1.getText().toString().trim();
			// Checks run in this order and only the first failure is reported; for "abc" and "abd"
			// the user sees the length message, not the mismatch one.
			if ("".equals(pwdStr)) {
				Toast.makeText(this, "请输入密码。", Toast.LENGTH_SHORT).show();
				editPwd.requestFocus();
				editPwd.startAnimation(shakeAnimation);
			} else if ("".equals(pwdStr1)) {
				Toast.makeText(this, "请输入确认密码。", Toast.LENGTH_SHORT).show();
				editPwd1.requestFocus();
				editPwd1.startAnimation(shakeAnimation);
			} else if (pwdStr.length() < 6) {
				Toast.makeText(this, "密码长度不合法。", Toast.LENGTH_SHORT).show();
				editPwd.requestFocus();
				editPwd.startAnimation(shakeAnimation);
			} else if (!pwdStr.equals(pwdStr1)) {
				Toast.makeText(this, "两次密码输入不一致。", Toast.LENGTH_SHORT).show();
				editPwd.setText("");
				editPwd.startAnimation(shakeAnimation);
				editPwd1.startAnimation(shakeAnimation);
				editPwd1.setText("");
				editPwd.requestFocus();
			} else if (!pwdStr.matches("^[0-9A-Za-z]+$")) {
				Toast.makeText(this, "您输入的密码不合法，仅允许输入字母和数字。",
						Toast.LENGTH_SHORT).show();
				editPwd.setText("");
				editPwd.startAnimation(shakeAnimation);
				editPwd1.setText("");
				editPwd.requestFocus();
			} else if (!pwdStr1.matches("^[0-9A-Za-z]+$")) {
				Toast.makeText(this, "您输入的密码不合法，仅允许输入字母和数字。",
						Toast.LENGTH_SHORT).show();
				editPwd1.startAnimation(shakeAnimation);
				editPwd.setText("");
				editPwd1.setText("");
				editPwd1.requestFocus();
			} else {
				// The button stays disabled until onPostExecute re-enables it.
				btnRegiser.setClickable(false);
				// 通过MD5加密
				encodePwdStr = Tools.EncoderByMd5(pwdStr);
				NetPacket np = new NetPacket();
				np.setData(currPhoneStr);
				ArrayList<BasicNameValuePair> paras = new ArrayList<BasicNameValuePair>();
				paras.add(new BasicNameValuePair("phone", currPhoneStr));
				paras.add(new BasicNameValuePair("pin",currPhoneStr));
				// Only the MD5 digest is sent; the plain password stays in pwdStr.
				paras.add(new BasicNameValuePair("passwd", encodePwdStr));
				// 激活流程需附带SIM卡和设备信息
				if (7 == opSigle) {
					paras.add(new BasicNameValuePair("Sim", currentIMSI));
					// 添加设备信息数据(如主体信息)
					paras.add(new BasicNameValuePair("Sdk", Build.VERSION.SDK));
					paras.add(new BasicNameValuePair("Model", Build.MODEL));
					paras.add(new BasicNameValuePair("Brand", Build.BRAND));
					paras.add(new BasicNameValuePair("Release",Build.VERSION.RELEASE));
				}
				np.setParams(paras);
				// 防止连续点击，产生多次注册请求
				if (task != null) {
					// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the
					// newest task's result is acted on.
					task.cancel(true);
				}
				task = new RegisterTask(this);
				task.execute(np);
			}
			break;
		}
	}

	/**
	 * Returns "OK" on success and otherwise a user-facing message, which onPostExecute compares to
	 * decide the next screen.
	 */
	class RegisterTask extends AsyncTask<NetPacket, Integer, String> {
		FeixunDialog dialog;

		/**
		 * Runs on the UI thread from onClick, so the spinner is showing before the request begins.
		 */
		public RegisterTask(Context context) {
			dialog = new FeixunDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("正在设置密码...");
			dialog.setCancelable(true);
			dialog.show();
		}

		@Override
		protected String doInBackground(NetPacket... np) {
			// Stays empty if no packet was passed or the I/O was cancelled; an empty result falls
			// through to the alert branch.
			String ret = "";
			int responseCode = 0;
			int retCode = -1;
			// UnknownHostException and ClientProtocolException are subclasses of IOException, so
			// their clauses must come before the IOException clause to be reached.
			try {
				if (np != null && np[0] != null) {
					String requestUrl;
					if (7 == opSigle) {
						requestUrl = NetConstant.URL_ACTIVE_USER;
					  } else {
						requestUrl = NetConstant.URL_RESET_PWD;
					  }
					INetHandler handler = NetHandlerFactory.createGetToJson(
							SetPwdActivity.this, 30000, 30000);
					NetPacket response = handler.doPost(np[0], requestUrl);
					// A null response is reported with the same message as a 200 reply that has no
					// JSON body.
					if (response == null) {
						return "网络无响应，请求失败，请稍候重试";
					}
					responseCode = response.getResponseCode();
					// Only HTTP 200 bodies are parsed; other statuses are turned into text by
					// handler.getCause.
					if (responseCode == HttpStatus.SC_OK) {
						JSONObject data = response.getResponseData();
						if(data!=null){
							// getInt throws if "ret" is missing, which the final Exception clause
							// maps to NetConstant.REQUEST_FAILED.
							retCode = data.getInt("ret");
							if (retCode == 0) {
								ret = "OK";
							} else {
								ret = Tools.getResponseMessage(data, retCode);
							}
						}else{
							ret="网络无响应，请求失败，请稍候重试";
						}
					} else {
						ret = handler.getCause(responseCode);
					}
				}
			} catch (UnknownHostException e) {
				Log.e(getClass(), e);
				ret = "无法连接，请确认网络正常（错误代码：0003）";
			} catch (ClientProtocolException e) {
				Log.e(getClass(), e);
				ret = NetConstant.CLIENT_PROTOCOL;
			} catch (IOCancelledException e) {
				Log.e(getClass(), e);
			} catch (IOException e) {
				Log.e(getClass(), e);
				// Connect and read timeouts get message 0005; any other I/O failure gets 0004.
				if (e instanceof SocketTimeoutException
						|| e instanceof ConnectTimeoutException) {
					ret = "连接超时，请确认网络正常（错误代码：0005）";
				} else {
					ret = "无法连接，请确认网络正常（错误代码：0004）";
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
				ret = NetConstant.REQUEST_FAILED;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so the dialog and button can be touched here.
			dialog.dismiss();
			btnRegiser.setClickable(true);
			if ("OK".equals(result)) {
				// Activation stores the account at once, while a reset first shows dialog case 9,
				// whose confirm button also calls storeUserInfo.
				if (7 == opSigle){
					storeUserInfo();
				} else {
				    Message msg = new Message();
					msg.what = 9;
					msg.obj = "密码重设成功！";
					handler.sendMessage(msg);
				}
			} else if (Tools.getResponseMessage(null, 16).equals(result)) {
				Message msg = new Message();
				msg.what = 16;
				msg.obj = result;
				handler.sendMessage(msg);
			} else if (Tools.getResponseMessage(null, 19).equals(result)) {
				Message msg = new Message();
				msg.what = 19;
				msg.obj = result;
				handler.sendMessage(msg);
			} else {
				UiTools.alertMessage(SetPwdActivity.this, result);
			}
		}
	}

	/**
	 * Copies the account into the static AccountInfo fields, replaces the local user row, sets
	 * four config keys to "1", starts the address book sync and moves to MainActivity. Any
	 * exception shows the generic failure alert instead of navigating.
	 */
	private void storeUserInfo() {
		UserInfoDAO userInfoDao = null;
		try {
			// 保存注册手机号、PIN、IMSI值以便后面使用
			AccountInfo.MOBILE = currPhoneStr;
			AccountInfo.IMSI = currentIMSI;
			AccountInfo.PIN = currentPIN;
			AccountInfo.PASSWORD = encodePwdStr;
			// deleteAll runs before insert so the table holds only the newly registered account.
			userInfoDao = new UserInfoDAO(this);
			// 注册成功后，先删除此前的数据库记录表
			userInfoDao.deleteAll();
			// 注册成功后，再向本地数据库写注册信息（手机号码，PIN，IMSI，PASS）
			userInfoDao.insert(currPhoneStr, currentPIN, currentIMSI,
					encodePwdStr);
			// 插入默认配置
			ConfigDAO configDAO = new ConfigDAO(this);
			for (String key : new String[] { "qx", "ac", "qc", "gsd" }) {
				// Deleting before inserting leaves one value of "1" per key, whether or not the
				// key existed.
				configDAO.deleteValueByKey(key);
				configDAO.insert(key, "1");
			}
			UiTools.startSyncAddrBook(getApplicationContext());
			UiTools.forwardTargetActivity(this, MainActivity.class, null, true);
		} catch (Exception e) {
			Log.e(getClass(), e);
			UiTools.alertMessage(this, NetConstant.REQUEST_FAILED);
		} finally {
			// Closed in finally so the database is released even when insert or navigation throws.
			if (userInfoDao != null) {
				userInfoDao.close();
			}
		}
	}

	private int getDomeSigle(String key) {
		ConfigDAO configDao = null;
		int retCode = -1;
		try {
			configDao = new ConfigDAO(this);
			String value = configDao.getValueByKey(key);
			if (value == null)
				retCode = -1;
			else
				retCode = Integer.valueOf(value);
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			if (configDao != null) {
				configDao.close();
			}
		}
		return retCode;
	}

	// 避免弹出键盘点击事件不响应
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.scrollView_setpwd)
			imm.hideSoftInputFromWindow(sv.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		// Returning false lets the scroll view still handle the touch after the keyboard is
		// hidden.
		return false;
	}

	/**
	 * Created on the main thread, so dialogs are built there. Every message gets a cancel button,
	 * and msg.what decides the confirm action; msg.obj must be non-null because its text becomes
	 * the dialog message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			MyDialog dialog = new MyDialog(SetPwdActivity.this);
			dialog.setMessage(msg.obj.toString());
			dialog.setCancelOnClickListener("取消", false,
					new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			switch (msg.what) {
			// Shown after a successful reset; confirming stores the account the same way
			// activation does.
			case 9:
				dialog.setConfirmOnClickListener("确定", true,
						new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
								storeUserInfo();
							}
						});
				break;
			// Code 16 sends the user to LoginActivity with the phone number.
			case 16:
				dialog.setConfirmOnClickListener("确定", true,
						new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
								Bundle bundle = new Bundle();
								bundle.putString("curr_phone", currPhoneStr);
								UiTools.forwardTargetActivity(SetPwdActivity.this,
										LoginActivity.class, bundle, true);
							}
						});
				break;
			// Code 19 sends the user to RequestActiveCodeActivity with the phone number and the
			// current opSigle under "rigster_sigle".
			case 19:
				dialog.setConfirmOnClickListener("确定", true,
						new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
								Bundle bundle = new Bundle();
								bundle.putString("curr_phone", currPhoneStr);
								bundle.putInt("rigster_sigle", opSigle);
								UiTools.forwardTargetActivity(SetPwdActivity.this,
										RequestActiveCodeActivity.class, bundle, true);
							}
						});
				break;
			// Other codes get no confirm action, so the dialog offers only the cancel button.
			default:
				break;
			}
			dialog.show();
		};
	};
}
