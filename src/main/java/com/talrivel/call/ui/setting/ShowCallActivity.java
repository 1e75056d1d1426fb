/*
 * Lets the user check and change the outgoing caller-number display service. onCreate starts a
 * query, and showBtn turns the reply into the button's label, the button's tag and the auto
 * checkbox. A click leads to a confirm dialog and then a submit request, whose reply handlerResult
 * reports; on success it queries again to refresh the screen. The single type field decides both
 * which URL the background task posts to and which handler reads its reply. Because type is only
 * read when the task runs, the value in effect at that moment decides.
 */
package com.talrivel.call.ui.setting;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.base.NetConstant;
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

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ShowCallActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * The tag holds the isOpen value to send next: "1" asks to open and "0" asks to close.
	 */
	private Button btn_show_call_submit;
	private CheckBox cb_auto;
	/**
	 * Set to "query" or "sumbit" before a request; read in both doInBackground and onPostExecute.
	 */
	private String type="";
	/**
	 * Stays 0 until a query reports a purchase; it picks between the buy prompt and the open/close
	 * prompt.
	 */
	private Integer isBuy=0;
	/**
	 * "1" or "0" strings taken from the checkbox and the button tag and sent as the Auto and
	 * isOpen parameters.
	 */
	String auto = "0";
	String isOpen = "0";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_show_call, 1);
		setContentView(R.layout.set_show_call);
		btn_show_call_submit=(Button) findViewById(R.id.btn_show_call_submit);
		// Defaults to "1" so a submit made before the query returns asks to open.
		btn_show_call_submit.setTag("1");
		cb_auto=(CheckBox) findViewById(R.id.cb_auto);
		cb_auto.setChecked(true);
		btn_show_call_submit.setOnClickListener(this);
		connnet();
	}
	
	
	private void connnet(){
		// The query sends only the phone number and posts it to the is-open endpoint.
		type="query";
		final FeixunDialog feixunDialog = new FeixunDialog(this);
		feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		feixunDialog.setCancelable(true);
		feixunDialog.setMessage("正在查询，请稍候...");
		NetPacket packet = new NetPacket();
		
		ArrayList<BasicNameValuePair> params;
		params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("Phone",UserInfoTools.getPhoneNumber(this)));
		packet.setParams(params);
		RequestNewsListTask task = new RequestNewsListTask(feixunDialog);
		task.execute(packet);
	}
	
	private void sumbit(){
		// Sets type before the dialog is shown, so the next task posts to the register endpoint
		// even if it is started later.
		type="sumbit";
		if(cb_auto.isChecked()){
			auto = "1";
		}else{
			auto = "0";
		}
		// Falls back to "1" (open) when no tag is set. For example, with isBuy 1 and tag "0", the
		// prompt asks to close and isOpen "0" is sent.
		isOpen=btn_show_call_submit.getTag()!=null?btn_show_call_submit.getTag().toString():"1";
		String msg ;
		String btntxt ;
		// When isBuy is 0, confirming posts the same request with isOpen and Auto; only the prompt
		// and button text differ.
		if(isBuy==0){
			msg="是否购买去电显号功能?";
			btntxt="购买";
		}else{
			btntxt="确定";
			if("1".equals(isOpen)){
				msg="确认开启去电显号?";
			}else{
				msg="确认关闭去电显号?";
			}
		}
		final MyDialog dialog = new MyDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelOnClickListener("取消", true, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.setConfirmOnClickListener(btntxt, true, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				final FeixunDialog feixunDialog = new FeixunDialog(ShowCallActivity.this);
				feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				feixunDialog.setCancelable(true);
				feixunDialog.setMessage("正在处理...");
				RequestNewsListTask task = new RequestNewsListTask(feixunDialog);
				NetPacket packet = new NetPacket();
				ArrayList<BasicNameValuePair> params;
				params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("Phone",UserInfoTools.getPhoneNumber(ShowCallActivity.this)));
				params.add(new BasicNameValuePair("isOpen",isOpen));
				params.add(new BasicNameValuePair("Auto", auto));
				packet.setParams(params);
				task.execute(packet);
			}
		});
		dialog.show();
		
	}

	
	
	/**
	 * Applies a query reply only when it is a JSONObject whose ret has at most two characters and
	 * parses to 0; any other reply is logged or ignored without a message.
	 */
	private void showBtn(Object result) {
		if (result instanceof JSONObject) {
			try {
				JSONObject json = (JSONObject) result;
				String ret = json.getString("ret");
				if (ret.length() <= 2) {// 错误信息码
					int tmp = Tools.parseInt(ret);
					if (tmp == 0) {
						JSONObject data = json.getJSONObject("data");
						if(data!=null){
						isBuy=data.getInt("isBuy");
						if(isBuy==0){
							btn_show_call_submit.setText("马上购买");
						}else{
							// The tag is the opposite of the current state: if the service is open
							// (isOpen 1), the tag becomes "0" so the next submit closes it.
							int isOpen=data.getInt("isOpen");
							if (isOpen==0) {
								btn_show_call_submit.setTag("1");
								btn_show_call_submit.setText("开启去电显号");
							} else {
								btn_show_call_submit.setTag("0");
								btn_show_call_submit.setText("关闭去电显号");
							}
							int auto = data.getInt("Auto");
							if(auto==0){
								cb_auto.setChecked(false);
							}else{
								cb_auto.setChecked(true);
							}
						}
						}
					}
				}
			} catch (Exception e) {
				Log.e(this.getClass(), e);
			}
		}
	}
	
	
	/**
	 * Reports a submit reply. Success triggers a new query and a success alert. A failure shows
	 * msg, or a code-based text when msg is empty; a ret longer than two characters is shown
	 * as-is. A non-JSON result is shown through toString, and null shows nothing.
	 */
	private void handlerResult(Object result) {
		if (result instanceof JSONObject) {
			try {
				JSONObject json = (JSONObject) result;
				String ret = json.getString("ret");
				if (ret.length() <= 2) {// 错误信息码
					int tmp = Tools.parseInt(ret);
					if (tmp == 0) {
						connnet();
						UiTools.alertMessage(this, "设置成功");
					} else {
						String msg = json.getString("msg");
						if (!Tools.isEmpty(msg)) {
							UiTools.alertMessage(this, msg);
						} else {
							UiTools.alertMessage(this, Tools.getResponseMessage(json, tmp));
						}
					}
				} else {
					UiTools.alertMessage(this, ret);
				}
			} catch (Exception e) {
				Log.e(this.getClass(), e);
				UiTools.alertMessage(this, "抱歉，在处理服务器响应的结果时发生错误，请稍候重试！");
			}
		} else if (result != null) {
			UiTools.alertMessage(this, result.toString());
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_show_call_submit:
			sumbit();
			break;
		}
	}
	
	/**
	 * Runs one POST off the UI thread, showing the progress dialog before and dismissing it after.
	 */
	final class RequestNewsListTask extends AsyncTask<NetPacket, Integer, Object> {
		private FeixunDialog dialog;
		public RequestNewsListTask(FeixunDialog dialog) {
			this.dialog = dialog;
		}
		@Override
		protected Object doInBackground(NetPacket... packet) {
			String result = null;
			try {
				INetHandler netHandler = NetHandlerFactory.createGetToJson(ShowCallActivity.this);
				if (dialog != null) {
					// Passes the handler to the progress dialog, which is cancelable.
					dialog.setNetHandler(netHandler);
				}

				NetPacket response = null;
				// If type is neither value, response stays null and the "no response" text is
				// returned.
				if("sumbit".equals(type)){
					response= netHandler.doPost(packet[0], NetConstant.RIGSTER_SHOW_PHONE);
				}else if("query".equals(type)){
					response= netHandler.doPost(packet[0], NetConstant.RIGSTER_IS_OPEN_SHOW_PHONE);
				}
				if (response == null) {
					result = "网络无响应，请求失败，请稍候重试";
				} else {
					int responseCode = response.getResponseCode();
					if (responseCode == NetConstant.HTTP_OK) {
						// Only an HTTP_OK response returns its data; any other code is mapped to
						// text by getCause.
						return response.getResponseData();
					} else {
						result = netHandler.getCause(responseCode);
					}
				}
			} catch (UnknownHostException e) {
				Log.e(this.getClass(), e);
				result = "无法连接，请确认网络正常（错误代码：0003）";
			} catch (ClientProtocolException e) {
				Log.e(this.getClass(), e);
				result = NetConstant.CLIENT_PROTOCOL;
			} catch (IOCancelledException e) {
				Log.v("you canceled this request.");
				// A cancelled request returns its message at once, skipping the error logging.
				return "您已取消请求操作。";
			} catch (IOException e) {
				Log.e(this.getClass(), e);
				// Timeouts get code 0005 and every other I/O failure gets 0004.
				if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
					result = "连接超时，请确认网络正常（错误代码：0005）";
				} else {
					result = "无法连接，请确认网络正常（错误代码：0004）";
				}
			} catch (Exception e) {
				// Any other exception leaves result null, which both handlers treat as nothing to
				// show.
				Log.e(this.getClass(), e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// Reads type at completion, so the reply goes to the handler for the current value of
			// type.
			if("sumbit".equals(type)){
				handlerResult(result);
			}else if("query".equals(type)){
				showBtn(result);
			}
		}

		@Override
		protected void onPreExecute() {
			if (dialog != null) {
				dialog.show();
			}
		}
	}		
	
	
}
