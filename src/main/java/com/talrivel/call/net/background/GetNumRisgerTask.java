/*
 * Polls a registration endpoint for the phone number while a countdown dialog runs, then reports
 * the outcome to the caller's handler. onPreExecute shows a GuideDialog and starts a 1 s Timer
 * that lowers the shared count from 21 and refreshes the dialog text through handlerTime.
 * doInBackground reposts the caller's packet every 2 s while count is above 0, returning "OK",
 * "already_reg", "noNet" or a message. parseData records the phone from each JSON response, and
 * onPostExecute dismisses the dialog and maps the result to message what 27, 30, 16 or 0.
 */
package com.talrivel.call.net.background;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.talrivel.call.base.NetConstant;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.IOCancelledException;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.ui.GuideDialog;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNumRisgerTask extends AsyncTask<NetPacket, Integer, String> {

	private Context context;
	private Handler handler;
	private GuideDialog gudialog=null;
	private String phoneNum;
	public static boolean enableQuery;
	/**
	 * Schedules the countdown on its own timer thread.
	 */
	private final Timer timer = new Timer();

	private TimerTask task = new TimerTask() {

		@Override
		public void run() {
			// The tick sends first, then checks, then decrements. Count runs 21, 20, and so on
			// down to 0 at the tick near 20 s. The next tick finds -1, cancels the timer and
			// leaves -2.
			try {
				handlerTime.sendEmptyMessage(0);
				if (count < 0) {
					timer.cancel();
				}
				--count;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * new Handler() binds to the Looper of the thread building this task, so the task must be
	 * constructed on a thread with a Looper such as the main thread.
	 */
	private Handler handlerTime = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The message can be handled after further decrements, so the dialog shows count as it
			// is when handled, and nothing below 0.
			if (count >= 0 && null != gudialog) {
				gudialog.settextpro(count+"");
			}
		}
	};
	
	
	private int DELINE=21;
	/**
	 * Written by the timer thread and read by the worker and main threads, hence volatile.
	 */
	private volatile int count=DELINE;
	
	public GetNumRisgerTask(Context context, Handler handler) {
		Log.d("GetNumRisgerTask-------------->");
		this.context = context;
		this.handler = handler;
		enableQuery = true;
	}

	@Override
    protected void onPreExecute() {
		if (null == gudialog) {
			gudialog = new GuideDialog(context);
		}
		// Shows "20" straight away until the first tick is handled.
		gudialog.settextpro(20+"");
		gudialog.show();
		timer.schedule(task, 0, 1000);
	    super.onPreExecute();
    }

	@Override
	protected String doInBackground(NetPacket... params) {
		String result = "";
		try {
			Log.d("doInBackground-------------->");
			if (null != params && null != params[0]) {
				int pollCount = 1;
				// pollCount runs 2..10, so there are at most 9 posts, each after a 2 s sleep. count
				// is checked before each try, so the loop ends once the countdown reaches 0.
				while(pollCount < 10 && count>0) {
					Thread.sleep(2000);
					pollCount++;
					Log.e(params[0].toString());
					Log.e("doPost-----autoReg--------->"+pollCount);
					INetHandler netHandler = NetHandlerFactory.createAPI3GetToJson(context, 10000, 10000);
					NetPacket pk = null;
					try {
						// Each attempt gets a fresh net handler; any exception propagates to the
						// outer catches and ends polling.
						pk = netHandler.doPost(params[0], NetConstant.RIGSTER_GET_NUM_URL);
					} catch (Exception e) {
						if (e instanceof IOException) {
							Log.e(getClass(), e);
							throw e;
						}else {
							throw e;
						}
					}
					if (pk != null) {
						int	responseCode = pk.getResponseCode();
						if (responseCode == NetConstant.HTTP_OK) {
							JSONObject jsonData = pk.getResponseData();
							UiTools.parseLoginToast(jsonData);
							if (null != jsonData) {
								Log.d("===========================>"+jsonData.toString());
								int retCode = jsonData.optInt("ret", -1);
								// Runs before the ret check, so phoneNum reflects the latest
								// response carrying "phone".
								parseData(jsonData);
								if (retCode ==0) {
									return "OK";
								}else if (16==retCode) {
									return "already_reg";
								}else if(15==retCode) {
									result = Tools.getResponseMessage(jsonData,retCode);
									return result;
								}else {
									// This branch returns only for 45, since 16 is taken above;
									// other codes keep the message and poll again.
									result = Tools.getResponseMessage(jsonData,retCode);
									if(16==retCode||45==retCode){
										return result;
									}
								}
							}else{
								result = "网络无响应，请求失败，请稍候重试";
							}
						} else {
							// A non-200 code or a null packet stores a message and polling
							// continues, so after the loop the last stored message is returned.
							// Null params return "".
							result = netHandler.getCause(responseCode);
						}
					} else {
						result = "网络无响应，请求失败，请稍候重试";
					}
				}
			}
		} catch (UnknownHostException e) {
			Log.e(getClass(), e);
			result = "noNet";
		} catch (ClientProtocolException e) {
			Log.e(getClass(), e);
			// ClientProtocolException is an IOException, so it is caught here before the general
			// IOException branch.
			result = NetConstant.CLIENT_PROTOCOL;
		} catch (IOCancelledException e) {
			// A cancel keeps whatever result was stored before.
			Log.e(getClass(), e);
		} catch (IOException ie) {
			Log.e(getClass(), ie);
			if (ie instanceof SocketTimeoutException
					|| ie instanceof ConnectTimeoutException) {
				result = "noNet";
			} else {
				result = "noNet";
			}
		} catch (Exception ex) {
			Log.e(getClass(), ex);
		}
		return result;
	}
	
	private void parseData(JSONObject jsonData) {
		if(jsonData != null){
			try {
				// A missing "phone" key throws, which is logged, and phoneNum keeps its earlier
				// value.
				phoneNum = jsonData.getString("phone");
				Log.d("GetNumRisgerTask.parseData-----phoneNum-->"+phoneNum);
			} catch (JSONException e) {
				Log.e(e.getClass(), e);
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d("========================>"+result+" "+phoneNum);
		if (null != gudialog) {
			gudialog.dismiss();
		}
		// A phoneNum that Tools.isEmpty reports as empty is sent as an empty string.
		if (Tools.isEmpty(phoneNum)) {
			phoneNum="";
		}
		Message msg = new Message();
		if ("OK".equals(result)) {
			msg.what = 27;
			msg.obj = phoneNum;
			handler.sendMessage(msg);
		}else if ("noNet".equals(result)) {
			msg.what = 30;
			msg.obj = "连接超时，请确认网络正常（错误代码：0005）";
			handler.sendMessage(msg);
		}else {
			if ("already_reg".equals(result)) {
				msg.what = 16;
				msg.obj = phoneNum;
				handler.sendMessage(msg);
			}else {
				// Other results send what 0 with the failure message as obj.
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	}

}
