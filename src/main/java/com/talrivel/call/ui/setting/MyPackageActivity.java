/*
 * Shows the detail entries of the user's recharge or gift packages, chosen by a "flag" extra that
 * defaults to "2". onCreate resolves filterFlag, sets the matching heading and calls query, which
 * runs RequestPackageTask behind a spinner dialog. The task posts the phone number and filterFlag
 * to the package URL and returns JSON, an error string, or the cancellation exception.
 * onPostExecute passes JSON to handlerJson, which walks the "c" array. For each entry whose flag
 * matches, showView appends four text rows, with separator lines between entries. filterFlag is
 * shared by the request and the filter, and ptInt counts the entries shown.
 */
package com.talrivel.call.ui.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.talrivel.call.utils.UserInfoTools;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPackageActivity extends BaseActivity {

	private LinearLayout lyPackage;
	private TextView titleView;
	/**
	 * Each field holds a JSON key name, and flag is also the intent extra key. showView declares
	 * locals with the same names, so it reaches these fields through this.
	 */
	private String stime = "stime", title = "title", vtime = "vtime",
			status = "status", flag = "flag";
	private int colorWhite;
	/**
	 * The package type, sent to the server as parameter "A" and compared with each entry's "flag"
	 * value.
	 */
	private String filterFlag;
	/**
	 * ptInt counts entries actually displayed, so separators depend on shown entries rather than
	 * array positions.
	 */
	private int ptInt = 0, zsInt = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_setting);
		setContentView(R.layout.set_mypackage);
		Bundle bun = this.getIntent().getExtras();
		if (bun != null) {
			String ff = bun.getString(flag);
			if (ff != null) {
				filterFlag = ff;
			}
		}

		// Falls back to "2" when the extra is missing or empty. Any value other than "2" gets the
		// gift heading below.
		if (Tools.isEmpty(filterFlag)) {
			filterFlag = "2";
		}

		// Cached once so every dynamically created row uses the same text colour.
		colorWhite = getResources().getColor(R.color.white);
		lyPackage = (LinearLayout) findViewById(R.id.ll_package);
		titleView = (TextView) findViewById(R.id.text_tv_1);
		if (filterFlag.equals("2")) {
			titleView.setText("充值套餐详情：");
		} else {
			titleView.setText("赠送套餐详情：");
		}
		query();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	private void query() {
		// The argument array is null because doInBackground ignores its arguments and builds its
		// own parameters.
		new RequestPackageTask(MyPackageActivity.this, "正在获取套餐详情...")
				.execute((String[]) null);
	}

	/**
	 * A single left-aligned text row with the given left margin.
	 */
	private void createView(String value, int leftMargin) {
		
		// Each call appends one full-width wrapper to lyPackage, so rows stack in the order
		// showView calls this method.
		RelativeLayout ll = new RelativeLayout(this);
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(rllp);
		
		TextView tvTitle = new TextView(this);
		// 控件显示名称
		tvTitle.setText(value);
		// 控件显示字号的大小
		tvTitle.setTextSize(16);
		// 控件所显示字的颜色
		tvTitle.setTextColor(colorWhite);
		// 控件内容的位置
		tvTitle.setGravity(Gravity.CENTER_VERTICAL);
		// 控件是否获取焦点
		tvTitle.setFocusable(true);
		// 是否支持点击
		tvTitle.setClickable(true);
		RelativeLayout.LayoutParams lpt = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// LayoutParams margins are in pixels, so 25 here means 25 px, not dp.
		lpt.leftMargin = leftMargin;
		lpt.bottomMargin = 5;
		lpt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tvTitle.setLayoutParams(lpt);
		
		ll.addView(tvTitle); 

		lyPackage.addView(ll);
	}

	/**
	 * Adds a 1-pixel-high full-width divider with fixed margins between package entries.
	 */
	private void addLineView() {
		View view = new View(MyPackageActivity.this);
		LinearLayout.LayoutParams lpv = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, 1);
		lpv.topMargin = 5;
		lpv.bottomMargin = 5;
		lpv.leftMargin = 5;
		lpv.rightMargin = 10;
		view.setLayoutParams(lpv);
		view.setBackgroundColor(Color.parseColor("#4E5D6D"));
		lyPackage.addView(view);
	}

	/**
	 * Only a non-empty "ret" of "0" leads to rendering. A missing "c" shows a parse alert, a "c"
	 * that is not an array renders nothing, and any other ret shows the server message via
	 * Tools.getResponseMessage, with -1 when ret is not numeric.
	 */
	private void handlerJson(JSONObject obj) throws JSONException {
		if (obj != null) {
			String ret = this.getValueByKey(obj, "ret");
			if (!Tools.isEmpty(ret)) { // ret不为空的情况下
				if (ret.equals("0")) {
					if (obj.has("c")) {
						Object tmp = obj.get("c");
						if (tmp instanceof JSONArray) {
							JSONArray ja = (JSONArray) tmp;
							int length = ja.length();
							// The rounded background is set whenever the array is non-empty, even
							// if the flag filter later hides every entry.
							if (length > 0) {
								lyPackage
										.setBackgroundResource(R.drawable.gray_corners_bg);
							}
							for (int i = 0; i < length; i++) {
								JSONObject tmpObj = ja.getJSONObject(i);
								if (tmpObj != null) {
									showView(tmpObj, i, length);
								}
							}
						}
					} else {
						UiTools.alertMessage(this, "无法解析服务器返回的数据，请稍候重试！");
					}
				} else {

					UiTools.alertMessage(this, Tools.getResponseMessage(obj,
							Tools.parseInt(ret, -1)));

				}
			}
		}
	}

	private void showView(JSONObject obj, int i, int length)
			throws JSONException {

		// This local shadows the field, so this.flag supplies the key and flag holds the entry's
		// value.
		String flag = this.getValueByKey(obj, this.flag);

		/**
		 * 有可能返回的数据中没有flag字段，那么就默认仍然显示
		 */
		if (flag == null || flag.length() == 0 || flag.equals(filterFlag)) {
			String stime = this.getValueByKey(obj, this.stime);

			String title = this.getValueByKey(obj, this.title);

			String vtime = this.getValueByKey(obj, this.vtime);

			String status = this.getValueByKey(obj, this.status);

			// The line goes before each shown entry but the first, so none trails the last shown.
			if (ptInt > 0) {
				addLineView();
			}

			// Each shown entry becomes four rows in a fixed order: stime, title, vtime, status. A
			// missing key yields an empty row.
			this.createView(stime, 25);

			this.createView(title, 25);

			this.createView(vtime, 25);

			this.createView(status, 25);
			// 显示套餐的个数
			ptInt++;
		}

	}

	private String getValueByKey(JSONObject obj, String key)
			throws JSONException {
		// Missing keys yield "" rather than an exception. A JSON null value comes back from
		// org.json getString as the text "null".
		String value = "";
		if (obj.has(key)) {
			value = obj.getString(key);
		}
		return value;
	}

	/**
	 * The result is JSON, an error string (also after any other exception), or the
	 * IOCancelledException on cancel.
	 */
	final class RequestPackageTask extends AsyncTask<String, Integer, Object> {
		/**
		 * Shown in onPreExecute and dismissed first in onPostExecute. It is cancelable by the
		 * user.
		 */
		private FeixunDialog feixunDialog;

		public RequestPackageTask(Context content, String tips) {
			feixunDialog = new FeixunDialog(content);
			feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			feixunDialog.setCancelable(true);
			feixunDialog.setMessage(tips);
		}

		@Override
		protected Object doInBackground(String... args) {
			Object output = null;
			try {
				INetHandler netHandler = NetHandlerFactory
						.createGetToJson(MyPackageActivity.this);
				NetPacket packet = new NetPacket();
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// The request sends "Phone", taken from UserInfoTools, and "A", set to filterFlag,
				// which the server uses to choose the package type.
				params.add(new BasicNameValuePair("Phone", UserInfoTools
						.getPhoneNumber(MyPackageActivity.this)));
				//查询赠送或充值套餐 A (2-充值)
				params.add(new BasicNameValuePair("A", filterFlag));
				packet.setParams(params);
				// The handler is given to the dialog before the blocking doPost, so the dialog
				// holds it for the whole request.
				feixunDialog.setNetHandler(netHandler);
				NetPacket response = netHandler.doPost(packet,
						NetConstant.URL_PACKAGE_URL_NEW);
				// A null response and a non-OK status both become user-facing strings. For a
				// non-OK status, the handler supplies the text for that code.
				if (response == null) {
					output = "网络无响应，请求失败，请稍候重试";
				} else {
					int rc = response.getResponseCode();
					if (rc == NetConstant.HTTP_OK) {
						output = response.getResponseData();
					} else {
						output = netHandler.getCause(rc);
					}
				}
			} catch (UnknownHostException e) {
				// UnknownHostException and SocketTimeoutException are IOException subclasses, so
				// these specific branches must stay above the generic IOException catch to keep
				// their distinct messages.
				Log.e(getClass(), e);
				output = "无法连接，请确认网络正常（错误代码：0003）";
			} catch (ClientProtocolException e) {
				Log.e(getClass(), e);
				output = NetConstant.CLIENT_PROTOCOL;
			} catch (IOCancelledException e) {
				Log.v("you canceled this request.");
				// The exception object itself is returned as a marker, so onPostExecute can
				// recognise a cancel and stay silent.
				output = e;
			} catch (IOException e) {
				Log.e(getClass(), e);
				if (e instanceof SocketTimeoutException
						|| e instanceof ConnectTimeoutException) {
					output = "连接超时，请确认网络正常（错误代码：0005）";
				} else {
					output = "无法连接，请确认网络正常（错误代码：0004）";
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
				output = "抱歉，没有获取到服务器响应的结果，请稍候重试。";
			}
			return output;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Dismissing before any branch means the spinner closes on success, error and cancel
			// alike.
			feixunDialog.dismiss();
			try {
				if (result instanceof JSONObject) {
					handlerJson((JSONObject) result);
				} else {
					// A cancelled request shows nothing.
					if (result instanceof IOCancelledException) {
					} else {
						// Error strings from doInBackground are shown as they are. A null result
						// would throw here and only be logged by the last catch.
						UiTools.alertMessage(MyPackageActivity.this, result
								.toString());
					}
				}
			} catch (JSONException e) {
				// Malformed JSON inside handlerJson, such as an element of "c" that is not an
				// object, ends up here with a parse-failure alert.
				Log.e(getClass(), e);
				UiTools.alertMessage(MyPackageActivity.this,
						"无法解析服务器返回的数据，请稍候重试！");
			} catch (Exception e) {
				Log.e(getClass(), e);
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground starts, so the spinner is visible for
			// the whole request.
			feixunDialog.show();
		}
	}
}
