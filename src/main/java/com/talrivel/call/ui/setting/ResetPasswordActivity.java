/*
 * Changes the account password on a settings screen: three digit-only fields (current, new,
 * confirmation) are checked in order on the button click, then a change request is posted from a
 * background thread. onClick builds a NetPacket with phone, pin and the encoded old and new
 * passwords, shows a non-cancelable progress dialog and starts ResetPasswordThread. The thread
 * reports its result as one Message to the activity's handler. That handler re-enables the button
 * and, on success, storeUserInfo saves the encoded new password to the database and AccountInfo.
 * Touching the scroll view hides the soft keyboard.
 */
package com.talrivel.call.ui.setting;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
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
import com.talrivel.call.db.UserInfoDAO;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.utils.FeixunDialog;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {
	private EditText etPwd,//开户时填的密码
			 		 etNewPwd;//新密码
	private EditText etConNewPwd;
	private ScrollView sv;
	private Button bnLogin;
	private InputMethodManager imm;
	/**
	 * Created in onCreate, so it exists before any click can start the thread that posts to it.
	 */
	private Handler handler;
	public static final int FORGOT_PWD_SIGLE = 8;//找回密码
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_setting_xgmm, 1);
		setContentView(R.layout.resetpassword);
		setupViews();
		initHandler();
	}

	private void setupViews() {
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		etPwd = (EditText) findViewById(R.id.et_pwd);
		etNewPwd = (EditText) findViewById(R.id.et_newpwd);
		etConNewPwd = (EditText) findViewById(R.id.et_conpwd);
		bnLogin = (Button) findViewById(R.id.bt_login);
		bnLogin.setOnClickListener(this);
		sv = (ScrollView) findViewById(R.id.scrollView_login);
		sv.setOnTouchListener(this);
	}
	private void initHandler(){
		// Built on the UI thread in onCreate, so handleMessage runs on the main looper and may
		// touch views even though the message comes from the worker thread.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Undoes the setClickable(false) from onClick for every result, success or
				// failure, so another attempt is possible.
				bnLogin.setClickable(true);
				if(msg.what == NetConstant.WHAT_FAILED){
					Log.d("LoginActivity------------------>WHAT_FAILED");
					String obj = msg.obj.toString();
					// An empty text shows no alert and leaves focus unchanged.
					if(!Tools.isEmpty(obj)){
						UiTools.alertMessage(ResetPasswordActivity.this, obj);
						// arg1 holds the server's nonzero ret value; only ret 2 sends focus back
						// to the current-password field.
						int ret = msg.arg1;
						if(ret == 2 && etPwd != null){
							etPwd.requestFocus();
						}
						
					}
				}
				else if(msg.what == NetConstant.WHAT_OK){
					Log.d("LoginActivity------------------>WHAT_OK");
					
					// Reads the new password from the field again rather than from the request.
					// The dialog cannot be cancelled, so the field should still hold what was
					// sent.
					storeUserInfo();
				}
			}
		};
	}
	//保存用户信息
	private void storeUserInfo(){
		UserInfoDAO dao = null;
		try{
			dao = new UserInfoDAO(this);
			Editable newPwd = etNewPwd.getText();
			String pwd = newPwd.toString();
			if(!Tools.isEmpty(pwd)){
				// Uses the same encoding as the password_new parameter, so the stored value
				// matches what the server received.
				pwd = Tools.SelfEncoder(newPwd.toString());
				dao.updatePhonePwd(pwd);
				AccountInfo.PASSWORD = pwd;
				UiTools.alertMessageOrFinish(this, "密码修改成功。" );
			}
		}
		catch(Exception ex){
			// Any failure is only logged, so the user sees no success alert. The finally block
			// still closes the DAO when it was created.
			Log.e(getClass(), ex);
		}
		finally{
			if(dao != null){
				dao.close();
			}
		}
	}
	@Override
	public void onClick(View v) {
		// Loaded once per click and played on whichever field fails validation.
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.edittx_shape);
		int id = v.getId();
		switch (id) {
			case R.id.bt_login: {
				imm.hideSoftInputFromWindow(bnLogin.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				if(etConNewPwd == null || etNewPwd == null || etPwd == null) {
					Toast.makeText(this, R.string.reg_alert_2,
							Toast.LENGTH_SHORT).show();
					break;
				}
				//判断旧密码
				Editable oldpwd = etPwd.getText();
				// Fields are checked as current, then new, then confirmation. The first failure
				// shows a toast and breaks out of the switch, so no request is sent. Each value
				// must match ^[0-9]+$ and have length 6 or more: "12345" is rejected at length 5,
				// "123456" passes.
				if (oldpwd != null && oldpwd.length() > 0) {
					if (!oldpwd.toString().matches("^[0-9]+$")) {
						// 您输入的密码不合法，仅允许输入数字。
						Toast.makeText(this, "您输入的密码不合法，仅允许输入数字。",
								Toast.LENGTH_SHORT).show();
						etPwd.setText("");
						etPwd.startAnimation(anim);
						etPwd.requestFocus();
						break;
					} else if (oldpwd.length() <= 5) {
						// 账户密码不能小于6位
						Toast.makeText(this, "请输入不小于6位的账户密码。",
								Toast.LENGTH_SHORT).show();
						etPwd.requestFocus();
						etPwd.startAnimation(anim);
						break;
					}
				} else {
					// 账户密码不能为空
					Toast.makeText(this, R.string.req_msg9,
							Toast.LENGTH_SHORT).show();
					etPwd.startAnimation(anim);
					break;
				}
				
				//判断一次密码
				Editable pwd = etNewPwd.getText();
				if (pwd != null && pwd.length() > 0) {
					if (!pwd.toString().matches("^[0-9]+$")) {
						// 您输入的密码不合法，仅允许输入数字。
						Toast.makeText(this, "您输入的密码不合法，仅允许输入数字。",
								Toast.LENGTH_SHORT).show();
						etNewPwd.setText("");
						etNewPwd.requestFocus();
						etNewPwd.startAnimation(anim);
						break;
					}else if(pwd.toString().equals(oldpwd.toString())){
						Toast.makeText(this, "您的老密码和新密码是相同的，请重新输入。",
								Toast.LENGTH_SHORT).show();
						etNewPwd.setText("");
						etNewPwd.requestFocus();
						etConNewPwd.setText("");
						etNewPwd.startAnimation(anim);
						break;
					}
					else if (pwd.length() <= 5) {
						// 账户密码不能小于6位
						Toast.makeText(this, "请输入不小于6位的账户密码。",
								Toast.LENGTH_SHORT).show();
						etNewPwd.requestFocus();
						break;
					}
				} else {
					// 账户密码不能为空
					Toast.makeText(this, R.string.req_msg15,
							Toast.LENGTH_SHORT).show();
					etNewPwd.startAnimation(anim);
					break;
				}
				// 检查密码的合法性(输入二次密码)
				Editable conpwd = etConNewPwd.getText();
				if (conpwd != null && conpwd.length() > 0) {
					// The digit and length tests run before the match test. With new "123456" and
					// confirmation "123457", both pass the first two tests, the match fails, and
					// both new fields are cleared.
					if (!conpwd.toString().matches("^[0-9]+$")) {
						// 您输入的密码不合法，仅允许输入字母和数字。
						Toast.makeText(this, "您输入的密码不合法，仅允许输入字母和数字。",
								Toast.LENGTH_SHORT).show();
						etConNewPwd.setText("");
						etConNewPwd.requestFocus();
						etConNewPwd.startAnimation(anim);
						break;
					}else if (conpwd.length() <= 5) {
						// 账户密码不能小于6位
						Toast.makeText(this, "请输入不小于6位的账户密码。",
								Toast.LENGTH_SHORT).show();
						etConNewPwd.requestFocus();
						etConNewPwd.startAnimation(anim);
						break;
					}else if(!pwd.toString().equals(conpwd.toString())){
						Toast.makeText(this, "您两次输入的密码不一致，请重新输入。",
								Toast.LENGTH_SHORT).show();
						etNewPwd.setText("");
						etConNewPwd.setText("");
						etNewPwd.requestFocus();
						etNewPwd.startAnimation(anim);
						etConNewPwd.startAnimation(anim);
						break;
					}
					
				} else {
					// 账户密码不能为空
					Toast.makeText(this, R.string.req_msg16,
							Toast.LENGTH_SHORT).show();
					etConNewPwd.startAnimation(anim);
					break;
				}
				// 加密
				String opwd = Tools.SelfEncoder(oldpwd.toString());
				String pw = Tools.SelfEncoder(pwd.toString());
				
				// Disabled until the handler gets the thread's message, so repeated taps cannot
				// start overlapping requests.
				bnLogin.setClickable(false);
				// 完成密码修改
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("phone", UserInfoTools.getPhoneNumber(this)));
			    params.add(new BasicNameValuePair("pin", UserInfoTools.getPin(this)));
			    params.add(new BasicNameValuePair("password_old", opwd));
			    params.add(new BasicNameValuePair("password_new", pw));
				
				NetPacket packet = new NetPacket();
				// Version and command are fixed at 1 for this request.
				packet.setVersion(1);
	            packet.setCommand(1);
				packet.setParams(params);

				FeixunDialog fd = new FeixunDialog(this);
				fd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				fd.setMessage("正在修改中...");
				// Not cancelable, so the screen stays blocked until the thread's finally block
				// dismisses it.
				fd.setCancelable(false);
				fd.show();
				
				ResetPasswordThread rpt = new ResetPasswordThread(packet, handler, fd);
				rpt.start();
				
				break;
			}
		}

	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the scroll view registers this listener. Returning false lets the view still handle
		// the touch and scroll.
		if (v.getId() == R.id.scrollView_login) {
			imm.hideSoftInputFromWindow(sv.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return false;
	}
	
	/**
	 * As an inner class it uses ResetPasswordActivity.this as the context for the network handler.
	 */
	class ResetPasswordThread extends Thread{
		private NetPacket packet;
		private Handler handler;
		private FeixunDialog dialog;
		
		public ResetPasswordThread(NetPacket packet, Handler handler, FeixunDialog fd){
			this.packet = packet;
			this.handler = handler;
			this.dialog = fd;
		}
		
		@Override
		public void run() {
			// Defaults to WHAT_FAILED; only ret == 0 in a 200 response switches it to WHAT_OK.
			Message mge = new Message();
			mge.what = NetConstant.WHAT_FAILED;
			try {
				INetHandler nh = NetHandlerFactory.createGetToJson(ResetPasswordActivity.this, 30000, 30000);
				// The dialog receives the network handler before the post begins.
				dialog.setNetHandler(nh);
				NetPacket response = nh.doPost(packet, "user/modifypinpassword.html?");
				if(response == null){
					mge.obj = "网络无响应，请求失败，请稍候重试";
				}
				else{
					int rc = response.getResponseCode();
					if(NetConstant.HTTP_OK == rc){
						JSONObject jo = response.getResponseData();
						if(jo == null){
							mge.obj = "网络无响应，请求失败，请稍候重试";
						}
						else{
							// A missing ret or msg key throws JSONException, which the generic
							// catch turns into the default failure text.
							int ret = jo.getInt("ret");
							if(ret == 0){
								mge.what = NetConstant.WHAT_OK;
								mge.obj = "OK";
							}
							else{
								mge.arg1 = ret;
								mge.obj = jo.getString("msg");
							}
						}
					}
					else{
						// A non-200 code is turned into user text by the network handler's
						// getCause.
						mge.obj = nh.getCause(rc);
					}
				}
			}
			catch (UnknownHostException ex) {
				Log.e(ResetPasswordThread.class, ex);
				mge.obj = "无法连接，请确认网络正常（错误代码：0003）";
			} catch (ClientProtocolException ex) {
				Log.e(ResetPasswordThread.class, ex);
				mge.obj = NetConstant.CLIENT_PROTOCOL;
			} catch (IOException ex) {
				Log.e(ResetPasswordThread.class, ex);
				// Both timeout types get one message. Any other I/O error gets the connection
				// message.
				if(ex instanceof SocketTimeoutException
						|| ex instanceof ConnectTimeoutException){
					mge.obj = "连接超时，请确认网络正常（错误代码：0005）";
				}
				else{
					mge.obj = "无法连接，请确认网络正常（错误代码：0004）";
				}
			} catch (Exception ex) {
				Log.e(ResetPasswordThread.class, ex);
				mge.obj = "请求失败，请稍候重试";
			} finally {
				// Runs on every path, including failures, so the handler always receives one
				// message. The message is sent before the dialog is dismissed.
				if (handler != null) {
					handler.sendMessage(mge);
				}
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}
		
	};
	
}
