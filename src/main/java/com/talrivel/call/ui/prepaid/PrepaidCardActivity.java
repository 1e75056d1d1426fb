/*
 * A prepaid phone-card entry screen. It shows the card type's logo and face value from the
 * launching intent and lets the user pick 100, 50 or 30 yuan instead. On submit it checks the card
 * number and password and hands value, cards and pwds back to the caller through setResult. The
 * nested AsyncTask posts a card payment, then polls the order status; its result strings are what
 * alertUser turns into dialogs. The value field is shared between the picker and submit, and the
 * static views are shared by every instance.
 */
package com.talrivel.call.ui.prepaid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.call.NewBaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.IOCancelledException;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.ui.FrameManager;
import com.talrivel.call.ui.MoneyPromptActivity;
import com.talrivel.call.utils.FeixunDialog;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PrepaidCardActivity extends NewBaseActivity {
	protected static final int DELAY = 1000;
	protected static final int PERIOD = 1000;
	private static final long WITHIN = 10 * 60 * 1000;
	final int back = 1;
	private EditText evCardId;
	private EditText evPassword;
	private String currPhoneNum = "";
	/**
	 * Face value in yuan. It comes from the intent's "value" extra, is overwritten by the picker,
	 * and is returned to the caller as "cardsvalue".
	 */
	private int value;
	private String fee;
	private FeixunDialog feixunDialog;
	/**
	 * Static, so one table of PrepaidRecordBean keyed by String is shared by every instance of the
	 * activity.
	 */
	private static Hashtable<String, PrepaidRecordBean> record = new Hashtable<String, PrepaidRecordBean>();
	private AmountItem amount;
	private String cardTypeValue;
	/**
	 * Static, so this and money_tv always hold the views of the most recently created instance;
	 * resetBtn reaches the button through it without an instance.
	 */
	private static Button buSubmit;
	private static TextView money_tv;
	private LinearLayout ll_card_container;
	private MoneyPromptActivity mp_money_prompt;
	private InputMethodManager imm;
	private LayoutInflater inflater;
	private Timer timer;
	private RelativeLayout provider;
	private ImageView imv;
	/**
	 * Selects the result code on submit: 9, also the default when the extra is absent, gives
	 * RESULT_OK; any other value is itself used as the result code.
	 */
	private int id = 9;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_prepaid_card, back);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		this.setContentView(R.layout.prepard_more_card);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		provider = (RelativeLayout) findViewById(R.id.rl_cmcc);
		money_tv = (TextView) findViewById(R.id.iv_test11);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// Reads the amount, face value, id, card type and any earlier card number and password
		// (tmpet1/tmpet2), which findViews puts back into the fields.
		if (intent != null) {
			amount = (AmountItem) intent.getSerializableExtra("amount");
			value = bundle.getInt("value");
			id = bundle.getInt("id", 9);
			savedCardId = bundle.getString("tmpet1");
			savedPassword = bundle.getString("tmpet2");

			cardTypeValue = bundle.getString("cardTypeValue");

			// The card type picks the logo: SZX, UNICOM and TELECOM each have an icon and any
			// other type gets jx_icon. Every branch shows the value with the yuan suffix, so 50
			// becomes "50元".
			if (cardTypeValue.equals("SZX")) {
				imv = (ImageView) findViewById(R.id.iv_test1);
				imv.setImageResource(R.drawable.cmcc_icon);
				money_tv.setText(value + "元");
			} else if (cardTypeValue.equals("UNICOM")) {
				imv = (ImageView) findViewById(R.id.iv_test1);
				imv.setImageResource(R.drawable.chu_icon);
				money_tv.setText(value + "元");
			} else if (cardTypeValue.equals("TELECOM")) {
				imv = (ImageView) findViewById(R.id.iv_test1);
				imv.setImageResource(R.drawable.telecom_icon);
				money_tv.setText(value + "元");
			} else {
				imv = (ImageView) findViewById(R.id.iv_test1);
				imv.setImageResource(R.drawable.jx_icon);
				money_tv.setText(value + "元");
			}

			// findViews attaches its listener to buSubmit, so this lookup must happen before the
			// call to findViews.
			buSubmit = (Button) findViewById(R.id.btn_recharge);
			buSubmit.setBackgroundResource(R.drawable.btn_short_ok);

		}

		// Tapping the provider row hides the keyboard and opens a three-choice amount picker; each
		// choice dismisses it and updates both the label and value.
		provider.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				imm.hideSoftInputFromWindow(provider.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				final MoneyPrompt prompt = new MoneyPrompt(
						PrepaidCardActivity.this);
				prompt.set100OnClickListener("100元", true,
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								prompt.dismiss();
								// The picker writes the bare number, "100", without the yuan
								// suffix that onCreate adds.
								money_tv.setText("100");
								value = 100;
							}
						});
				prompt.set50OnClickListener("50元", true,
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								prompt.dismiss();
								money_tv.setText("50");
								value = 50;
							}
						});
				prompt.set30OnClickListener("30元", true,
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								prompt.dismiss();
								money_tv.setText("30");
								value = 30;
							}
						});
				prompt.show();

			}
		});
		this.findViews();
	}

	/**
	 * Maps the "intro" code from a failed status poll to a user message. Codes 38–41 are passed to
	 * Tools.getResponseMessage with no JSON, several codes share one text, and any unlisted code,
	 * for example 9999, gives the generic failure ending "RC:9999".
	 */
	private String getPayResult(int code) {
		String message = null;
		switch (code) {
		case 38:
			message = Tools.getResponseMessage(null, code);
			break;
		case 39:
			message = Tools.getResponseMessage(null, code);
			break;
		case 40:
			message = Tools.getResponseMessage(null, code);
			break;
		case 41:
			message = Tools.getResponseMessage(null, code);
			break;
		case 1003:
			message = "抱歉,系统暂时不支持此类型的充值卡。";
			break;
		case 1002:
			message = "您输入的充值卡号提交过于频繁或已使用过，请稍后再试。";
			break;
		case 3006:
			message = "您输入的充值卡号或密码不正确，请重新输入。";
			break;
		case 7:
			message = "您输入的充值卡号、密码、卡面额或充值卡类型不正确。";
			break;
		case 1004:
			message = "您输入的充值卡号或密码不正确，请重新输入。";
			break;
		case 3001:
			message = "您输入的充值卡号或密码不正确，请重新输入。";
			break;
		case 1006:
			message = "您输入的充值卡号已无效。";
			break;
		case 3003:
			message = "您输入的充值卡号已无效。";
			break;
		case 3102:
			message = "您输入的充值卡号已无效。";
			break;
		case 2009:
			message = "抱歉,充值服务器正在维护中,请稍候重试。";
			break;
		case 2010:
			message = "抱歉,充值服务器正在维护中,请稍候重试。";
			break;
		case 2011:
			message = "抱歉,充值服务器正在维护中,请稍候重试。";
			break;
		case 2012:
			message = "抱歉,充值服务器正在维护中,请稍候重试。";
			break;
		case 2014:
			message = "抱歉,充值服务器正在维护中,请稍候重试。";
			break;
		case 2008:
			message = "抱歉,您输入的充值卡类型正在维护中,请稍候重试。";
			break;
		case 2007:
			message = "该卡为假卡。";
			break;
		case 2006:
			message = "抱歉,您输入的充值卡密码系统正在处理中。";
			break;
		case 2005:
			message = "您输入的充值卡号已使用。";
			break;
		case 3002:
			message = "您输入的充值卡号已使用。";
			break;
		case 1007:
			message = "您的充值卡的余额不足。";
			break;
		case 1010:
			message = "您输入的充值卡号正在处理中。";
			break;
		case 3007:
			message = "您输入的充值卡号正在处理中。";
			break;
		case 1008:
			message = "抱歉,您输入的充值卡号的余额已过期（有效期1个月）。";
			break;
		case 2013:
			message = "您输入的充值卡已被系统锁定。";
			break;
		case 3004:
			message = "您输入的充值卡已被系统锁定。";
			break;
		case 3005:
			message = "您输入的充值卡还未激活。";
			break;
		default:
			message = "抱歉,充值失败,请稍候重试!RC:" + code;
			break;
		}
		return message;
	}

	/**
	 * Filled by verifyCards from the two input fields and read by the submit listener and by
	 * check.
	 */
	private String cards = null;
	private String pwds = null;
	/**
	 * Prefill values from the launching intent; findViews applies them only when both are
	 * non-null.
	 */
	private String savedCardId;
	private String savedPassword;

	/**
	 * Both fields need more than 7 characters: "12345678" passes and "1234567" fails. The card
	 * number is checked first, so when both are short only its toast and shake animation appear.
	 * Returns true only when both pass.
	 */
	public boolean verifyCards() {
		boolean flag = false;
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.edittx_shape);
		EditText et1 = (EditText) findViewById(R.id.et_cardid);
		EditText et2 = (EditText) findViewById(R.id.et_password);
		cards = et1.getText().toString();
		pwds = et2.getText().toString();
		Log.e(" 对卡号\\密码: " + cards + " \\ ***");
		if (!Tools.isEmpty(cards) && cards.length() > 7) {
			if (!Tools.isEmpty(pwds) && pwds.length() > 7) {
				flag = true;
			} else {
				Toast.makeText(PrepaidCardActivity.this, R.string.prepaid2, Toast.LENGTH_SHORT).show();
				et2.requestFocus();
				et2.startAnimation(shake);
			}
		} else {
			Toast.makeText(PrepaidCardActivity.this, R.string.prepaid1, Toast.LENGTH_SHORT).show();
			et1.requestFocus();
			et1.startAnimation(shake);
		}

		return flag;
	}

	/**
	 * Restores the submit label on whichever button the static field holds; it does nothing before
	 * any onCreate has run.
	 */
	public static void resetBtn() {
		if (buSubmit != null) {
			buSubmit.setText("点击提交订单");
		}
	}

	private void findViews() {

		// Submit hides the keyboard, validates, then returns value, cards and pwds to the caller
		// and finishes; no network request is made here.
		buSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				imm.hideSoftInputFromWindow(buSubmit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				if (verifyCards()) {
					Log.e("i am the id----------------->" + id);
					// The same extras are returned in both branches; only the result code differs,
					// which lets the caller tell the launching context apart.
					if (id == 9) {
						Intent aintent = new Intent();
					
						aintent.putExtra("cardsvalue", value);
						aintent.putExtra("cards", cards);
						aintent.putExtra("pwds", pwds);
						setResult(Activity.RESULT_OK, aintent);
						Log.e(cards + "<<----------->>***");
						finish();
					} else {
						Intent aintent = new Intent();
						aintent.putExtra("cardsvalue", value);
						aintent.putExtra("cards", cards);
						aintent.putExtra("pwds", pwds);
						setResult(id, aintent);
						Log.e("<<----------->>" + id);
						finish();
					}

				}
			}
		});

		evCardId = (EditText) findViewById(R.id.et_cardid);
		evPassword = (EditText) findViewById(R.id.et_password);
		if (savedCardId != null && savedPassword != null) {
			evCardId.setText(savedCardId);
			evPassword.setText(savedPassword);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("PrepaidActivity-------->onDestroy");
	}

	/**
	 * Enter on the card field moves focus to the password once the card number exceeds 6
	 * characters; Enter on the password hides the keyboard when both exceed 6. The threshold is
	 * one below verifyCards, so a 7-character card number advances focus here but is rejected on
	 * submit.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		if ((event.getAction() == KeyEvent.ACTION_UP)
				&& KeyEvent.KEYCODE_ENTER == keyCode) {
			int id = v.getId();
			if (id == R.id.et_cardid) {
				if (evCardId.getText().length() > 6) {
					evPassword.requestFocus();
				}
			} else if (id == R.id.et_password) {
				if (evCardId.getText().length() > 6
						&& evPassword.getText().length() > 6) {
					UiTools.hideKeyboard(this);
				}
			}
		}

		// Returning false leaves the key event to the default handling.
		return false;
	}

	/**
	 * Finishes the activity when the amount or card type is missing, and returns true in both
	 * cases.
	 */
	private boolean checkNumberValid() {
		AnimationUtils.loadAnimation(this, R.anim.edittx_shape);

		if (amount == null || Tools.isEmpty(cardTypeValue)) {
			finish();
			return true;
		}
		return true;
	}

	/**
	 * Reads the card number, password and amount id collected earlier and logs them.
	 */
	private void check() {
		if (this.checkNumberValid()) {
			String cardId = cards.toString();
			String password = pwds.toString();
			String spinnerAmount = String.valueOf(amount.getAmountId());
			Log.e("check Type-----------" + cardTypeValue);
			Log.e("check cardId-----------" + cardId);
			Log.e("check spinnerAmount-----------" + amount.getAmountId());
		}
	}

	/**
	 * The constructor runs on the creating thread. It reuses the progress dialog or builds a
	 * cancelable spinner one, shows it, and disables submit while the task runs.
	 */
	class SubmitPrepaidDataTask extends AsyncTask<NetPacket, Integer, String> {

		public SubmitPrepaidDataTask(Context context) {
			try {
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
			// The do/while(true) runs at most once. The breaks leave it early on null parameters
			// or a non-zero "ret" and keep whatever result was set so far.
			do {
				if (params == null)
					break;
				try {
					if (params[0] == null)
						break;

					INetHandler netHandler = NetHandlerFactory
							.createPostToJson(PrepaidCardActivity.this);
					// The dialog is given the handler before the post starts. If the post is
					// cancelled, IOCancelledException is caught and result stays empty.
					feixunDialog.setNetHandler(netHandler);
					NetPacket response = netHandler.doPost(params[0],
							"?r=Pay/CardPay");
					if (response == null)
						result = "网络无响应，请求失败，请稍候重试";
					else {

						int rc = response.getResponseCode();

						if (rc != HttpStatus.SC_OK)
							result = netHandler.getCause(rc);
						else {
							JSONObject json = response.getResponseData();
							if (json == null)
								result = "网络无响应，请求失败，请稍候重试";
							else {
								// A ret of 0 means the order was accepted and "p" carries the
								// order id. An empty id skips polling and leaves result as "".
								int retCode = json.getInt("ret");
								if (retCode == 0) {
									Log.d("===========================>订单提交成功");
									Log.d("===========================>充值卡充值处理");
									String dingDanId = json.getString("p");
									Log.d("===============================>订单号："+ dingDanId);
									if (!"".equals(dingDanId)) {
										result = getPayStatus(dingDanId);

									}						
								} else {
									result = Tools.getResponseMessage(json,retCode);
									break;
								}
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
					// Socket and connect timeouts get the 0005 message; any other IOException gets
					// 0004.
					if (e instanceof SocketTimeoutException
							|| e instanceof ConnectTimeoutException)
						result = "连接超时，请确认网络正常（错误代码：0005）";
					else
						result = "无法连接，请确认网络正常（错误代码：0004）";
				} catch (Exception e) {
					Log.e(getClass(), e);
				}
				break;
			} while (true);
			return result;
		}

		/**
		 * Polls Pay/Listener with the order id and the user's phone number up to 5 times. Each
		 * poll sleeps 10 seconds first and uses a handler with 10-second timeouts, so the wait is
		 * at least 50 seconds when no decisive status arrives.
		 */
		private String getPayStatus(String dingDan) throws Exception {
			String result = "";
			NetPacket request = new NetPacket();
			ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
			paramList.add(new BasicNameValuePair("Oid", dingDan));
			paramList.add(new BasicNameValuePair("Phone", UserInfoTools.getPhoneNumber(PrepaidCardActivity.this)));
			request.setParams(paramList);
			int pollCount = 0;
			do {
				if (pollCount >= 5)
					break;
				pollCount++;
				Log.d("============================>查询订单状态次数："+ pollCount);
				Thread.sleep(10 * 1000);
				INetHandler netHandlerStatus = NetHandlerFactory.createPostToJson(PrepaidCardActivity.this, 10 * 1000, 10 * 1000);
				NetPacket responseStatus = netHandlerStatus.doPost(request, "?r=Pay/Listener");

				// A null response, a non-200 code or null JSON records a message and polls again.
				// After the fifth poll the loop exits with the last message recorded.
				if (responseStatus == null) {
					result = "网络无响应，请求失败，请稍候重试";
					continue;
				} else {
					int rcStatus = responseStatus.getResponseCode();
					if (rcStatus != HttpStatus.SC_OK) {
						result = netHandlerStatus.getCause(rcStatus);
						continue;
					} else {
						JSONObject jsonStatus = responseStatus.getResponseData();

						if (jsonStatus == null) {
							result = "网络无响应，请求失败，请稍候重试";
							continue;
						} else {
							// "c" decides the outcome: 0 gives "OK", 1 maps "intro" through
							// getPayResult, 2 reports an anomaly, and 3 ends the loop only on the
							// fifth poll.
							int isOkCode = jsonStatus.getInt("c");
							if (0 == isOkCode) {
								result = "OK";
								break;
							} else if (1 == isOkCode) {
								int code = jsonStatus.getInt("intro");
								result = getPayResult(code);
								break;
							} else if (2 == isOkCode) {
								result = "您的本次充值存在异常情况！请查询账户余额或请联系客服。";
								break;
							} else if (pollCount == 5 && isOkCode == 3) {
								result = "很抱歉，服务器连接超时，请返回您的账户确认是否充值成功，若充值失败可重新充值。";
								break;
							}

						}
					}

				}

			} while (true);

			return result;
		}

	}

	/**
	 * An empty result shows a generic failure, "OK" opens the success dialog, and any other text
	 * is shown to the user as is.
	 */
	private void alertUser(String result) {

		if (Tools.isEmpty(result))
			UiTools.alertMessage(PrepaidCardActivity.this, "充值失败，请稍候重试！");
		else if (result.equals("OK")) {
			SystemConfig.SHIPP_ADDRESS = null;
			final Dialog dialog1 = new Dialog(PrepaidCardActivity.this, R.style.myDialog);
			dialog1.setContentView(R.layout.my_dialog);
			dialog1.show();

			Button btnClose = (Button) dialog1.findViewById(R.id.btn_close);
			btnClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog1.dismiss();
					finish();
				}
			});
			// The call button switches FrameManager to the call frame when an instance exists;
			// both buttons finish the activity.
			Button btn_call = (Button) dialog1.findViewById(R.id.btn_call);
			btn_call.setOnClickListener(new View.OnClickListener() {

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

		} else
			UiTools.alertMessage(PrepaidCardActivity.this, result);
	}

	/**
	 * Back returns result code 100 with "back" set to 1, so the caller can tell it apart from
	 * RESULT_OK or an id code sent on submit.
	 */
	@Override
	public void onBackPressed() {
		Intent in = new Intent();
		in.putExtra("back", back);
		setResult(100, in);
		this.finish();
	}

	/**
	 * Turns a dialog cancel into a back-key press on the given activity, passing a null KeyEvent.
	 */
	public static class LehuOnCancelListener implements
			DialogInterface.OnCancelListener {

		Activity mcontext;

		public LehuOnCancelListener(Activity context) {
			this.mcontext = context;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

}
