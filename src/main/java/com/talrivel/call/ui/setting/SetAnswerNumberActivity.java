/*
 * Lets a logged-in user see which number answers their calls, bind a new one, or restore the login
 * number. On creation a check request runs, and its response decides whether the input area with
 * the submit button or only the cancel button is shown. Submit validates the typed number and
 * password, then ModifyBindTask posts them; showBtn reads the reply and on success saves the
 * number to the user database. Cancel and check go through RequestTask, whose doType picks both
 * the URL and the result handler. Both tasks do networking in the background and hand back a
 * String message, a JSONObject, or an exception object on the UI thread.
 */
package com.talrivel.call.ui.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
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
import com.talrivel.call.ui.MyDialog;
import com.talrivel.call.utils.FeixunDialog;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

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
 * 修改绑定帐号<br>
 */
public class SetAnswerNumberActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	private EditText etPwd;
	private TextView tvReceNum, tvRegNum;
	private InputMethodManager imm;
	private Button bnSubmit, bnCancel;
	private ScrollView sv;
	private LinearLayout ll_info;
	/**
	 * Tracks whether ll_info is visible; setpninfov flips it on each press of the top right
	 * button.
	 */
	private boolean isShowinfo;
	private AutoCompleteTextView actvReceNum;
	private ArrayAdapter<String> aa;
	private LinearLayout lyInputArea;
	/**
	 * Answer number reported by the server's check reply, or set after a successful set; empty
	 * means none is set, so submit compares against the login phone instead.
	 */
	private String currAnserNum = "";
	private String newAnswerNum;
	private Button btn_right;
	private ImageView img_right;
	/**
	 * Raw password text kept between validation in onClick and encoding in connnet.
	 */
	private String pwd = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_setting_xgpn,1);
		setContentView(R.layout.set_resetphonenumber);
		setupViews();
	}
	private void setupViews() {
		isShowinfo = false;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		this.ll_info = (LinearLayout) findViewById(R.id.ll_setpn_info);
		
		this.img_right = getRightLine();
		this.img_right.setVisibility(View.VISIBLE);
		this.btn_right = getRightBtn();
		this.btn_right.setBackgroundResource(R.drawable.setpn_info);
		this.btn_right.setText("");
		this.btn_right.setVisibility(View.VISIBLE);
		this.btn_right.setOnClickListener(this);
		
		lyInputArea = (LinearLayout) this.findViewById(R.id.ly_inputarea);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		
		this.tvRegNum = (TextView) findViewById(R.id.tv_reg_num);
		this.tvRegNum.setText(UserInfoTools.getPhoneNumber(this));
		
		this.tvReceNum = (TextView) findViewById(R.id.tv_answer_num);
		this.tvReceNum.setText(UserInfoTools.getPin(this));
		
		actvReceNum = (AutoCompleteTextView) findViewById(R.id.actv_num);
		String[] list = getNumList();
		if (list != null) {
			aa = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, list);
			actvReceNum.setAdapter(aa);
		}

		bnSubmit = (Button) findViewById(R.id.bt_submit);
		bnSubmit.setOnClickListener(this);

		bnCancel = (Button) findViewById(R.id.bt_cancel);
		bnCancel.setOnClickListener(this);

		sv = (ScrollView)findViewById(R.id.scrollView_setpwd);
		sv.setOnTouchListener(this);
		// Runs last so bnSubmit and bnCancel already exist when startCheckTask disables them.
		startCheckTask();
	}
	/**
	 * 获取当前的接听号码
	 */
	private void startCheckTask() {
		// Both buttons stay unclickable until handlerResult re-enables them after the reply, so no
		// second request can start meanwhile.
		bnSubmit.setClickable(false);
		bnCancel.setClickable(false);
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Check and cancel send the same single parameter; only the URL chosen by RequestTask's
		// type differs.
		params.add(new BasicNameValuePair("Phone", UserInfoTools.getPhoneNumber(this))); //使用登陆的手机号码
		NetPacket packet = new NetPacket();
		packet.setVersion(1);
		packet.setCommand(1);
		packet.setParams(params);
		RequestTask task = new RequestTask(this, "正在获取设置信息...",RequestTask.TYPE_CHECK);
		task.execute(packet);
	}
	/**
	 * 取得历史接听号码
	 * @return String[]
	 */
	private String[] getNumList() {
		ConfigDAO dao = null;
		String[] list = null;
		String numList = "";
		try {
			dao = new ConfigDAO(this);
			numList = dao.getValueByKey("numList");
			if(!Tools.isEmpty(numList)) {
				// The list is stored as one string joined by ";", the same separator storeUserInfo
				// writes; the backslash escapes it for the regex.
				list = numList.split("\\;");
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			if (dao != null) {
				dao.close();
			}
		}
		// Returns null when nothing is stored or the read fails, in which case setupViews attaches
		// no adapter.
		return list;
	}
	
	/**
	 * 存储用户信息
	 */
	private void storeUserInfo() {
		ConfigDAO dao = null;
		try {
			dao = new ConfigDAO(this);
			String numList = dao.getValueByKey("numList");
			// First entry: any old row is deleted before insert, so only one "numList" row exists.
			if (Tools.isEmpty(numList)) {
				dao.deleteValueByKey("numList");
				dao.insert("numList", this.newAnswerNum);
			} else {
				// Appends only when the new number's text does not already appear anywhere in the
				// stored string, e.g. "138001380001;0101234567" plus "0101234567" stays unchanged.
				if(numList.indexOf(this.newAnswerNum) == -1) {
					numList = new StringBuilder(numList).append(";").append(this.newAnswerNum).toString();
					dao.deleteValueByKey("numList");
					dao.insert("numList", numList);
				}
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			if (dao != null) {
				dao.close();
			}
		}
	}
	public void onClick(View v) {
		// Loaded on every click; played on whichever field failed validation.
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.edittx_shape);
		switch(v.getId()) {
		case R.id.btn_top_right:
			// Passes the current flag, so setpninfov hides the panel when it is shown and shows it
			// when hidden.
			setpninfov(isShowinfo);
			break;
		case R.id.bt_submit: {
			imm.hideSoftInputFromWindow(bnSubmit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			// 验证新接听号码并与最新验证回来的号码进行比较
			CharSequence num = actvReceNum.getText();
			if (num == null || num.length() <= 0) {
				Toast.makeText(this, "请输入您的接听号码。",Toast.LENGTH_SHORT).show();
				actvReceNum.startAnimation(shake);
				break;
			} 
			String checkNum;
			// Compare against the server's answer number if known, otherwise against the login
			// phone; if neither exists the click ends silently.
			if (!Tools.isEmpty(currAnserNum)) {
				checkNum = currAnserNum;
			} else {
				checkNum = UserInfoTools.getPhoneNumber(this);//比较号码时跟登陆的号码进行比较
				if (Tools.isEmpty(checkNum)) {
					break;
				}
			}
			// Only this comparison trims the input; the length and digit checks below use the raw
			// text.
			if(checkNum.equals(num.toString().trim())) {
				Toast.makeText(this, "您当前的接听号码为" + checkNum + "，无需重复设置。",
						Toast.LENGTH_SHORT).show();
				actvReceNum.startAnimation(shake);
				actvReceNum.setText("");
				actvReceNum.requestFocus();
				break;
			}
			// Length rules: anything under 9 characters is rejected first; a number starting with
			// "1" must also reach 11. E.g. "1380013" fails at 9, "1380013800" (10) fails the
			// mobile rule, "0101234567" passes.
			String s = num.toString();
			int len = s.length();
			if (len < 9) {
				Toast.makeText(this, "您输入的电话号码长度小于9位。",Toast.LENGTH_SHORT).show();
				actvReceNum.startAnimation(shake);
				actvReceNum.requestFocus();
				break;
			} else if (s.startsWith("0")) {
				if (len < 9) {
					Toast.makeText(this, "您输入的固定电话长度小于9位。",Toast.LENGTH_SHORT).show();
					actvReceNum.startAnimation(shake);
					actvReceNum.requestFocus();
					break;
				}
			} else if (s.startsWith("1")) {
				if (len < 11) {
					Toast.makeText(this, "您输入的手机号码长度小于11位。",Toast.LENGTH_SHORT).show();
					actvReceNum.startAnimation(shake);
					actvReceNum.requestFocus();
					break;
				}
			}
			newAnswerNum = null;
			newAnswerNum = num.toString();
			// Digits only, e.g. "138-0013-8000" is rejected and the field cleared.
			if (!newAnswerNum.matches("^[0-9]+$")) {
				Toast.makeText(this, "您输入的接听号码不正确，仅允许输入数字。",Toast.LENGTH_SHORT).show();
				actvReceNum.setText("");
				actvReceNum.startAnimation(shake);
				actvReceNum.requestFocus();
				break;
			}
			if (newAnswerNum.equals(currAnserNum)) {
				Toast.makeText(this, "您输入的号码已经是您设置的接听号码了 ！",
						Toast.LENGTH_SHORT).show();
				actvReceNum.setText("");
				actvReceNum.startAnimation(shake);
				actvReceNum.requestFocus();
				break;
			}
			// 验证账户密码并进行
			CharSequence pwd = etPwd.getText();
			// Password must be non-empty and at least 6 characters before any request is sent.
			if (pwd == null || pwd.length() <= 0) {
				Toast.makeText(this, "请输入您的账户密码。",Toast.LENGTH_SHORT).show();
				etPwd.startAnimation(shake);
				break;
			} else if (pwd.length() < 6) {
				Toast.makeText(this, "请输入不小于6位的账户密码。",Toast.LENGTH_SHORT).show();
				etPwd.startAnimation(shake);
				break;
			}
			//发送设定新的接听号码请求异步请求
			this.pwd = pwd.toString();
			
			// Sends the bind change; the reply is handled by showBtn, not handlerResult.
			connnet();//网络
		}
			break;
		case R.id.bt_cancel: {
			startCancelTask();
			break;
		}
		}
	}

	/** 网络链接_修改绑定号码*/
	private void connnet(){
		FeixunDialog dialog = new FeixunDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog can be cancelled by the user and receives the net handler in
		// ModifyBindTask.doInBackground.
		dialog.setCancelable(true);
		dialog.setMessage("正在设置新的绑定号码...");
		
		NetPacket packet =  new NetPacket();
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Unlike the RequestTask packets, this one sets no version or command, only the new
		// number, the pin and the password encoded with Tools.SelfEncoder.
		params.add(new BasicNameValuePair("phone_new",newAnswerNum));
		params.add(new BasicNameValuePair("pin",UserInfoTools.getPin(this)));
		params.add(new BasicNameValuePair("password",Tools.SelfEncoder(pwd)));
		
		packet.setParams(params);
		ModifyBindTask task = new ModifyBindTask(dialog);
        // Runs on its own task type with a fixed URL, so doType routing and button re-enabling do
        // not apply here.
        task.execute(packet); 
	}
	/** 处理修改绑定号码的响应 */
	private void showBtn(Object obj){
		// A JSONObject is a server reply, a String is a message already built by ModifyBindTask,
		// and null means the request failed without a message.
		if(obj instanceof JSONObject) {
			try {
				JSONObject jo = (JSONObject) obj;
				// A reply without "ret" throws here and falls to the catch, which shows the
				// generic processing error.
				String retStr = jo.getString("ret");
				int ret = Tools.parseInt(retStr);
				String msg = "";
				if(jo.has("msg")){
					msg = jo.getString("msg");
				}else{
					msg = "请联系服务提供商";
				}
				// Only ret 0 counts as success; any other value shows the server's msg, or a
				// fallback when msg is absent.
				if (ret == 0) {
					storeUserInfoPhone();
				} else {
					UiTools.alertMessage(this,msg);
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
				UiTools.alertMessage(this,"抱歉，在处理服务器响应的结果时发生错误，请稍候重试！");
			}
		} else if (obj instanceof String) {
			UiTools.alertMessage(this,(String) obj);
		} else {
			UiTools.alertMessage(this,"抱歉，没有获取到服务器响应的结果，请稍候重试。");
		}
	}
	/**
	 * 提示来电显示异常
	 */
	private void showDialogRet() {
		MyDialog dialog = new MyDialog(this);
		dialog.setMessage("请关闭来电显示功能，否则不能修改其他接听号码 !");
		dialog.setCancelOnClickListener("确定", true, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setConfirmOnClickListener("马上设置", true, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				UiTools.forwardTargetActivity(SetAnswerNumberActivity.this,ShowNumActivity.class,null,true);
			}
		});
		dialog.show();
	}

	/**
	 * 设置新的号码
	 * @param num
	 * @param pwd
	 */
	private void startSetNewNumTask(String num, String pwd) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("Phone", UserInfoTools.getPhoneNumber(this))); //使用登陆的手机号码
		params.add(new BasicNameValuePair("BPhone", num));
		params.add(new BasicNameValuePair("Passwd", Tools.EncoderByMd5(pwd)));
		NetPacket packet = new NetPacket();
		packet.setVersion(1);
		packet.setCommand(1);
		packet.setParams(params);
		RequestTask task = new RequestTask(this, "正在设置新的接听号码...",RequestTask.TYPE_SET);
		task.execute(packet);
	}
	/**
	 * Restores the login number as the answer number; same parameters as the check, but
	 * RequestTask routes it to the cancel URL.
	 */
	private void startCancelTask() {
		bnSubmit.setClickable(false);
		bnCancel.setClickable(false);
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("Phone", UserInfoTools.getPhoneNumber(this))); //使用登陆的手机号码
		NetPacket packet = new NetPacket();
		packet.setVersion(1);
		packet.setCommand(1);
		packet.setParams(params);
		RequestTask task = new RequestTask(this, "正在恢复您的接听号码...",RequestTask.TYPE_CANCEL);
		task.execute(packet);
	}
	/**
	 * 显示请求结果
	 * @param result
	 * @param doType
	 */
	private void handlerResult(Object result, int doType) {
		// Re-enabled first so every outcome, including errors, leaves the buttons usable.
		bnSubmit.setClickable(true);
		bnCancel.setClickable(true);
		if (result instanceof String) {
			UiTools.alertMessage(SetAnswerNumberActivity.this,result.toString());
		} else if(result instanceof JSONObject) {
			try {
				JSONObject jo = (JSONObject) result;
				String retStr = jo.optString("ret");
				// A "ret" longer than two characters is treated as a message and shown as is;
				// short values such as "0" or "-1" are parsed as codes.
				if(retStr.length() > 2) {
					UiTools.alertMessage(SetAnswerNumberActivity.this,retStr);
				} else {
					int ret = Tools.parseInt(retStr);
					switch(ret) {
					// Success is dispatched by the request type; any unknown type falls through to
					// the set handler.
					case 0:
						switch (doType) {
						case RequestTask.TYPE_CHECK:
							handlerResultForCheck(jo);
							break;
						case RequestTask.TYPE_CANCEL:
							handlerResultForCancel();
							break;
						case RequestTask.TYPE_SET:
						default:
							handlerResultForSetNewNum();
							break;
						}
						break;
					case -1:
						UiTools.alertMessage(SetAnswerNumberActivity.this,retStr);
						break;
					default:
						// Other codes are turned into text by Tools.getResponseMessage from the
						// reply and code.
						UiTools.alertMessage(SetAnswerNumberActivity.this,Tools.getResponseMessage(jo,ret));
						break;
					}
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
				UiTools.alertMessage(SetAnswerNumberActivity.this,"抱歉，在处理服务器响应的结果时发生错误，请稍候重试。");
			}
		} else {
			// An exception object is what RequestTask returns when the request was cancelled, so
			// that case shows nothing.
			if(!(result instanceof Exception)) {
				UiTools.alertMessage(SetAnswerNumberActivity.this,"抱歉，没有获取到服务器响应的结果，请稍候重试。");
			}
		}
	}	
	private void handlerResultForCheck(JSONObject jo) {
		String c = jo.optString("c");
		// An empty "c" means no separate answer number, so the login phone is shown and submit
		// offered; otherwise the input area is hidden and only cancel is offered.
		if(Tools.isEmpty(c)) {
			this.tvReceNum.setText(UserInfoTools.getPhoneNumber(this));//显示当前登陆的手机号码
			this.bnSubmit.setVisibility(View.VISIBLE);
		} else {
			// Remembered so a later submit of the same number is refused.
			currAnserNum = c;
			this.tvReceNum.setText(c);
			this.bnCancel.setVisibility(View.VISIBLE);
			this.bnSubmit.setVisibility(View.GONE);
			this.lyInputArea.setVisibility(View.GONE);
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll_button);
			ll.invalidate();
		}
	}
	private void handlerResultForSetNewNum() {
		// Does nothing if no new number was validated in onClick.
		if(!Tools.isEmpty(this.newAnswerNum)) {
			this.tvReceNum.setText(this.newAnswerNum);
			this.bnCancel.setVisibility(View.VISIBLE);
			this.lyInputArea.setVisibility(View.GONE);
			this.bnSubmit.setVisibility(View.GONE);
			this.etPwd.setText("");
			this.actvReceNum.setText("");
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll_button);
			ll.invalidate();
			// 存储用户信息
			storeUserInfo();
			UiTools.alertMessage(SetAnswerNumberActivity.this,"您已设置接听号码为" + this.newAnswerNum);
			// Updated after storing so the history and the next duplicate check both use the new
			// number.
			currAnserNum = newAnswerNum;
			if(this.aa != null) {
				// Adds to the live dropdown only when missing, matching the list saved by
				// storeUserInfo.
				if(this.aa.getPosition(this.newAnswerNum) == -1) {
					this.aa.add(this.newAnswerNum);
				}
			}
		}
	}
	private void handlerResultForCancel() {
		// Cleared so submit compares the next entry against the login phone again.
		currAnserNum = "";
		String num = UserInfoTools.getPhoneNumber(this);//当前登陆的手机号码
		this.tvReceNum.setText(num);
		this.lyInputArea.setVisibility(View.VISIBLE);
		this.bnCancel.setVisibility(View.GONE);
		this.bnSubmit.setVisibility(View.VISIBLE);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_fullarea);
		ll.invalidate();
		UiTools.alertMessage(SetAnswerNumberActivity.this,"您已恢复接听号码为" + num);
	}
	
	final class RequestTask extends AsyncTask<NetPacket, Integer, Object> {
		
		/**
		 * Request types passed to the constructor; doInBackground picks the URL from them and
		 * handlerResult the success handler.
		 */
		final static int TYPE_CHECK = 1;
		final static int TYPE_SET = 2;
		final static int TYPE_CANCEL = 3;
		private FeixunDialog feixunDialog;
		private int doType;

		/**
		 * 
		 * @param content
		 * @param tips
		 * @param doType 1. 获取当前设置的号码，2. 设置新的号码，3. 恢复成登陆的手机号码
		 */
		public RequestTask(Context content, String tips, int doType) {
			this.feixunDialog = new FeixunDialog(content);
			this.feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, unlike the dialog built in connnet.
			this.feixunDialog.setCancelable(false);
			this.feixunDialog.setMessage(tips);
			this.doType = doType;
		}

		protected Object doInBackground(NetPacket... params) {
			String result = null;
			try {
				INetHandler handler = NetHandlerFactory.createGetToJson(SetAnswerNumberActivity.this);
				feixunDialog.setNetHandler(handler);
				// URL_SAN_SET is the default and is replaced only for check and cancel.
				String url = NetConstant.URL_SAN_SET;
				switch (doType) {
				case TYPE_CHECK:
					url = NetConstant.URL_SAN_CHECK;
					break;
				case TYPE_CANCEL:
					url = NetConstant.URL_SAN_CANCEL;
					break;
				}
				// Only the first packet passed to execute is sent.
				NetPacket response = handler.doPost(params[0],url);
				if (response == null) {
					result = "网络无响应，请求失败，请稍候重试";
				} else {
					int rc = response.getResponseCode();
					// HTTP 200 returns the response data directly; any other code becomes the text
					// from handler.getCause.
					if (rc == HttpStatus.SC_OK) {
						// 执行成功，结果为response.getResponseData()
						return response.getResponseData();
					} else {
						// 执行失败，rc为错误代码，错误信息为handler.getCause(rc)
						result = handler.getCause(rc);
					}
				}
			} catch (UnknownHostException e) {
				Log.e(getClass(), e);
				result = "无法连接，请确认网络正常（错误代码：0003）";
			} catch (ClientProtocolException e) {
				Log.e(getClass(), e);
				result = NetConstant.CLIENT_PROTOCOL;
			} catch (IOCancelledException e) {
				Log.v("you canceled this request.");
				// Returns the exception itself, which handlerResult recognises and ignores, so a
				// cancelled request shows no message.
				return e;
			} catch (IOException e) {
				Log.e(getClass(), e);
				if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
					result = "连接超时，请确认网络正常（错误代码：0005）";
				} else {
					result = "无法连接，请确认网络正常（错误代码：0004）";
				}
			} catch (Exception e) {
				// Any other failure leaves result null, which handlerResult reports as no server
				// response.
				Log.e(getClass(), e);
			}
			return result;
		}

		protected void onPostExecute(Object result) {
			// Dismissed before the result is handled so alerts are not shown under the spinner.
			feixunDialog.dismiss();
			handlerResult(result,this.doType);
		}
		
		protected void onPreExecute() {
			feixunDialog.show();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId())
		{
			case R.id.scrollView_setpwd:
				imm.hideSoftInputFromWindow(sv.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				break;
		}
		// Returning false lets the scroll view still handle the touch after the keyboard is
		// hidden.
		return false;
	}
	
	private void setpninfov(boolean info) {
		if (info) {
			this.ll_info.setVisibility(View.GONE);
			isShowinfo = false;
		} else {
			this.ll_info.setVisibility(View.VISIBLE);
			isShowinfo = true;
		}
	}
	
	/**
	 * html网络链接_修改绑定号码
	 */
	final class ModifyBindTask extends AsyncTask<NetPacket, Integer, Object> {
		/**
		 * May be null; every use checks for that.
		 */
		private FeixunDialog dialog;
		public ModifyBindTask(FeixunDialog dialog){
			this.dialog = dialog;
		}
		protected Object doInBackground(NetPacket... params) {
			String result = null;
			try {
				INetHandler handler = NetHandlerFactory.createGetToJson(SetAnswerNumberActivity.this);
				if(dialog != null) {
					dialog.setNetHandler(handler);
				}
				// Fixed relative path, not one of the NetConstant URLs RequestTask uses.
				NetPacket response = handler.doPost(params[0],"user/modifypinbind.html?");
				if(response == null){
					result = "网络无响应，请求失败，请稍候重试";
				}else{
					int rc = response.getResponseCode();
					if(rc == HttpStatus.SC_OK){
						//执行成功，结果为response.getResponseData()
						return response.getResponseData();
					} else {
						//执行失败，rc为错误代码，错误信息为handler.getCause(rc)
						result = handler.getCause(rc);
					}
				}
			} catch (UnknownHostException e) {
				Log.e(getClass(), e);
				result = "无法连接，请确认网络正常（错误代码：0003）";
			} catch (ClientProtocolException e) {
				Log.e(getClass(), e);
				result = NetConstant.CLIENT_PROTOCOL;
			} catch (IOCancelledException e) {
				Log.v("you canceled this request.");
				// Here a cancel becomes a String, so showBtn shows it as an alert, unlike
				// RequestTask which stays silent.
				return "您已取消请求操作。";
			} catch (IOException e) {
				Log.e(getClass(), e);
				if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
					result = "连接超时，请确认网络正常（错误代码：0005）";
				} else {
					result = "无法连接，请确认网络正常（错误代码：0004）";
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
			}
			return result;
		}
		protected void onPostExecute(Object result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			showBtn(result);
		}
		@Override
		protected void onPreExecute() {
			if (dialog != null) {
				dialog.show();
			}
		}
	}
	
	/**
	 * 设置成功后，将最终通过验证的手机号码存入到数据库中。
	 */
	private void storeUserInfoPhone() {
		UserInfoDAO dao = null;
		try {
			dao = new UserInfoDAO(this);
			// Reads the input field at reply time, not newAnswerNum; if the field is empty nothing
			// is saved and no message appears.
			CharSequence num = actvReceNum.getText();
			String numStr = num.toString();
			if (!Tools.isEmpty(numStr)) {
				numStr = num.toString();
				dao.updatePhoneNumber(numStr);
				// Also updates the in-memory AccountInfo.MOBILE so the rest of the app sees the
				// new number without rereading the database.
				AccountInfo.MOBILE = numStr;
				UiTools.alertMessageOrFinish(SetAnswerNumberActivity.this,"绑定号码修改成功。");
			} 
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			if (dao != null) {
				dao.close();
			}
		}
	}
}
