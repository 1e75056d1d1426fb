/*
 * Shows and changes the outgoing caller-number display service for the signed-in phone number.
 * onCreate first renders rule text cached on disk, then sends a query. The query response picks
 * the not-bought or bought view. In the bought view it fills the expiry and checkbox, and stores
 * on the submit button's tag the state a tap should request. Tapping the state image or the
 * auto-renew checkbox opens a confirm dialog, then posts isOpen and Auto. Each RequestNewsListTask
 * sends its result to the handler chosen by type. The shared fields type, auto and isOpen are
 * written just before each dialog or task is built.
 */
package com.talrivel.call.ui.setting;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.MyApplication;
import com.talrivel.call.R;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.IOCancelledException;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.net.background.LocalData;
import com.talrivel.call.net.background.RemindMsgThread;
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

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 去电显号
 */
public class ShowNumActivity extends BaseActivity implements OnClickListener {

	private Button btn_show_call_submit;
	private CheckBox cb_auto;
	private ImageView img_shownum_state;
	private TextView txt_no, txt_yes, txt_etime, tv_info;
	/**
	 * ll_isbuy_no is made visible or hidden both by showBuy and by showRulesData, so the last of
	 * the two calls decides.
	 */
	private LinearLayout ll_isbuy_yes, ll_isbuy_no, ll_rules, ll_xianhao;

	/**
	 * Selects both the endpoint in doInBackground and the result handler in onPostExecute. Each
	 * task keeps the value it was created with, so a request started before an earlier one
	 * completes does not change where the earlier result is routed.
	 */
	private String type = "";
	/**
	 * Updated only from the isHave field of a successful query; a missing key counts as 0.
	 */
	private Integer isBuy = 0;// 0未购买，1购买了
	/**
	 * Read from the intent extra "c"; only the value 1 shows the one-time welcome alert in
	 * onCreate.
	 */
	private int justOpened = 0;// 是否需要刚刚开通提示
	/**
	 * Set from the checkbox by changeXufei and changeState, sent as the Auto parameter, and read
	 * again by changes() to undo the checkbox.
	 */
	String auto = "0";// 是否选择自动续费
	/**
	 * Sent as the isOpen parameter; changeState takes it straight from the button tag, while
	 * changeXufei inverts the tag.
	 */
	String isOpen = "0";// 是显示还是关闭按钮

	// 去电显号规则中的常见问题分割
	private String regular = "#chat\u5180\u4fe1";
	/**
	 * Name of the local cache that holds the joined rule text between launches.
	 */
	private String fileName = "shownum_rules_tips_text.chat";

	/**
	 * Receives the rule list from RemindMsgThread on the main thread, renders it and caches it.
	 * That way the next onCreate can show the rules before the network answers.
	 */
	private Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Object obj = msg.obj;
			if (obj instanceof String[]) {
				String[] msgs = (String[]) obj;
				showRulesData(msgs);
				if (msgs != null && msgs.length > 0) {
					StringBuffer data = new StringBuffer();
					for (int i = 0; i < msgs.length; i++) {
						data.append(msgs[i]);
						// No separator follows the last entry, so ["a","b"] is stored as a +
						// separator + b and splits back into exactly two entries.
						if (i != msgs.length - 1)
							data.append(regular);
					}
					LocalData
							.storeData(ShowNumActivity.this, fileName,
									data.toString());
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_show_call, 1);
		justOpened = getIntent().getIntExtra("c", 0);
		setContentView(R.layout.set_show_num);

		tv_info = (TextView) findViewById(R.id.text_tv_1);
		txt_yes = (TextView) findViewById(R.id.txt_isbuy_yes);
		txt_no = (TextView) findViewById(R.id.txt_isbuy_no);

		ll_xianhao = (LinearLayout) findViewById(R.id.ll_xianhao);
		ll_isbuy_yes = (LinearLayout) findViewById(R.id.ll_isbuy_yes);
		ll_isbuy_no = (LinearLayout) findViewById(R.id.ll_isbuy_no);

		img_shownum_state = (ImageView) findViewById(R.id.img_xianhao_state);
		img_shownum_state.setOnClickListener(this);

		ll_rules = (LinearLayout) findViewById(R.id.ll_rules);

		txt_etime = (TextView) findViewById(R.id.txt_show_etime);

		btn_show_call_submit = (Button) findViewById(R.id.btn_show_call_submit);

		cb_auto = (CheckBox) findViewById(R.id.cb_auto);
		// Starts checked; a successful query of a bought service overwrites it from the server's
		// auto value.
		cb_auto.setChecked(true);
		cb_auto.setOnClickListener(this);

		btn_show_call_submit.setOnClickListener(this);

		// Cached rules are shown first so the panel is filled while the query runs; split reverses
		// the join done in msgHandler.
		String data = LocalData.getData(this, fileName);
		showRulesData(data.split(regular));
		connnet();
		if (justOpened == 1) {
			UiTools.alertMessage(
					this,
					"恭喜您获得去电显号服务，您可以自由开关此服务或查询到期时间。");
		}
	}

	/**
	 * 连接网络
	 * 
	 */
	private void connnet() {
		// Must be set before the task is constructed, because the task copies type when it is
		// created.
		type = "query";
		FeixunDialog dialog = new FeixunDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Only the query spinner can be cancelled by the user; the submit spinners are built with
		// setCancelable(false).
		dialog.setCancelable(true);
		dialog.setMessage("正在查询，请稍候...");
		NetPacket packet = new NetPacket();
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("Phone",
				UserInfoTools.getPhoneNumber(this)));
		packet.setParams(params);
		RequestNewsListTask task = new RequestNewsListTask(dialog);
		task.execute(packet);

	}

	/**
	 * 提交按钮
	 */
	private void sumbit() {
		MyApplication.activitys.add(this);
		UiTools.forwardTargetActivity(this, BuyShowNumActivity.class, null,
				false);

	}

	/**
	 * 返回是显示提交按钮还是续费按钮
	 * 
	 */
	private void showBtn(Object result) {
		// A String result is an error text produced by doInBackground, shown as is.
		if (result instanceof java.lang.String) {
			// 服务器异常
			UiTools.alertMessage(this, (String) result);
		} else if (result instanceof JSONObject) {
			try {
				JSONObject json = (JSONObject) result;
				String ret = json.getString("ret");
				// Unlike the submit handlers, a ret longer than two characters is ignored here
				// without any alert.
				if (ret.length() <= 2) {
					int tmp = Tools.parseInt(ret); // 将从服务端获取的字符串转换为整型
					if (tmp == 0) {
						// 查询成功
						JSONObject data = json.getJSONObject("data");
						if (data != null) {
							isBuy = data.has("isHave") ? data.getInt("isHave")
									: 0;
							showBuy(isBuy);
							if (isBuy == 0) {
								btn_show_call_submit
										.setText("立即开通");
								// The rules are only fetched when the service is not bought or the
								// query fails; they arrive later through msgHandler.
								new RemindMsgThread(this, msgHandler,
										RemindMsgThread.MSG_ITYPE_1).start(); // 规则问题
							} else {
								btn_show_call_submit
										.setText("立即续费");
								int isOpen = data.getInt("isOpen");
								String etime = data.getString("etime");
								txt_etime.setText(etime);
								// The tag holds the state a tap should request: when the service
								// is off the tag is "1" (turn on), and when it is on the tag is
								// "0" (turn off).
								if (isOpen == 0) {
									img_shownum_state
											.setBackgroundResource(R.drawable.img_state_off);
									btn_show_call_submit.setTag("1");
								} else {
									img_shownum_state
											.setBackgroundResource(R.drawable.img_state_on);
									btn_show_call_submit.setTag("0");
								}
								// setChecked does not fire the OnClickListener, so syncing the box
								// here does not start a renewal change.
								int auto = data.getInt("auto");
								if (auto == 0) {
									cb_auto.setChecked(false);
								} else {
									cb_auto.setChecked(true);
								}
							}
						}

					} else {
						String msg = json.getString("msg");
						new RemindMsgThread(this, msgHandler,
								RemindMsgThread.MSG_ITYPE_1).start(); // 规则问题
						if (!Tools.isEmpty(msg)) {
							// 显示错误信息
							UiTools.alertMessage(this, msg);
						} else {
							// 返回错误信息
							UiTools.alertMessage(this,
									Tools.getResponseMessage(json, tmp));
						}
					}
				}
			} catch (Exception e) {
				// A missing isOpen, etime or auto key lands here and is only logged; views set
				// before the failing key keep their new values.
				Log.e(getClass(), e);
			}
		}
	}

	/**
	 * 动态显示去电显号规则中的内容
	 * 
	 * @param msgs
	 */
	private void showRulesData(String[] msgs) {
		// Null or empty input hides the whole rules panel.
		if (msgs == null || msgs.length == 0) {
			ll_isbuy_no.setVisibility(View.GONE);
		} else {
			ll_isbuy_no.setVisibility(View.VISIBLE);
			int len = msgs.length;
			TextView txt;
			String msg;
			// Cleared first because this runs twice per launch, once with cached text and once
			// with fetched text.
			ll_rules.removeAllViews();
			for (int i = 0; i < len; i++) {
				msg = msgs[i];
				// Empty entries are skipped but still counted in len. For example, ["", "a", "b"]
				// gives "a" the center background and "b" the bottom one, and no row gets the top
				// one.
				if (!Tools.isEmpty(msg)) {
					txt = new TextView(this);
					// 设置背景颜色
					if (i == 0 && len != 1) {
						txt.setBackgroundResource(R.drawable.shownum_rl_top); // 头每行背景颜色
					} else if (i == msgs.length - 1 && len != 1) {
						txt.setBackgroundResource(R.drawable.shownum_rl_bottom); // 底每行背景颜色
					} else if (len != 1) {
						txt.setBackgroundResource(R.drawable.shownum_rl_center); // 中每行背景颜色
					}
					// A single entry gets the center background.
					if (len == 1) {
						txt.setBackgroundResource(R.drawable.shownum_rl_center); // 总就一行的背景颜色
					}
					txt.setText(Html.fromHtml(msg));
					txt.setTextColor(getResources().getColor(R.color.gray));
					txt.setGravity(Gravity.CENTER_VERTICAL);
					// Padding values are raw pixels, not dp.
					txt.setPadding(15, 0, 5, 0); // 设置内边距
					ll_rules.addView(txt);
				}
			}
		}

	}

	/**
	 * 根据isBuy的值显示是否开通去电显号
	 * 
	 */
	private void showBuy(int isBuy) {
		// Swaps the title text and toggles the two label, two panel and status views as pairs, so
		// exactly one of each pair is visible.
		if (isBuy == 0) {
			tv_info.setText("什么是去电显号");
			txt_yes.setVisibility(View.GONE);
			txt_no.setVisibility(View.VISIBLE);
			ll_isbuy_yes.setVisibility(View.GONE);
			ll_isbuy_no.setVisibility(View.VISIBLE);
			ll_xianhao.setVisibility(View.GONE);
		} else {
			tv_info.setText("去电显号");
			txt_yes.setVisibility(View.VISIBLE);
			txt_no.setVisibility(View.GONE);
			ll_isbuy_yes.setVisibility(View.VISIBLE);
			ll_isbuy_no.setVisibility(View.GONE);
			ll_xianhao.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 对续期结果进行处理
	 * 
	 * @param result
	 */
	private void handlerResultXufei(Object result) {
		// On success it re-queries and confirms the new renewal choice. Every failure path posts
		// runable after 500 ms to put the checkbox back.
		if (result instanceof JSONObject) {
			try {
				JSONObject json = (JSONObject) result;
				String ret = json.getString("ret");
				if (ret.length() <= 2) {
					int tmp = Tools.parseInt(ret); // 将从服务端获取的字符串转换为整型
					if (tmp == 0) {
						connnet();
						if ("1".equals(auto)) {
							UiTools.alertMessage(this,
									"您已经激活了自动续费！");
						} else {
							UiTools.alertMessage(this,
									"您已经取消了自动续费！");
						}
					} else {
						xuhandler.postDelayed(runable, 500);
						String msg = json.getString("msg");
						if (!Tools.isEmpty(msg)) {
							// 显示错误信息
							UiTools.alertMessage(this, msg);
						} else {
							// 返回错误信息
							UiTools.alertMessage(this,
									Tools.getResponseMessage(json, tmp));
						}
					}
				} else {
					xuhandler.postDelayed(runable, 500);
					UiTools.alertMessage(this, ret);

				}
			} catch (Exception e) {
				xuhandler.postDelayed(runable, 500);
				Log.e(getClass(), e);
				UiTools.alertMessage(this,
						"抱歉，在处理服务器响应的结果时发生错误，请稍候重试！");
			}
		} else if (result != null) {
			xuhandler.postDelayed(runable, 500);
			UiTools.alertMessage(this, result.toString());
		}
	}

	/**
	 * Posts the checkbox revert on the thread that created the activity, the UI thread.
	 */
	Handler xuhandler = new Handler();

	// 恢复自动续费勾选框的原状态
	private final class XufeiRunnable implements Runnable {
		@Override
		public void run() {
			changes();
		}
	}

	private XufeiRunnable runable = new XufeiRunnable();

	/**
	 * Sets the box to the opposite of auto. If the user unchecked it, auto is "0", so the box is
	 * checked again.
	 */
	private void changes() {
		if ("1".equals(auto)) {
			cb_auto.setChecked(false);
		} else {
			cb_auto.setChecked(true);
		}
	}

	/**
	 * 对提交结果进行处理
	 * 
	 * @param result
	 */
	private void handlerResult(Object result) {
		// Success re-queries so the status image and tag reflect the new state. A ret of 6 with a
		// message opens a dialog that can lead to SetAnswerNumberActivity.
		if (result instanceof JSONObject) {
			try {
				JSONObject json = (JSONObject) result;
				String ret = json.getString("ret");
				if (ret.length() <= 2) {
					int tmp = Tools.parseInt(ret); // 将从服务端获取的字符串转换为整型
					if (tmp == 0) {
						connnet();
						UiTools.alertMessage(this,
								"设置成功");
					} else {
						String msg = json.getString("msg");
						if (!Tools.isEmpty(msg)) {
							if (tmp == 6) {
								showDialogret(msg);
							} else {
								// 显示错误信息
								UiTools.alertMessage(this, msg);
							}
						} else {
							// 返回错误信息
							UiTools.alertMessage(this,
									Tools.getResponseMessage(json, tmp));
						}
					}
				} else {
					UiTools.alertMessage(this, ret);
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
				UiTools.alertMessage(this,
						"抱歉，在处理服务器响应的结果时发生错误，请稍候重试！");
			}
		} else if (result != null) {
			UiTools.alertMessage(this, result.toString());
		}
	}

	/**
	 * Either button dismisses the dialog; only the confirm button opens SetAnswerNumberActivity.
	 */
	private void showDialogret(String msg) {
		final MyDialog dialog = new MyDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelOnClickListener("确定", true,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();

					}
				});
		dialog.setConfirmOnClickListener("马上设置",
				true, new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						UiTools.forwardTargetActivity(ShowNumActivity.this,
								SetAnswerNumberActivity.class, null, true);
					}
				});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_xianhao_state:
			// 改变启动状态
			changeState();
			break;
		case R.id.btn_show_call_submit:
			sumbit();
			break;
		case R.id.cb_auto:
			// 改变自动续费
			changeXufei();
			break;
		default:
			break;
		}
	}

	/**
	 * 修改续费
	 */
	private void changeXufei() {
		// The task is created when the confirm button is pressed, so this value must still be
		// current at that moment.
		type = "sumbit_xu";
		if (cb_auto.isChecked()) {
			auto = "1";
		} else {
			auto = "0";
		}
		// The tag is inverted here, so the current on/off state is resent unchanged and only Auto
		// differs. With no tag yet, it is sent as on, as changeState does.
		if ("1".equals(btn_show_call_submit.getTag())) {
			isOpen = "0";
		} else {
			isOpen = "1";
		}
		String btntxt = "确定";
		String msg;
		if ("1".equals(auto)) {
			msg = "您是否要激活自动续费？<br>自动续费是指去电显号到期后，自动延长1个月使用期限，并扣除账户相应费用。";
		} else {
			msg = "您是否要取消自动续费？<br>自动续费是指去电显号到期后，自动延长1个月使用期限，并扣除账户相应费用。";
		}
		final MyDialog dialog = new MyDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelOnClickListener("取消", true,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Cancelling reverts the checkbox after 200 ms, since the click has
						// already toggled it.
						xuhandler.postDelayed(runable, 200);
					}
				});
		dialog.setConfirmOnClickListener(btntxt, true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				FeixunDialog dialog = new FeixunDialog(ShowNumActivity.this);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setCancelable(false);
				dialog.setMessage("正在处理...");
				RequestNewsListTask task = new RequestNewsListTask(dialog);
				NetPacket packet = new NetPacket();
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair(
						"Phone", UserInfoTools
								.getPhoneNumber(ShowNumActivity.this)));
				// isOpen and auto are read when confirm is pressed, not when the dialog opened.
				params.add(new BasicNameValuePair("isOpen",
						isOpen));
				params.add(new BasicNameValuePair("Auto", auto));
				packet.setParams(params);
				task.execute(packet);
			}
		});
		dialog.show();
	}

	/**
	 * 修改启动状态
	 */
	private void changeState() {
		type = "sumbit";
		if (cb_auto.isChecked()) {
			auto = "1";
		} else {
			auto = "0";
		}
		// With no tag, when no bought-state query has succeeded yet, the request asks to turn the
		// service on.
		if (btn_show_call_submit.getTag() != null)
			isOpen = btn_show_call_submit.getTag().toString();
		else
			isOpen = "1";

		String btntxt = "确定";
		String msg;
		// The prompt follows the requested state. When the service is on, the tag is "0", so the
		// close prompt is shown.
		if ("1".equals(isOpen)) {
			msg = "确认开启去电显号?";
		} else {
			msg = "确认关闭去电显号?";
		}
		final MyDialog dialog = new MyDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelOnClickListener("取消", true,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.setConfirmOnClickListener(btntxt, true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				FeixunDialog dialog = new FeixunDialog(ShowNumActivity.this);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setCancelable(false);
				dialog.setMessage("正在处理...");
				RequestNewsListTask task = new RequestNewsListTask(dialog);
				NetPacket packet = new NetPacket();
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair(
						"Phone", UserInfoTools
								.getPhoneNumber(ShowNumActivity.this)));
				params.add(new BasicNameValuePair("isOpen",
						isOpen));
				params.add(new BasicNameValuePair("Auto", auto));
				packet.setParams(params);
				task.execute(packet);
			}
		});
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 查询或提交去电显号设置的网络请求
	 */
	final class RequestNewsListTask extends AsyncTask<NetPacket, Integer, Object> {

		private FeixunDialog dialog;
		/**
		 * Copied once when the task is constructed, so later writes to the outer field do not
		 * affect this task.
		 */
		private final String type = ShowNumActivity.this.type;

		public RequestNewsListTask(FeixunDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		protected Object doInBackground(NetPacket... packet) {
			String result = null;
			try {
				INetHandler netHandler = NetHandlerFactory
						.createAPI3GetToJson(ShowNumActivity.this);
				// The progress dialog receives the handler used for this request.
				if (dialog != null)
					dialog.setNetHandler(netHandler);
				NetPacket response = null;
				// sumbit and sumbit_xu post to the same endpoint and differ only in the handler
				// that reads the result; query uses the status endpoint.
				if ("sumbit".equals(type)) {
					response = netHandler.doPost(packet[0],
							NetConstant.RIGSTER_SHOW_PHONE);
				} else if ("query".equals(type)) {
					response = netHandler.doPost(packet[0],
							NetConstant.RIGSTER_IS_SHOW_PHONE);
				} else if ("sumbit_xu".equals(type)) {
					response = netHandler.doPost(packet[0],
							NetConstant.RIGSTER_SHOW_PHONE);
				}
				// Also reached when type matches none of the three values, since then no request
				// is sent.
				if (response == null) {
					return "网络无响应，请求失败，请稍候重试";
				} else {
					int rc = response.getResponseCode();
					// Non-OK status codes are turned into a message by the handler's getCause.
					if (rc == NetConstant.HTTP_OK)
						return response.getResponseData();
					else
						return netHandler.getCause(rc);
				}
			} catch (UnknownHostException e) {
				Log.e(getClass(), e);
				result = "无法连接，请确认网络正常（错误代码：0003）";

			} catch (ClientProtocolException e) {
				Log.e(getClass(), e);
				result = NetConstant.CLIENT_PROTOCOL;

			} catch (IOCancelledException e) {
				Log.v("you canceled this request.");
				return "您已取消请求操作。";
			} catch (IOException e) {
				Log.e(getClass(), e);
				// Timeouts get their own error code; other I/O failures share the 0004 code.
				if ((e instanceof SocketTimeoutException)
						|| (e instanceof ConnectTimeoutException))
					result = "连接超时，请确认网络正常（错误代码：0005）";
				else
					result = "无法连接，请确认网络正常（错误代码：0004）";

			} catch (Exception e) {
				// An unexpected error is reported like the failures above. The checkbox is
				// still reverted after 500 ms, even when the request was not a renewal change.
				xuhandler.postDelayed(runable, 500);
				Log.e(getClass(), e);
				result = "抱歉，没有获取到服务器响应的结果，请稍候重试。";
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Dismissed before routing so the result alerts are not covered by the spinner.
			if (dialog != null) {
				dialog.dismiss();
			}
			// Uses the copied type, so the result of a query started before a submit is still
			// handled by showBtn.
			if ("sumbit".equals(type)) {
				handlerResult(result);

			} else if ("query".equals(type)) {

				showBtn(result);

			} else if ("sumbit_xu".equals(type)) {

				handlerResultXufei(result);
			}
		}

		@Override
		protected void onPreExecute() {
			if (dialog != null)
				dialog.show();
		}

	}
}
