/*
 * Fetches the list of system packages and shows each one as a name row and a detail row inside
 * lyPackage. onCreate binds the container and calls query, which runs RequestPackageTask with a
 * spinner dialog. The task posts the user's phone number as "PN" to the package-list URL and
 * returns JSON, an error string, or the cancellation exception. onPostExecute passes JSON to
 * handlerJson, which renders every entry of the "c" array through showView and puts a separator
 * after every entry except the last.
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

public class PackageListActivity extends BaseActivity {

	private LinearLayout lyPackage;
	/**
	 * JSON key names: "title" gives the package name and "content" gives its details.
	 */
	private String name = "title", info = "content";
	private int colorWhite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_setting);
		setContentView(R.layout.set_mypackage);
		colorWhite = getResources().getColor(R.color.white);
		lyPackage = (LinearLayout) findViewById(R.id.ll_package);
		query();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	private void query() {
		new RequestPackageTask(PackageListActivity.this, "正在获取系统套餐列表...")
				.execute((String[]) null);
	}

	/**
	 * LinearLayout is horizontal by default, so the label and the value sit side by side on one
	 * row, label first.
	 */
	private void createView(String title, String value) {
		LinearLayout ll = new LinearLayout(this);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(llp);

		TextView tvTitle = new TextView(this);
		// 控件显示名称
		tvTitle.setText(title);
		// 控件显示字号的大小
		tvTitle.setTextSize(16);
		// 控件所显示字的颜色
		tvTitle.setTextColor(colorWhite);
		// 控件内容的位置
		tvTitle.setGravity(Gravity.CENTER_VERTICAL);
		// 控件是否获取单击焦点
		tvTitle.setFocusable(true);
		// 是否支持点击
		tvTitle.setClickable(true);
		LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// A right margin of 5 px on the label keeps it from touching the value text.
		lpt.rightMargin = 5;
		lpt.bottomMargin = 5;
		tvTitle.setLayoutParams(lpt);

		TextView tvValue = new TextView(this);
		// 控件显示名称
		tvValue.setText(value);

		tvValue.setTextColor(colorWhite);

		tvValue.setTextSize(16);

		LinearLayout.LayoutParams lpv = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		tvValue.setLayoutParams(lpv);

		ll.addView(tvTitle);
		ll.addView(tvValue);
		lyPackage.addView(ll);
	}

	/**
	 * Adds a 1-pixel-high full-width divider with fixed margins, placed between package entries.
	 */
	private void addLineView() {
		View view = new View(PackageListActivity.this);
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
	 * Same ret handling as the package detail screen. Here getJSONArray throws when "c" is not an
	 * array, and onPostExecute turns that into the parse-failure alert.
	 */
	private void handlerJson(JSONObject obj) throws JSONException {
		if (obj != null) {
			String ret = this.getValueByKey(obj, "ret");
			if (!Tools.isEmpty(ret)) { // ret不为空的情况下
				if (ret.equals("0")) {
					if (obj.has("c")) {
						JSONArray ja = obj.getJSONArray("c");
						int length = ja.length();
						// The rounded background is set only when there is at least one entry, so
						// an empty list leaves the container plain.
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
		// Missing keys give empty strings, so the row still appears with only its label.
		String pn = this.getValueByKey(obj, name);

		String pc = this.getValueByKey(obj, info);

		this.createView("套餐名称：", pn);

		this.createView("套餐详情：", pc);
		// With length 3, dividers follow i = 0 and i = 1 but not i = 2, so none trails the last
		// entry.
		if (i != length - 1) {
			addLineView();
		}

	}

	private String getValueByKey(JSONObject obj, String key)
			throws JSONException {
		String value = "";
		if (obj.has(key)) {
			value = obj.getString(key);
		}
		return value;
	}

	/**
	 * Fetches the package list behind a cancelable spinner. The result is JSON, an error string,
	 * or the IOCancelledException when the request is cancelled.
	 */
	final class RequestPackageTask extends AsyncTask<String, Integer, Object> {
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
				// Uses the post-to-JSON handler and sends a single parameter, "PN", holding the
				// user's phone number.
				INetHandler netHandler = NetHandlerFactory
						.createPostToJson(PackageListActivity.this);
				NetPacket packet = new NetPacket();
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("PN", UserInfoTools
						.getPhoneNumber(PackageListActivity.this)));
				packet.setParams(params);
				// Must happen before doPost so the dialog holds the handler for the whole blocking
				// call.
				feixunDialog.setNetHandler(netHandler);
				NetPacket response = netHandler.doPost(packet,
						NetConstant.URL_PACKAGE_LIST_URL);
				// A null response and a non-OK status both become strings that onPostExecute shows
				// as they are.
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
				// The UnknownHostException and timeout checks come before or inside the
				// IOException handling because both are IOException subclasses and need their own
				// messages.
				Log.e(getClass(), e);
				output = "无法连接，请确认网络正常（错误代码：0003）";
			} catch (ClientProtocolException e) {
				Log.e(getClass(), e);
				output = NetConstant.CLIENT_PROTOCOL;
			} catch (IOCancelledException e) {
				Log.v("you canceled this request.");
				// The exception is returned as a marker so onPostExecute can skip any alert for a
				// user cancel.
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
			// Closes the spinner before branching, so it disappears on every outcome.
			feixunDialog.dismiss();
			try {
				if (result instanceof JSONObject) {
					handlerJson((JSONObject) result);
				} else {
					// A cancelled request shows nothing.
					if (result instanceof IOCancelledException) {
					} else {
						UiTools.alertMessage(PackageListActivity.this, result
								.toString());
					}
				}
			} catch (JSONException e) {
				// JSON that does not match the expected structure shows the same parse alert as a
				// missing "c".
				Log.e(getClass(), e);
				UiTools.alertMessage(PackageListActivity.this,
						"无法解析服务器返回的数据，请稍候重试！");
			} catch (Exception e) {
				Log.e(getClass(), e);
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so the spinner covers the whole
			// request.
			feixunDialog.show();
		}
	}
}
