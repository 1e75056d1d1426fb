/*
 * Lets the user top up an account with a prepaid card: the card number and password are checked
 * locally, confirmed in a dialog, then posted as an order request from a background task. When the
 * order succeeds, the same task polls the order's payment status and hands one result string back
 * to the UI thread. There "OK" opens a success dialog, "8" a card-rejected notice, and any other
 * text is shown as an error. While the request runs, a progress dialog is shown, the submit button
 * is disabled, and a one-second timer posts messages to a main-thread Handler that writes an
 * elapsed-seconds counter into the dialog. The dialog, timer and button are shared fields;
 * onPostExecute and onDestroy both stop the timer through cancelTimer, which also resets the
 * counter.
 */
package com.talrivel.call.ui.prepaid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.IOCancelledException;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.ui.FrameManager;
import com.talrivel.call.ui.MyDialog;
import com.talrivel.call.utils.FeixunDialog;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class VOScardActivity extends BaseActivity{
	private static final long WITHIN = 10 * 60 * 1000;
	private static Hashtable<String, PrepaidRecordBean> record = new Hashtable<String, PrepaidRecordBean>();
	/**
	 * Static so resetBtn can reach it without an instance; each onCreate overwrites it with the
	 * newest screen's button, and the submit task disables it until onPostExecute enables it
	 * again.
	 */
	private static Button buSubmit;
	private EditText evCardId;
	private EditText evPassword;
	private FeixunDialog feixunDialog;
	private EditText et1,et2;
	private InputMethodManager imm;
	private LayoutInflater inflater;
	private String fee;
	private String currPhoneNum = "";
	private String pinvalue="";
	/**
	 * Rebuilt by every verifyCards call and read by check, so check relies on verifyCards having
	 * passed earlier in the same click.
	 */
	private StringBuffer cards=null;
	private StringBuffer pwds=null;
	private StringBuffer cardsamount=null;
	private String suiteid;
	/**
	 * Created lazily in submit and discarded in cancelTimer, so at most one timer is kept between
	 * those two points.
	 */
	private Timer timer;
	private String cardTypeValue;// 卡类型值
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_prepaid_vos, 1);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.directcharge);
		
		imm = ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE));
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		buSubmit=(Button) findViewById(R.id.btn_recharge);
		
		et1=(EditText)this.findViewById(R.id.et_cardid);
		et2=(EditText)this.findViewById(R.id.et_password);
		
		
		Intent intent=this.getIntent();
		if(intent!=null){
			// Sent unchanged as the pin parameter and into the sign; getStringExtra gives null
			// when the launching intent has no such extra.
			pinvalue=intent.getStringExtra("pinvalue");
		}
		
		// findViews uses buSubmit and imm, so it must run after both are assigned above.
		findViews();
		
		this.currPhoneNum = AccountInfo.MOBILE;
		// Falls back to the number from UserInfoTools only when the cached account number is
		// exactly the empty string.
		if ("".equals(this.currPhoneNum)) {
			this.currPhoneNum = UserInfoTools.getPhoneNumber(this);
		}
		
		
		
	}



	public boolean verifyCards(){ 
		// Both fields must be non-empty and longer than three characters, so "123" fails and
		// "1234" passes. The first failing field gets a toast, focus and a shake. Only when both
		// pass are they copied into cards and pwds. The buffers are reset at the start, so a
		// failed call leaves them empty.
		boolean v=false;
		cards=new StringBuffer();
		pwds=new StringBuffer();
		cardsamount=new StringBuffer();
		Animation edittx_shake = AnimationUtils.loadAnimation(this,R.anim.edittx_shape);
		
		String card=et1.getText().toString();
		String pwd=et2.getText().toString();
		
		if(Tools.isEmpty(card)||card.length()<=3){
			Toast.makeText(this, R.string.prepaid1,Toast.LENGTH_SHORT).show();
			et1.requestFocus();
			et1.startAnimation(edittx_shake);
		}else if(Tools.isEmpty(pwd)||pwd.length()<=3){
			Toast.makeText(this, R.string.prepaid2,Toast.LENGTH_SHORT).show();
			et2.requestFocus();
			et2.startAnimation(edittx_shake);
		}else{
			
			cards.append(card);
			pwds.append(pwd);
			v=true;
		}
		return v;
		
		
	}
	
	/**
	 * Changes only the label, not the enabled state; it does nothing before any onCreate has set
	 * the button.
	 */
	public static void resetBtn() {
		if (buSubmit != null) {
			buSubmit.setText("点击提交订单");
		}
	}
	
	private void findViews() {
		// 提交订单
		buSubmit.setBackgroundResource(R.drawable.btn_short_ok);
		buSubmit.setText("确认");
		buSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The keyboard is hidden before validation, so it is closed whichever branch
				// follows.
				imm.hideSoftInputFromWindow(buSubmit.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				
				// Each check reports its own failure, so the empty branches need no action; only
				// when both pass is the confirmation dialog built.
				if (!checkNumberValid()) {
				} else if(!verifyCards()){
				}else{
					final MyDialog dialog=new MyDialog(VOScardActivity.this);
					dialog.setMessage("您选择的信息将在购买成功之后马上生效，请确认信息的准确。");
					//取消
					dialog.setCancelOnClickListener("取消", true, new android.view.View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							
						}
					});
					//确定
					dialog.setConfirmOnClickListener("确认充值", true, new android.view.View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// check runs only from this confirm button, after verifyCards has
							// filled cards and pwds during the same click.
							check();
							
						}
					});
					
					dialog.show();
				}
			}
		});
	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("PrepaidActivity-------->onDestroy");
		// Stops the tick timer so it no longer posts to the handler once the screen is destroyed.
		cancelTimer();
	}

	
	/**
	 * Returns true in every case as written, so neither caller takes its invalid branch.
	 */
	private boolean checkNumberValid() {
		AnimationUtils.loadAnimation(this,
				R.anim.edittx_shape);
		return true;
	}
	
	
	// 点确定提交的操作
	private void check() {
		if (checkNumberValid()) {
			String cardId = cards.toString();
			String password = pwds.toString();
			// cardsamount is never appended to, so cardAmt is always an empty string here.
			String cardAmt=cardsamount.toString();
			Log.d("check Type-----------"+cardTypeValue);
			Log.d("check cardId-----------"+cardId);
			Log.d("check spinnerAmountpin-----------"+pinvalue);

			// Whatever values are passed here, submit sends the fixed card type VOSCARD and an
			// empty suite_id.
			submit(cardTypeValue, cardId, pinvalue, password, "",cardAmt);
			
		}
	}

	//------------------------------------------充值卡充值------------------------------------------
	/* 提交充值请求 */
	private synchronized void submit(String typeValue, String cardId,
			String pin, String password, String amountId,String cardAmt) {
		// Removes every hyphen, so grouped input such as "1234-5678-90" is sent as "1234567890".
		cardId=cardId.replaceAll("\\-", "");
		password=password.replaceAll("\\-", "");
		Log.d("Id--------------"+cardId);
		Log.d("CA--------------"+cardAmt);
		final NetPacket request = new NetPacket();
		List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("phone", this.currPhoneNum));
		paramList.add(new BasicNameValuePair("pin", pin));
		paramList.add(new BasicNameValuePair("card_type", "VOSCARD")); // 充值卡类型
		paramList.add(new BasicNameValuePair("card_no", cardId)); // 卡号
		paramList.add(new BasicNameValuePair("card_pwd",password));
		paramList.add(new BasicNameValuePair("suite_id", ""));
		paramList.add(new BasicNameValuePair("pay_way", "card"));

		Log.d("this is the recharge sign------->>>>>>" + this.currPhoneNum +","+ pin +","+ this.suiteid +","+ (System.currentTimeMillis() / 1000));
		// The sign input is phone, pin and the current time in seconds, joined with no separators.
		// For example, phone "123", pin "45" and seconds 1000 give "123451000". suiteid appears
		// only in the log line above.
		paramList.add(new BasicNameValuePair("sign", Tools.SelfEncoder(this.currPhoneNum + pin + (System.currentTimeMillis() / 1000))));
		
		// 地址不为空，则带上地址信息
		if (!Tools.isEmpty(SystemConfig.SHIPP_ADDRESS)) {
			// Added only when a shipping address is set; alertUser clears it after a successful
			// top-up, so later submits leave it out until it is set again.
			paramList.add(new BasicNameValuePair("Info",URLEncoder.encode(SystemConfig.SHIPP_ADDRESS)));
		}
		
		request.setParams(paramList);
		// The task's constructor runs here on the UI thread, so the progress dialog is shown and
		// the button disabled before execute starts the background work.
		SubmitPrepaidDataTask task = new SubmitPrepaidDataTask(this);
		task.execute(request);
		
		/* 启动计时器 */
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// A new Message has what 0, which falls into the handler's default branch and
				// advances the seconds counter.
				Message message = new Message();
				if (handler != null) {
					handler.sendMessage(message);
				}
			}
		};

		// Reuses a live timer; a fresh daemon timer is created only after cancelTimer has set the
		// field to null.
		if (timer == null) {
			timer = new Timer(true);
		}
		// schedule takes the delay and then the period, so the first tick comes after PERIOD ms
		// and then repeats every DELAY ms; both are 1000, so the counter moves once a second.
		timer.schedule(timerTask, PERIOD, DELAY);
	}

	// -----------------------充值卡充值通讯线程------------------------------
	class SubmitPrepaidDataTask extends AsyncTask<NetPacket, Integer, String> {

		public SubmitPrepaidDataTask(Context context) {
			try {
				// The handler and onPostExecute null this shared dialog after dismissing it, so a
				// fresh one is built whenever the last run cleared it.
				if (feixunDialog == null) {
					feixunDialog = new FeixunDialog(context, false);
					feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					feixunDialog.setCancelable(true);
				}
				feixunDialog.setMessage("正在充值中...");
				feixunDialog.show();
				
				buSubmit.setEnabled(false);
			} catch (Exception e) {
				Log.e(getClass(), e);
			}
		}

		@Override
		protected String doInBackground(NetPacket... params) {
			String result = "";
			NetPacket response;
			INetHandler netHandler;
			if (params == null) {
				return result;
			}
			try {
				if (params[0] == null) {
					return result;
				}
				netHandler = NetHandlerFactory.createGetToJson(VOScardActivity.this);
				feixunDialog.setNetHandler(netHandler);
				
				// Creates the order. Only ret 0 with a non-empty data.orderid goes on to status
				// polling, which can hold this background thread for about a minute.
				response = netHandler.doPost(params[0],"pay/createordermobile.html?");
				
				if(response==null){
					result="网络无响应，请求失败，请稍候重试";
					return result;
				}
				
				int rc=response.getResponseCode();
				if(rc==NetConstant.HTTP_OK){
					JSONObject json=response.getResponseData();
					
					if (json != null) {
						int retCode = json.getInt("ret");// 拿到ret
						if (retCode == 0) {
							JSONObject json1 = json.getJSONObject("data");
							Log.d("===========================>订单提交成功");
							// 订单提交两成功后，对充值卡进行充值处理
							Log.d("===========================>充值卡充值处理");
							String dingDanId = json1.getString("orderid");// 拿到订单ID
							Log.d("===============================>订单号："
									+ dingDanId);
							// An empty order id leaves result empty, and onPostExecute reports
							// that as error 0001.
							if (!"".equals(dingDanId)) {
								result=getPayStatus(dingDanId);
							}

						} else if (8 == retCode) {
							// Passed on as the literal "8" so onPostExecute shows its
							// card-rejected text instead of server text.
							result = "8";
						} else {
							result = json.getString("msg");// 拿到ret对应的字符串
						}

					}else{
						result="网络无响应，请求失败，请稍候重试";
					}
					
				}else{
					result=netHandler.getCause(rc);
				}
		
			} catch (UnknownHostException e) {
				Log.e(getClass(), e);
				result = "无法连接，请确认网络正常（错误代码：0003）";
			} catch (ClientProtocolException e) {
				Log.e(getClass(), e);
				result = NetConstant.CLIENT_PROTOCOL;
			} catch (IOCancelledException se) {
				// This catch and the generic one below leave result empty, which onPostExecute
				// turns into the 0001 message.
				Log.e(getClass(), se);
			} catch (IOException e) {
				Log.e(getClass(), e);
				// Timeouts get code 0005 and other I/O failures 0004. The UnknownHost and
				// ClientProtocol exceptions, both IOException subtypes, are caught above so they
				// keep their own messages.
				if (e instanceof SocketTimeoutException
						|| e instanceof ConnectTimeoutException) {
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
			try {
				// On the UI thread, the dialog is dismissed and nulled so the next submit builds a
				// new one. The button is enabled again, and the timer is stopped, which also
				// resets the handler's counter.
				if (feixunDialog != null) {
					feixunDialog.dismiss();
					feixunDialog = null;
				}
				
				buSubmit.setEnabled(true);
				cancelTimer();

				if (Tools.isEmpty(result)) {
					result = "无法连接，请确认网络正常 （错误代码：0001）";
				}
				if (result.equals("OK")) {
					alertUser(result);
				} else if (result.equals("8")) {
					UiTools.alertMessageTomain(VOScardActivity.this, "此卡不能被充值，请更换其他卡！");
				} else {
					UiTools.alertMessage(VOScardActivity.this, result);
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
			} finally {
				// Repeats the dismissal in case an exception skipped the one at the top of the
				// try.
				if (feixunDialog != null) {
					feixunDialog.dismiss();
					feixunDialog = null;
				}
			}

		}

		/*
		 * 生成订单后，对订单进行生成状态的查询
		 */
		private String getPayStatus(String dingDan)throws Exception{
			// Polls pay/monitor.html for the given order. A null response, a non-OK HTTP code or
			// missing JSON records a message and tries again, so after five such failures the last
			// message is returned. JSON parse errors and an interrupted sleep propagate to
			// doInBackground's generic catch.
			String result = "";
			int pollCount = 0;
			NetPacket responseStatus;
			INetHandler netHandlerStatus;
			final NetPacket request = new NetPacket();
			List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
			paramList.add(new BasicNameValuePair("orderid", dingDan));
			request.setParams(paramList);

			// At most five tries, each sleeping ten seconds before the request, so all failed
			// tries take at least fifty seconds.
			while (pollCount < 5) {
				pollCount += 1;
				Log.d("============================>查询订单状态次数："
						+ pollCount);

				Thread.sleep(10 * 1000);

				netHandlerStatus = NetHandlerFactory.createGetToJson(
						VOScardActivity.this, 10 * 1000,
						10 * 1000);
				responseStatus = netHandlerStatus.doPost(request,
						"pay/monitor.html?");
				if (responseStatus == null) {
					result = "网络无响应，请求失败，请稍候重试";
					continue;
				}
				
				int rcStatus = responseStatus.getResponseCode();
				
				if (rcStatus != NetConstant.HTTP_OK) {
					result = netHandlerStatus.getCause(rcStatus);
					continue;
				} else {
					JSONObject jsonStatus = responseStatus.getResponseData();
					if (jsonStatus == null) {
						result = "网络无响应，请求失败，请稍候重试";
						continue;
					}
					int isOkCode = jsonStatus.getInt("ret");
					if (isOkCode == 0) {
						// 判断支付结果
						JSONObject jsonData = jsonStatus
								.getJSONObject("data");
						// Only status 2 maps to "OK", the value onPostExecute treats as success;
						// status 3 yields the refund text, and for example 7 falls to the
						// unknown-error text.
						int pay_result = jsonData.getInt("pay_status");
						if (pay_result == 0) {
							result = "输入的信息有误，请重新输入！";
						} else if (1 == pay_result) { // 未到帐
							result = "信息验证正确，正在充值中...";
						} else if (2 == pay_result) {// 已到账
							result = "OK";
						} else if (3 == pay_result) {
							result = "该订单已退款！";
						} else if (4 == pay_result) {
							result = "订单异常！";
						} else {
							result = "未知错误，请联系服务商！";
						}

					} else {
						result = "您的本次充值存在异常情况！请查询账户余额或请联系客服。";
					}
					// Reached for any ret value, so the first reply with JSON stops polling, even
					// when status 1 means the payment is still in progress.
					break;
				}
			}
			return result;
	
		}

	}
	
	public static class LehuOnCancelListener implements OnCancelListener {
		Activity mcontext;

		public LehuOnCancelListener(Activity context) {
			mcontext = context;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Turns a dialog cancel into a Back key press on the given activity, passing a null
			// KeyEvent.
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}

	}
	private String getPayResult(int code) {
		// Maps a payment result code to a user message, and several codes share one text. Codes 38
		// to 41 defer to Tools.getResponseMessage. Any unlisted code reaches the default with the
		// code appended, so 9999 ends in "RC:9999".
		String result = null;
		switch (code) {
		case 38:
		case 39:
		case 40:
		case 41:
			result = Tools.getResponseMessage(null, code);
			break;
		case 7:
			result = "您输入的充值卡号、密码、卡面额或充值卡类型不正确。";
			break;
		case 3001:
		case 3006:
		case 1004:// 充值卡号密码错误
			result = "您输入的充值卡号或密码不正确，请重新输入。";
			break;
		case 3002:
		case 2005:
			result = "您输入的充值卡号已使用。";
			break;
		case 3003:
		case 3102:
		case 1006:// 充值卡无效
			result = "您输入的充值卡号已无效。";
			break;
		case 1007:// 余额不足
			result = "您的充值卡的余额不足。";
			break;
		case 1008:
			result = "抱歉,您输入的充值卡号的余额已过期（有效期1个月）。";
			break;
		case 3007:
		case 1010:// 充值卡处理中
			result = "您输入的充值卡号正在处理中。";
			break;
		case 3004:
		case 2013:// 充值卡已被锁定
			result = "您输入的充值卡已被系统锁定。";
			break;
		case 3005:// /充值卡未激活
			result = "您输入的充值卡还未激活。";
			break;
		case 1003:// 暂不支持充值卡
			result = "抱歉,系统暂时不支持此类型的充值卡。";
			break;
		case 1002:
			result = "您输入的充值卡号提交过于频繁或已使用过，请稍后再试。";
			break;
		case 2006:
			result = "抱歉,您输入的充值卡密码系统正在处理中。";
			break;
		case 2010:
		case 2011:
		case 2012:
		case 2014:
		case 2009:// 充值服务器正在维护中
			result = "抱歉,充值服务器正在维护中,请稍候重试。";
			break;
		case 2008:// 充值卡类型平台错误
			result = "抱歉,您输入的充值卡类型正在维护中,请稍候重试。";
			break;
		case 2007:// 假冒充值卡
			result = "该卡为假卡。";
			break;
		default:
			result = "抱歉,充值失败,请稍候重试!RC:" + code;
			break;

		}
		return result;
	}

	private void alertUser(String result) {
		// Only "OK" opens the success dialog; an empty string gets a generic failure text and any
		// other string is shown as it is.
		if (Tools.isEmpty(result)) {
			UiTools.alertMessage(this, "充值失败，请稍候重试！");
		} else if (result.equals("OK")) {
			// Clears the shipping address so the next submit leaves out the Info parameter.
			SystemConfig.SHIPP_ADDRESS = null;
			final Dialog dialog1 = new Dialog(VOScardActivity.this, R.style.myDialog);
			dialog1.setContentView(R.layout.my_dialog);
			dialog1.show();

			Button btnClose = (Button) dialog1.findViewById(R.id.btn_close);
			btnClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog1.dismiss();
					// Both buttons finish this activity after dismissing; the call button first
					// asks FrameManager to show the call frame when an instance exists.
					finish();

				}
			});
			Button btn_call = (Button) dialog1.findViewById(R.id.btn_call);
			btn_call.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog1.dismiss();
					FrameManager manager = FrameManager.instance();
					if (manager != null) {
						manager.showFrame(FrameManager.FRAME_CALL, null);
					}
					finish();
				}
			});
			

		} else {
			UiTools.alertMessage(this, result);
		}

	}


	/** 计时器事件处理 */
	private Handler handler = new Handler() {
		// Counts timer ticks since the last reset; ticks are one second apart, so it reads as
		// elapsed seconds. The Handler is built during field setup on the thread that creates the
		// activity, so timer-thread messages are handled on that thread's looper, where the dialog
		// can be updated.
		private int runTimes = 0;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by cancelTimer, so every finished or destroyed run logs its count and the next
			// run counts from zero.
			case 2:// 取消计时
				Log.d("================================>本次充值所耗时间："
						+ runTimes + "s");
				runTimes = 0;// 复位计时
				break;
			case 20:
				break;
			case 21:// 支付宝
				Log.d("=========================>handler 支付宝  订单生成失败");
				if (feixunDialog != null) {
					feixunDialog.dismiss();
					feixunDialog = null;
				}
				// toString is called on msg.obj, so a what 21 message must carry the text to show.
				UiTools.alertMessage(VOScardActivity.this, msg.obj.toString());
				break;
			default:
				if (feixunDialog != null) {
					// Post-increment shows the count before this tick: the first tick shows 0
					// seconds and the third shows 2.
					feixunDialog.setMessage("正在充值中(" + this.runTimes++ + "秒)...");
				}
				break;
			}
		}
	};

	/**
	 * Passed to schedule as the delay, the milliseconds before the first tick.
	 */
	protected static final int PERIOD = 1000;
	
	/**
	 * 停止计时器
	 */
	private void cancelTimer() {
		if (timer != null) {
			// Setting the field to null after cancel lets submit create a new Timer, because a
			// cancelled java.util.Timer rejects new tasks.
			timer.cancel();
			timer = null;
		}
		if (handler != null) {
			Message message = new Message();
			message.what = 2;// 取消计时
			handler.sendMessage(message);
		}
	}

	/**
	 * Passed to schedule as the period, the milliseconds between ticks.
	 */
	protected static final int DELAY = 1000;
}
