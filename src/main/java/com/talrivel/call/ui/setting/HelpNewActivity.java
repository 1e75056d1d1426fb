/*
 * Loads help text from the server and shows it in three text views, and offers a customer-service
 * number that dials when tapped. onCreate binds the views, builds a packet holding the account
 * mobile number and starts GetHelpTask. GetHelpTask.doInBackground posts that packet and returns
 * the response data, an error string, or null. onPostExecute runs on the UI thread and reads
 * entries 0 to 2 of the "data" array into tvContext1 to tvContext3.
 */
package com.talrivel.call.ui.setting;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.call.base.NetConstant;
import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.UiTools;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpNewActivity extends BaseActivity {

	private GetHelpTask task;
	private TextView tvContext1, tvContext2, tvContext3;

	private LinearLayout linearLayouts[];
	private ImageView imageViews[];
	private RelativeLayout relativeLayouts[];
	private TextView tvPnLehu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.string.m_setting_help,
				1);// 赋予标题

		setContentView(R.layout.jixinhelp_new);
		bindViews();
		// The mobile number goes into the packet twice: once as its data and once as the "phone"
		// form parameter.
		NetPacket packet = new NetPacket();
		packet.setData(AccountInfo.MOBILE);
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("phone", AccountInfo.MOBILE));
		packet.setParams(params);

		// 仅在没有正在运行的任务时发起请求
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {

		} else {
			if (task != null) {
				task = null;
			}
			task = new GetHelpTask();
			// execute runs doInBackground off the UI thread and then delivers its return value to
			// onPostExecute on the UI thread.
			task.execute(packet);
		}

		tvPnLehu = (TextView) findViewById(R.id.tv_pn_lehu);
		// Html.fromHtml applies the font colour and underline so the number looks like a link. The
		// tap handler dials its own separate literal, so editing the displayed text does not
		// change the number that is dialled.
		tvPnLehu.setText(Html
				.fromHtml("客服电话：<font color='#61B80C'><u>400-000-0000</u></font>"));
		tvPnLehu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UiTools.makeCall(HelpNewActivity.this, "13800000000", "冀信客服");
			}

		});

	}
	
	
	private void bindViews() {

		tvContext1 = (TextView) findViewById(R.id.tvContext);
		tvContext2 = (TextView) findViewById(R.id.tvContext2);
		tvContext3 = (TextView) findViewById(R.id.tvContext3);

	}

	/**
	 * The result is a JSONObject when the request succeeds and the handler parses JSON. It is an
	 * error string when the status is not OK or there is no network, and null when the response is
	 * null or an exception is thrown.
	 */
	final class GetHelpTask extends AsyncTask<NetPacket, Integer, Object> {

		@Override
		protected Object doInBackground(NetPacket... params) {
			Log.d("GetHelpTask---------->GetHelpTask");
			Object output = null;
			INetHandler netHandler;
			NetPacket response = null;

			try {
				if (UiTools.isNetworkAvailable(HelpNewActivity.this)) {
					netHandler = NetHandlerFactory.createAPI3GetToJson(
							HelpNewActivity.this, 15000,
							15000);

					// Both calls run on the background thread, so the blocking network post never
					// touches the UI thread.
					response = netHandler.doPost(params[0], "site/instructions.html?");

					// A null response leaves output null, which onPostExecute handles as a
					// failure.
					if (response != null) {
						if (response.getResponseCode() == NetConstant.HTTP_OK) {
							output = response.getResponseData();
							Log.d("this is result---->>>>" + output);

						} else {
							output = "网络连接错误";
						}
					}

				} else {
					output = "无法连接，请确认网络正常 （错误代码：0001）";
				}

			} catch (Exception e) {
				// The exception is only logged, and whatever output already holds is returned,
				// which is null if the throw came before an assignment.
				Log.e(getClass(), e);
			}
			return output;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Any non-JSON result, including the specific error strings set in doInBackground,
			// shows the same generic message.
			if (result instanceof JSONObject) {
				JSONObject json = (JSONObject) result;
				try {
					Log.d("this is json---->>>>" + json);
					// A missing or non-numeric "ret" throws JSONException and is caught below. A
					// non-zero ret shows nothing.
					int ret = json.getInt("ret");
					if (ret == 0) {
						// All three entries are read before any view is set. If "data" has only 2
						// entries, getJSONObject(2) throws, so none of the three views change.
						JSONArray ja = json.getJSONArray("data");
						JSONObject js1 = ja.getJSONObject(0);
						JSONObject js2 = ja.getJSONObject(1);
						JSONObject js3 = ja.getJSONObject(2);

						String t1 = js1.getString("content");
						String t2 = js2.getString("content");
						String t3 = js3.getString("content");

						tvContext1.setText(t1);

						tvContext2.setText(t2);

						tvContext3.setText(t3);
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				UiTools.showMessage(HelpNewActivity.this,
						"抱歉，没有获取到服务器响应的结果，请稍候重试。");
			}
		}

	}
}
