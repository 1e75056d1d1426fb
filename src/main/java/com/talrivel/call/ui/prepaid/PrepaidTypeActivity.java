/*
 * Lets the user pick a payment channel for the amount and PIN received from
 * PrepaidNavigationActivity. Each of the five clickable rows forwards the same amount and pinvalue
 * extras, four of them to PrepaidActivity together with one entry of the cradTypeValue string
 * array, and rl_alipay to PrepaidZFBActivity without one. The handler logs and resets the
 * elapsed-seconds counter on message 2, reports ZfbPayTask's order result on messages 20 and 21,
 * and otherwise shows and advances the counter in feixunDialog. cancelTimer, called from
 * onDestroy, stops the timer and sends message 2.
 */
package com.talrivel.call.ui.prepaid;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.talrivel.call.base.NetConstant;
import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.ui.FaverShortPromptActivity;
import com.talrivel.call.ui.FrameManager;
import com.talrivel.call.ui.MoneyPromptActivity;
import com.talrivel.call.utils.FeixunDialog;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

import java.net.SocketTimeoutException;
import java.util.Timer;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class PrepaidTypeActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	private AmountItem amount;
	private MoneyPromptActivity mp_money_prompt;
	private FaverShortPromptActivity mp_fa_short_prompt;//这是推广文字广告栏
	private String currPhoneNum = "";
	private Timer timer;

	private FeixunDialog feixunDialog;// 充值过程的dialog

	/**
	 * Loaded in onCreate from a string array resource; onClick reads entries 1 to 4.
	 */
	private String[] cardTypeValue;
	/**
	 * One second, in milliseconds, like PERIOD below.
	 */
	protected static final int DELAY = 1 * 1000;
	protected static final int PERIOD = 1 * 1000;
	private String chargepin = "";

	private int sizeA = 100;
	private int sizeB = 50;
	private int sizeC = 30;

	/**
	 * Rows wired to onClick in findViews; each id must exist in the prepaid_type_info layout, or
	 * findViewById returns null and the loop throws.
	 */
	private int[] ids = { R.id.rl_alipay, R.id.rl_chu, R.id.rl_cmcc, R.id.rl_telecom, R.id.rl_jx };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_prepaid_type, 1);
		setContentView(R.layout.prepaid_type_info);
		// findViews runs before cardTypeValue is loaded, which holds because cardTypeValue is only
		// read when a row is clicked.
		findViews();
		cardTypeValue = getResources().getStringArray(R.array.cradTypeValue);
	}

	private void findViews() {
		currPhoneNum = AccountInfo.MOBILE;
		// The fallback applies only when AccountInfo.MOBILE is exactly the empty string; a null
		// value stays null.
		if ("".equals(currPhoneNum)) {
			currPhoneNum = UserInfoTools.getPhoneNumber(this);
		}
		Intent intent = getIntent();
		if (intent != null) {
			// These are the extras PrepaidNavigationActivity puts in its bundle; if they are
			// absent, amount and chargepin become null and onClick forwards those nulls.
			amount = (AmountItem) intent.getSerializableExtra("amount");
			chargepin = intent.getStringExtra("pinvalue");
		}
		for (int i = 0; i < ids.length; i++) {
			findViewById(ids[i]).setOnClickListener(this);
		}

		mp_money_prompt = (MoneyPromptActivity) findViewById(R.id.mp_money_prompt);
		mp_money_prompt.refreshMoney();
		mp_fa_short_prompt = (FaverShortPromptActivity) findViewById(R.id.mp_fa_short_prompt);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshes the promotion text each time the activity becomes visible, not only on
		// creation.
		mp_fa_short_prompt.showFaver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("PrepaidActivity-------->onDestroy");
		cancelTimer();
	}

	/**
	 * 取消计时器并重置计时
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (handler != null) {
			Message message = new Message();
			// Message 2 makes the handler log the elapsed seconds and set runTimes back to 0.
			message.what = 2;
			handler.sendMessage(message);
		}
	}

	private void alertUser(String result) {
		// An empty result shows a generic failure alert, exactly "OK" opens the success dialog,
		// and any other text is shown as the alert message.
		if (Tools.isEmpty(result)) {
			UiTools.alertMessage(this, "充值失败，请稍候重试！");
		} else if (result.equals("OK")) {
			// 弹出确定框
			final Dialog dialog1 = new Dialog(this, R.style.myDialog);
			dialog1.setContentView(R.layout.my_dialog);
			dialog1.show();
			Button btn_close = (Button) dialog1.findViewById(R.id.btn_close);
			btn_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog1.dismiss();
					// Closing the dialog also finishes this activity.
					PrepaidTypeActivity.this.finish();
				}
			});
			Button btn_call = (Button) dialog1.findViewById(R.id.btn_call);
			btn_call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog1.dismiss();
					// When FrameManager.instance returns null the call frame is skipped and the
					// activity still finishes.
					FrameManager frameManager = FrameManager.instance();
					if (frameManager != null) {
						frameManager.showFrame(FrameManager.FRAME_CALL, null);
					}
					PrepaidTypeActivity.this.finish();
				}
			});
		} else {
			UiTools.alertMessage(this, result);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// A new bundle per click; every forwarding branch puts amount and pinvalue under the same
		// keys so the targets read them by those names.
		Bundle data = new Bundle();
		switch (v.getId()) {
		case R.id.rl_chu:
			data.putSerializable("amount", amount);
			data.putString("pinvalue", chargepin);
			// Index per row: rl_chu 2, rl_cmcc 1, rl_telecom 3, rl_jx 4; the array needs at least
			// five entries or rl_jx throws ArrayIndexOutOfBoundsException.
			data.putSerializable("cardTypeValue", cardTypeValue[2]);
			UiTools.forwardTargetActivity(this, PrepaidActivity.class, data);
			break;
		case R.id.rl_cmcc:
			data.putSerializable("amount", amount);
			data.putString("pinvalue", chargepin);
			data.putSerializable("cardTypeValue", cardTypeValue[1]);
			UiTools.forwardTargetActivity(this, PrepaidActivity.class, data);
			break;
		case R.id.rl_telecom:
			data.putSerializable("amount", amount);
			data.putString("pinvalue", chargepin);
			data.putSerializable("cardTypeValue", cardTypeValue[3]);
			UiTools.forwardTargetActivity(this, PrepaidActivity.class, data);
			break;
		case R.id.rl_jx:
			data.putSerializable("amount", amount);
			data.putString("pinvalue", chargepin);
			data.putSerializable("cardTypeValue", cardTypeValue[4]);
			UiTools.forwardTargetActivity(this, PrepaidActivity.class, data);
			break;
		case R.id.rl_alipay:
			data.putSerializable("amount", amount);
			data.putString("pinvalue", chargepin);
			// This branch sends no cardTypeValue.
			UiTools.forwardTargetActivity(this, PrepaidZFBActivity.class, data);
			break;
		default:
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves every touch unconsumed, so normal click handling still runs.
		return false;
	}

	private Handler handler = new Handler() {
		// Counts seconds of the current recharge; only the default branch increments it and
		// message 2 resets it.
		private int runTimes = 0;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: {
				Log.d("================================>本次充值所耗时间：" + runTimes + "s");
				runTimes = 0;
				break;
			}
			case 20: {
				Log.d("=========================>handler 支付宝  订单生成ok");
				// On success msg.obj carries ZfbPayTask's result string, which is empty in that
				// case.
				Log.d(msg.obj.toString());
				break;
			}
			case 21: {
				Log.d("=========================>handler 支付宝  订单生成失败");
				if (feixunDialog != null) {
					feixunDialog.dismiss();
					feixunDialog = null;
				}
				// The progress dialog is dismissed and cleared before the error text carried in
				// msg.obj is shown.
				UiTools.alertMessage(PrepaidTypeActivity.this, msg.obj.toString());
				break;
			}
			default: {
				if (feixunDialog != null) {
					// Shows runTimes and then increments it, so the first tick reads 0 seconds and
					// the fourth reads 3.
					feixunDialog.setMessage("正在充值中(" + (runTimes++) + "秒)...");
				}
				break;
			}
			}
		}
	};

	class ZfbPayTask implements Runnable {
		private NetPacket zfbPacket = null;

		public ZfbPayTask(NetPacket packet) {
			zfbPacket = packet;
		}

		@Override
		public void run() {
			String result = "";
			// flag becomes 20 only after every order field has been read, so each failure path,
			// including a null response whose result stays empty, reports 21.
			int flag = 21;
			try {
				// 创建NetHandler对象
				INetHandler netHandler = NetHandlerFactory.createPostToJson(PrepaidTypeActivity.this, 15000, 15000);
				// 发送请求
				NetPacket response = netHandler.doPost(zfbPacket, "?r=Pay/CreateOrder");
				if (response != null) {
					// 获取响应码
					int rc = response.getResponseCode();
					if (rc == NetConstant.HTTP_OK) {
						// 获取相应的json内容
						JSONObject json = response.getResponseData();
						// 获取返回的ret
						String ret = "-1";
						if (json.has("ret")) {
							ret = json.getString("ret");
						}
						int retCode = Integer.valueOf(ret);
						if (retCode == 0) {
							Log.d("============================> 支付宝 订单 获取");
							Log.d(json.toString());
							// The five fields of the c object are read only to log them; a missing
							// key throws JSONException, which lands in the catch and reports the
							// non-timeout connection message.
							JSONObject zfbObject = json.getJSONObject("c");
							String oidStr = zfbObject.getString("oid");
							Log.d("oid       : " + oidStr);
							String fee = zfbObject.getString("fee");
							Log.d("fee       : " + fee);
							String notifyUrl = zfbObject.getString("notifyUrl");
							Log.d("notifyUrl : " + notifyUrl);
							String title = zfbObject.getString("title");
							Log.d("title     : " + title);
							String body = zfbObject.getString("body");
							Log.d("body      : " + body);
							flag = 20;
						} else {
							// A non-zero ret takes its text from Tools.getResponseMessage for that
							// code, while a non-OK status below takes it from netHandler.getCause.
							result = Tools.getResponseMessage(json, retCode);
						}
					} else {
						result = netHandler.getCause(rc);
					}
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
				// Connect and read timeouts get the first message; any other exception gets the
				// second.
				if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
					result = "连接超时，请确认网络正常（错误代码：0005）";
				} else {
					result = "无法连接，请确认网络正常（错误代码：0004）";
				}
			} finally {
				Message msg = new Message();
				msg.what = flag;
				msg.obj = result;
				// Sent from finally, so the handler receives exactly one message per run.
				handler.sendMessage(msg);
			}
		}

		String getOrderInfo(String outTradeNo, String title, String body, String totalFee, String notifyUrl) {
			// Joins the order fields as quoted name=value pairs separated by ampersands and writes
			// the text to the log.
			StringBuffer buffer = new StringBuffer();
			buffer.append("&");
			buffer.append("&");
			buffer.append("out_trade_no=\"" + outTradeNo + "\"");
			buffer.append("&");
			buffer.append("subject=\"" + title + "\"");
			buffer.append("&");
			buffer.append("body=\"" + body + "\"");
			buffer.append("&");
			buffer.append("total_fee=\"" + totalFee + "\"");
			buffer.append("&");
			buffer.append("notify_url=\"" + notifyUrl + "\"");
			Log.d(buffer.toString());
			return "";
		}

		String getSignType() {
			return "sign_type=\"RSA\"";
		}

	}
}
