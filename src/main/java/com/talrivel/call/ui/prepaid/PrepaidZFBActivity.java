/*
 * Runs an Alipay top-up for the amount item passed in the launch intent. The submit button does
 * one of two things. If the item's isAct flag is "1" and no shipping address is stored, it opens
 * the address screen first. Otherwise it posts an order request on a background ZfbPayTask, which
 * reports to the shared handler with what 20 (a signed order string) or 21 (error text). Case 20
 * runs AliPay.pay on another thread and sends the raw result back as RQF_PAY, where result "9000"
 * leads to the success dialog. SystemConfig.SHIPP_ADDRESS is shared with ShippAddressActivity and
 * cleared after a successful payment.
 */
package com.talrivel.call.ui.prepaid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.alipay.BaseHelper;
import com.talrivel.call.alipay.Keys;
import com.talrivel.call.alipay.Result;
import com.talrivel.call.alipay.Rsa;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.ui.FrameManager;
import com.talrivel.call.ui.MoneyPromptActivity;
import com.talrivel.call.utils.FeixunDialog;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 支付宝充值页面
 */
public class PrepaidZFBActivity extends BaseActivity {

	protected static final int DELAY = 1000;
	protected static final int PERIOD = 1000;
	/**
	 * Message code for the raw string returned by AliPay.pay; the handler parses it to decide
	 * between success and the memo dialog.
	 */
	private static final int RQF_PAY = 1;
	/**
	 * Static so that ShippAddressActivity can relabel it through resetBtn; it holds the button of
	 * whichever instance last ran findViews.
	 */
	private static Button buSubmit;
	private AmountItem amount; // 充值点数
	private MoneyPromptActivity mp_money_prompt; // 可用金额
	private String currPhoneNum = "";
	private String pinvalue = "";
	private Timer timer;// 查询充值结果定时器
	private InputMethodManager imm;

	private static Hashtable<String, PrepaidRecordBean> record = new Hashtable<String, PrepaidRecordBean>(); // 充值记录
	private FeixunDialog feixunDialog;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_prepaid_pay, 1);
		//保持屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.recharge_zfb);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Intent intent = this.getIntent();
		if (intent != null) {
			amount = (AmountItem) intent.getSerializableExtra("amount");
			pinvalue = intent.getStringExtra("pinvalue");
		}

		// Nothing can be shown or ordered without an amount item, so the screen closes before any
		// view is looked up.
		if (amount == null) { // 无对应充值点数
			this.finish();
			return;
		}

		this.findViews();
		currPhoneNum = AccountInfo.MOBILE; // 充值账号为当前手机

		// The account to top up falls back to the phone number from UserInfoTools only when
		// AccountInfo.MOBILE is empty.
		if ("".equals(currPhoneNum)) {
			currPhoneNum = UserInfoTools.getPhoneNumber(this);
		}

		TextView tv_recharge_pn = (TextView) findViewById(R.id.tv_recharge_pn);
		tv_recharge_pn.setText(currPhoneNum);

		TextView tv_amount_title = (TextView) findViewById(R.id.tv_amount_title);
		tv_amount_title.setText(amount.getAmountCon());

		TextView tv_amount_content = (TextView) findViewById(R.id.tv_amount_content);
		tv_amount_content.setText(amount.getContent());
		mp_money_prompt = (MoneyPromptActivity) findViewById(R.id.mp_money_prompt);

		mp_money_prompt.refreshMoney();

	}

	/**
	 * Called after an address has been saved so the button no longer asks for one; does nothing if
	 * no instance has set the button yet.
	 */
	public static void resetBtn() {

		if (buSubmit != null) {
			buSubmit.setText("点击进入支付宝");
		}

	}

	private void findViews() {
		buSubmit = (Button) findViewById(R.id.btn_recharge);
		// Items flagged "1" need a shipping address, so the button first prompts for one.
		if (amount != null && !Tools.isEmpty(amount.getIsAct()) && "1".equals(amount.getIsAct())) {
			buSubmit.setText("点击输入收货地址");

		}
		buSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// finish() does not return from onClick, which is why the next condition checks
				// amount for null again.
				if (amount == null) {
					finish();
				}

				// The first click with no stored address opens the address screen with KEY set to
				// alipay, so that screen relabels this button; the next click falls through to the
				// order request.
				if (amount != null && !Tools.isEmpty(amount.getIsAct()) && "1".equals(amount.getIsAct())
						&& Tools.isEmpty(SystemConfig.SHIPP_ADDRESS)) {
					Bundle data = new Bundle();
					data.putString(ShippAddressActivity.KEY, ShippAddressActivity.VALUE_ALIPAY);
					UiTools.forwardTargetActivity(PrepaidZFBActivity.this, ShippAddressActivity.class, data);
				} else {

					String id = String.valueOf(amount.getAmountId());
					// Strips a whole-number suffix, e.g. "30.00" becomes "30", while "30.50" is
					// sent unchanged.
					String fee = amount.getFee().replace(".00", "");
					Log.e("amount id---------->" + id);
					Log.e("currPhoneNum------->" + currPhoneNum);

					NetPacket zfbRequest = new NetPacket();
					ArrayList<BasicNameValuePair> zfbParamList = new ArrayList<BasicNameValuePair>();
					zfbParamList.add(new BasicNameValuePair("phone", currPhoneNum));
					zfbParamList.add(new BasicNameValuePair("suite_id", id));
					zfbParamList.add(new BasicNameValuePair("fee", fee));
					zfbParamList.add(new BasicNameValuePair("pin", pinvalue));
					zfbParamList.add(new BasicNameValuePair("pay_way", "alipay"));
					// The signature covers phone, pin, suite id and the current time in whole
					// seconds, concatenated in that order before SelfEncoder is applied.
					zfbParamList.add(new BasicNameValuePair("sign", Tools.SelfEncoder(currPhoneNum + pinvalue + id
							+ String.valueOf(System.currentTimeMillis() / 1000))));

					// The JSON address built by ShippAddressActivity is URL-encoded and sent only
					// when one has been saved.
					if (!Tools.isEmpty(SystemConfig.SHIPP_ADDRESS)) {
						zfbParamList.add(new BasicNameValuePair("Info", URLEncoder
								.encode(SystemConfig.SHIPP_ADDRESS)));
					}

					zfbRequest.setParams(zfbParamList);

					// The progress dialog stays up until the handler dismisses it in case RQF_PAY
					// or case 21.
					feixunDialog = new FeixunDialog(PrepaidZFBActivity.this, false);
					feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					feixunDialog.setCancelable(true);
					feixunDialog.setMessage("正在支付...");
					feixunDialog.show();
					// 提交到服务器
					Thread zfbThread = new Thread(new ZfbPayTask(zfbRequest));
					zfbThread.start(); // 启动充值线程

				}
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("PrepaidActivity-------->onDestroy");
		// Besides stopping the timer, this posts what 2 so the handler logs and resets its
		// elapsed-seconds counter.
		cancelTimer();
	}

	// 充值结果解析
	private void alertUser(String result) {
		// "OK" is the success marker sent by the RQF_PAY case. An empty result gets a generic
		// failure alert, and any other text is shown as it is.
		if (Tools.isEmpty(result)) {
			UiTools.alertMessage(this, "充值失败，请稍候重试！");
		} else if (result.equals("OK")) {
			// Clearing the stored address keeps the next order from reusing it.
			SystemConfig.SHIPP_ADDRESS = null;
			final Dialog dialog = new Dialog(PrepaidZFBActivity.this, R.style.myDialog);
			dialog.setContentView(R.layout.my_dialog);
			dialog.show();

			Button btnClose = (Button) dialog.findViewById(R.id.btn_close);
			btnClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					PrepaidZFBActivity.this.finish();
				}
			});
			Button btn_call = (Button) dialog.findViewById(R.id.btn_call);
			btn_call.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// FrameManager.instance() may be null, in which case the screen just closes
					// without switching to the call frame.
					FrameManager manager = FrameManager.instance();
					if (manager != null) {
						manager.showFrame(FrameManager.FRAME_CALL, null);
					}
					PrepaidZFBActivity.this.finish();
				}
			});
		} else {
			UiTools.alertMessage(PrepaidZFBActivity.this, result);
		}
	}

	/**
	 * 取消轮询
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (handler != null) {
			Message message = new Message();
			message.what = 2;
			handler.sendMessage(message);
		}
	}

	/**
	 * 处理订单生成与支付结果消息
	 */
	private Handler handler = new Handler() {
		// Counts the default-case progress ticks shown as seconds; reset to zero by message 2.
		private int runTimes = 0;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case RQF_PAY: {
				if (feixunDialog != null) {
					feixunDialog.dismiss();
					feixunDialog = null;
				}

				// The memo text is cut out for the failure dialog. If parsing throws, the catch
				// shows memo as far as it had been set.
				String strRet = msg.obj.toString();
				Log.d("this is the alidata----->>>>" + strRet);
				String memo = "memo=";
				try {
					int imemoStart = strRet.indexOf("memo=") + 1;
					imemoStart += memo.length();
					int imemoEnd = strRet.indexOf(";result=") - 1;
					memo = strRet.substring(imemoStart, imemoEnd);
					Log.d(memo);

					Result resultChecker = new Result(strRet);
					Log.d("this is ZFB result------->>>>" + resultChecker.getResult());
					// Only status "9000" is treated as a completed payment; every other status
					// shows the memo.
					if (resultChecker.getResult().equals("9000")) {

						alertUser("OK");

					} else {
						BaseHelper.showDialog(PrepaidZFBActivity.this, "提示", memo, R.drawable.dialogicon);
					}

				} catch (Exception e) {
					e.printStackTrace();
					BaseHelper.showDialog(PrepaidZFBActivity.this, "提示", memo, R.drawable.dialogicon);
				}

			}
				break;
			case 2:
				Log.d("================================>本次充值所耗时间：" + runTimes + "s");
				runTimes = 0;
				break;
			case 20: {
				Log.d("=========================>handler 支付宝  订单生成ok");
				Log.d(msg.obj.toString());
				// payInfo is the signed order string from ZfbPayTask. pay() blocks, so it runs on
				// a new thread and posts its result back as RQF_PAY.
				final String payInfo = msg.obj.toString();
				new Thread() {
					@Override
					public void run() {
						// 构造AliPay 对象
						AliPay alipay = new AliPay(PrepaidZFBActivity.this, handler);

						// 调用支付接口，获取支付结果
						String result = alipay.pay(payInfo);
						Log.d("this is the alifirstdata----->>>>" + result);
						Message msg = new Message();
						msg.what = RQF_PAY;
						msg.obj = result;
						handler.sendMessage(msg);
					}

				}.start();
			}
				break;
			// Order creation failed; obj carries the server, HTTP or network error text chosen in
			// ZfbPayTask.
			case 21: {
				Log.d("=========================>handler 支付宝  订单生成失败");
				if (feixunDialog != null) {
					feixunDialog.dismiss();
					feixunDialog = null;
				}
				UiTools.alertMessage(PrepaidZFBActivity.this, msg.obj.toString());
			}
				break;
			// Any other code only updates the progress text with the elapsed count, then
			// increments it.
			default:
				// 更新充值进度提示
				if (feixunDialog != null) {
					feixunDialog.setMessage("正在充值中(" + (runTimes++) + "秒)...");
				}
			}
		}
	};

	/**
	 * Callback when the user cancels the progressDialog
	 */
	public static class LehuOnCancelListener implements DialogInterface.OnCancelListener {
		/**
		 * Turns a dialog cancel into a back-key press on the given activity, passing a null
		 * KeyEvent.
		 */
		Activity mcontext;

		public LehuOnCancelListener(Activity context) {
			mcontext = context;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

	/**
	 * Requests an order from the server and turns the reply into a signed Alipay order string or
	 * an error message for the handler.
	 */
	class ZfbPayTask implements Runnable {

		private NetPacket zfbPacket;

		public ZfbPayTask(NetPacket packet) {
			zfbPacket = packet;
		}

		@Override
		public void run() {
			String msg = "";
			// Starts as the failure code, so every path except a fully parsed order reports 21. If
			// the response is null, msg stays empty.
			int flag = 21; // 充值结果通知消息类别
			try {
				// Both connect and read timeouts are 15000 ms.
				INetHandler netHandler = NetHandlerFactory.createGetToJson(PrepaidZFBActivity.this, 15000, 15000);
				NetPacket response = netHandler.doPost(zfbPacket, "pay/createordermobile.html?");
				if (response != null) {
					int rc = response.getResponseCode();
					if (rc == NetConstant.HTTP_OK) {
						JSONObject json = response.getResponseData();

						String ret;
						// A missing "ret" is treated as -1, i.e. failure. A non-numeric value
						// makes Integer.valueOf throw, which lands in the catch below.
						if (json.has("ret")) {
							ret = json.getString("ret");
						} else {
							ret = "-1";
						}
						int retCode = Integer.valueOf(ret);
						if (retCode == 0) {// 订单生成成功
							Log.d("============================> 支付宝 订单 获取");
							Log.d(json.toString());
							JSONObject zfbObject = json.getJSONObject("data");
							String oid = zfbObject.getString("orderid");
							Log.d("oid       : " + oid);
							String fee = zfbObject.getString("total_fee");
							Log.d("fee       : " + fee);
							String notify_url = zfbObject.getString("notifyUrl");
							Log.d("notifyUrl : " + notify_url);
							String title = zfbObject.getString("title");
							Log.d("title     : " + title);
							String body = zfbObject.getString("body");
							Log.d("body      : " + body);
							// The server-supplied partner, seller and keys overwrite the static
							// Keys fields before getOrderInfo reads them, so this order of steps
							// matters.
							Keys.DEFAULT_PARTNER = zfbObject.getString("partnerId");
							Log.d("partner    : " + Keys.DEFAULT_PARTNER);
							Keys.DEFAULT_SELLER = zfbObject.getString("sellerId");
							Log.d("seller     : " + Keys.DEFAULT_SELLER);
							Keys.PRIVATE = zfbObject.getString("rsaKey");
							Keys.PUBLIC = zfbObject.getString("aliPayKey");
							Log.d("alipay key : " + Keys.PUBLIC);
							String orderInfo = getOrderInfo(oid, title, body, fee, notify_url);
							flag = 20;
							msg = orderInfo;
						} else {
							// 支付宝订单生成异常
							msg = json.getString("msg");// 普通失败警告
						}
					} else {// 连接或服务器异常，本机未知异常
						msg = netHandler.getCause(rc);
					}
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
				// Timeouts get their own message; every other exception, including JSON errors,
				// gets the "cannot connect" message.
				if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
					msg = "连接超时，请确认网络正常（错误代码：0005）";
				} else {
					msg = "无法连接，请确认网络正常（错误代码：0004）";
				}
			} finally {
				// 通知充值结果
				Message message = new Message();
				message.what = flag;
				message.obj = msg;
				handler.sendMessage(message);
			}
		}

		/**
		 * Joins quoted key="value" pairs with "&", e.g. out_trade_no="A1". It RSA-signs that
		 * string with Keys.PRIVATE, URL-encodes the signature, and appends sign and sign_type
		 * after it.
		 */
		String getOrderInfo(String out_trade_no, String subject, String body, String total_fee, String notify_url) {

			StringBuffer strBuffer = new StringBuffer();

			strBuffer.append("partner=\"" + Keys.DEFAULT_PARTNER + "\"");

			strBuffer.append("&");
			strBuffer.append("seller_id=\"" + Keys.DEFAULT_SELLER + "\"");

			strBuffer.append("&");
			strBuffer.append("out_trade_no=\"" + out_trade_no + "\"");

			strBuffer.append("&");
			strBuffer.append("subject=\"" + subject + "\"");

			strBuffer.append("&");
			strBuffer.append("body=\"" + body + "\"");

			strBuffer.append("&");
			strBuffer.append("total_fee=\"" + total_fee + "\"");

			strBuffer.append("&");
			strBuffer.append("notify_url=\"" + notify_url + "\"");

			strBuffer.append("&");
			// The quotes are split across appends; together they yield
			// service="mobile.securitypay.pay"&_input_charset="UTF-8"&payment_type="1".
			strBuffer.append("service=\"mobile.securitypay.pay");
			strBuffer.append("\"&_input_charset=\"UTF-8");
			strBuffer.append("\"&payment_type=\"1");
			strBuffer.append("\"");
			Log.d(strBuffer.toString());
			// The signed content is everything built so far; the sign and sign_type fields added
			// afterwards are not covered by the signature.
			String strsign = sign(getSignType(), strBuffer.toString());
			Log.d(strsign);
			strsign = URLEncoder.encode(strsign);

			strBuffer.append("&sign=\"" + strsign + "\"&" + getSignType());

			return strBuffer.toString();
		}

		String getSignType() {
			return "sign_type=\"RSA\"";
		}

		/**
		 * sign_type is ignored; signing always uses Rsa.sign with Keys.PRIVATE.
		 */
		String sign(String sign_type, String content) {
			return Rsa.sign(content, Keys.PRIVATE);
		}
	}
}
