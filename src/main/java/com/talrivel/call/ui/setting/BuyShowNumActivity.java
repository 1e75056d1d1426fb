/*
 * Lets the user buy an outgoing-call number display suite paid from the account balance. On
 * creation it shows the suites cached in a private file, then a worker thread fetches the current
 * list, rewrites the cache, stores it in the shared ais field and posts message 7 so the
 * main-thread handler redraws the rows. Tapping a row opens a confirmation dialog, and confirming
 * runs BuyShowNumTask, whose result processResult turns into a move to ShowNumActivity, a recharge
 * prompt or an alert. RequestAccountTask, started from showRemoteData, reports through
 * handlerResult in the same way, and MyAmountAdapter renders a suite list for a spinner.
 */
package com.talrivel.call.ui.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.MyApplication;
import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.NetConstant;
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
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BuyShowNumActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Container with one inflated row per suite, cleared and refilled by showAmount.
	 */
	private LinearLayout ll_meal_list;

	private LayoutInflater mInflater;
	
	/**
	 * Appended to the app's files directory; GetAmountTask writes the cache here and bindViews
	 * reads it back.
	 */
	private static final String AMOUNT_FILE_NAME = "/shownum_amount.chat";
	
	/**
	 * Phone number sent with the suite fetch and the purchase; filled in bindViews before any
	 * request is built.
	 */
	private String currPhoneNum = "";
	
	/**
	 * Suites currently on screen, first loaded from the cache, then replaced on the worker thread
	 * and read on the main thread after message 7.
	 */
	private List<ShowNumAmountItem> ais = null;
	
	private int selectId = 0;
	
	/**
	 * Progress dialog of the suite fetch, opened in getAmountTask and dismissed and nulled by the
	 * handler.
	 */
	private FeixunDialog feixunDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_show_call, 1);
		setContentView(R.layout.set_buyshownum);
		// Must run before getAmountTask, because the request reads currPhoneNum and the handler's
		// redraw needs mInflater and ll_meal_list set here.
		bindViews();
		getAmountTask();
	}

	private void showRemoteData(){
		RequestAccountTask task = new RequestAccountTask(this, "正在获取账户信息...");
		// The URL travels as the single execute argument and is read back as arg0[0] in
		// doInBackground.
		task.execute(NetConstant.URL_ACCOUNT);
	}

	private void bindViews(){
		this.currPhoneNum = AccountInfo.MOBILE;
		// An empty account number falls back to the number UserInfoTools reads for this context.
		if("".equals(this.currPhoneNum)){
			this.currPhoneNum = UserInfoTools.getPhoneNumber(this);
		}
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ll_meal_list = (LinearLayout) findViewById(R.id.ll_meal_list);
		
		// Shows the suites cached by the last successful fetch at once, before the network refresh
		// in getAmountTask replaces them. A null result leaves the list empty.
		ais = (List<ShowNumAmountItem>) Tools.readAiFromFile(getApplicationContext()
				.getFilesDir().getAbsolutePath()
				+ AMOUNT_FILE_NAME);
		if(ais != null){
			showAmount(ais, 1);
			Log.d("==========================>ais:"+ais.size());
		}
	}
	
	/**
	 * Builds one clickable row per suite, showing its title; an empty or null list leaves the
	 * current rows untouched. Only page 1 clears the container first, so any other page value
	 * appends below the existing rows.
	 */
	private void showAmount(List<ShowNumAmountItem> ais ,int page){
		if (ais != null && ais.size() > 0) {
			if (page == 1) {
				ll_meal_list.removeAllViews();
			}
			
			final int size = ais.size();
			
			for (int i = 0; i < size; i++) {
				if(i<size){
					ShowNumAmountItem bean = ais.get(i);
					
					View view = mInflater.inflate(R.layout.recharge_spinner_dropdown_item, null, false);
					
					TextView txt1 = (TextView) view.findViewById(R.id.spin_txt_title);
					
					txt1.setTextColor(getResources().getColor(R.color.blue));
					
					txt1.setText(bean.getAmountCon());
					
					// Picks the rounded-edge background by position: with three suites the rows
					// get top, center and bottom; a single suite takes the top background because
					// i is 0.
					if(i == 0){
						view.setBackgroundResource(R.drawable.list_meal_top_selector);
					}else if(i == size-1){
						view.setBackgroundResource(R.drawable.list_meal_bottom_selector);
					}else{
						view.setBackgroundResource(R.drawable.list_meal_center_selector);
					}
					// The tag carries the suite to onClick, which is how a tap knows which suite
					// to buy.
					view.setTag(bean);
					
					view.setOnClickListener(this);
					ll_meal_list.addView(view);
								
			}
		}
	  } 
	}
	
	/**
	 * 获取最新套餐
	 */
	private void getAmountTask() {
		// The request carries only the phone number. The dialog is shown before the thread starts
		// and is closed by the handler when message 7 arrives.
		NetPacket request = new NetPacket();
		java.util.ArrayList<BasicNameValuePair> paramList = new java.util.ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("Phone", currPhoneNum));
		request.setParams(paramList);
		if(feixunDialog != null){
			feixunDialog = null;
		}
		feixunDialog = new FeixunDialog(this,false);
		feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		feixunDialog.setCancelable(true);
		feixunDialog.setMessage("正在获取最新套餐...");
		feixunDialog.show();
		
		// The result comes back through the ais field and message 7 rather than a return value.
		Thread at = new Thread(new GetAmountTask(request));
		at.start();
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
			// This button's click does nothing here; purchases start only from suite rows.
			case R.id.btn_show_call_submit:
				break;
			default:
				// Views without a ShowNumAmountItem tag fall through and are ignored.
				final Object obj = v.getTag();
				if(obj instanceof ShowNumAmountItem){
					ShowNumAmountItem bean = (ShowNumAmountItem) obj;
					final MyDialog dialog = new MyDialog(this);
					// The confirmation shows getDays as the month count and getMoney as yuan, e.g.
					// 3 and 30 give "3个月" and "30元".
					dialog.setMessage("您选择开通<font color='red'>"+bean.getDays()+"个月</font>去电显号，将从您的账户余额中扣除<font color='red'>"+bean.getMoney()+"元</font>，请确认是否开通？");
					dialog.setCancelOnClickListener("取消", true, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});
					dialog.setConfirmOnClickListener("确认", true, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							// Uses the captured tag, so the purchase goes to the suite of the
							// tapped row even if the rows are redrawn while the dialog is open.
							submitBuy((ShowNumAmountItem)obj);							
						}
					});
					dialog.show();
				}
				break;
		}
	}

	private void submitBuy(ShowNumAmountItem sai) {
		// The server identifies the suite by its amountId, sent as text in the Suite parameter.
		String suiteId = String.valueOf(sai.getAmountId());
		NetPacket request = new NetPacket();
		java.util.ArrayList<BasicNameValuePair> paramList = new java.util.ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("Phone", currPhoneNum));
		paramList.add(new BasicNameValuePair("Auto", "0"));
		paramList.add(new BasicNameValuePair("Suite", suiteId));
		request.setParams(paramList);
		BuyShowNumTask task = new BuyShowNumTask(this, "正在购买去电显号...");
		task.execute(request);
	}
	
	/**
	 * 请求服务器的账户信息（自定义异步任务）
	 */
	final class RequestAccountTask extends AsyncTask<String, Integer, Object> {

		private FeixunDialog feixunDialog;

		/**
		 * The dialog is only built here; onPreExecute shows it on the UI thread before the
		 * background work starts.
		 */
		public RequestAccountTask(Context content, String tips) {
			feixunDialog = new FeixunDialog(content);
			feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			feixunDialog.setCancelable(true);
			feixunDialog.setMessage(tips);
		}

		@Override
		protected Object doInBackground(String... arg0) {
			try {
				// Sends AccountInfo.MOBILE directly, not currPhoneNum, so the bindViews fallback
				// number is not used by this request.
				INetHandler netHandler = NetHandlerFactory.createGetToJson(BuyShowNumActivity.this);
				NetPacket packet = new NetPacket();
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("Phone", AccountInfo.MOBILE));
				packet.setParams(params);
				feixunDialog.setNetHandler(netHandler);
				NetPacket response = netHandler.doPost(packet, arg0[0]);
				// The result is one of four kinds that handlerResult tells apart: a message
				// String, the JSON response data, the IOCancelledException, or null.
				if (response == null) {
					return "网络无响应，请求失败，请稍候重试";
				} else {
					int rc = response.getResponseCode();
					if (rc == NetConstant.HTTP_OK) {
						return response.getResponseData();
					} else {
						return netHandler.getCause(rc);
					}
				}
			} catch (UnknownHostException e) {
				Log.e(getClass(), e);
				return "无法连接，请确认网络正常（错误代码：0003）";
			} catch (ClientProtocolException e) {
				Log.e(getClass(), e);
				return NetConstant.CLIENT_PROTOCOL;
			} catch (IOCancelledException e) {
				Log.v("you canceled this request.");
				// Returning the exception rather than a message makes handlerResult skip any alert
				// for a cancelled request.
				return e;
			} catch (IOException e) {
				Log.e(getClass(), e);
				if (e instanceof SocketTimeoutException
						|| e instanceof ConnectTimeoutException) {
					return "连接超时，请确认网络正常（错误代码：0005）";
				} else {
					return "无法连接，请确认网络正常（错误代码：0004）";
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
			}
			// Any other exception ends here with null, which handlerResult reports as a missing
			// server result.
			return null;
		}

		@Override
		protected void onPreExecute() {
			feixunDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			feixunDialog.dismiss();
			handlerResult(result);
		}
	}
	
	/**
	 * Turns an account request result into user feedback: Strings are shown as they are, JSON is
	 * read by its ret code, a returned exception is ignored silently, and null gets a generic
	 * alert. A JSON parsing failure also ends in an alert.
	 */
	private void handlerResult(Object result){
		final String JSON_BALANCE = "Balance";
		if (result instanceof String) {
			UiTools.alertMessage(this, result.toString());
		} else if (result instanceof JSONObject) {
			try {
				JSONObject json = (JSONObject) result;
				String ret = json.getString("ret");
				// A ret of at most two characters is treated as a numeric code; e.g. "0" or "-1"
				// is parsed, while a longer ret is shown verbatim as a message.
				if (ret.length() <= 2) {
					int tmp = Tools.parseInt(ret);
					if (tmp == -1) {
						UiTools.alertMessage(this, ret);
					} else {
						if(tmp == 0){
							if (json.has(JSON_BALANCE)) {
								json.getString(JSON_BALANCE);
							}
						}else{
							// Any code other than 0 and -1 is turned into text by
							// Tools.getResponseMessage using the whole response.
							String message = Tools.getResponseMessage(json, tmp);
							
							UiTools.alertMessage(this, message);
						}
					}
				} else {
					UiTools.alertMessage(this, ret);
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
				UiTools.alertMessage(this,
						"抱歉，在处理服务器响应的结果时发生错误，请稍候重试。");
			}
		} else if (result instanceof Exception) {

		} else {
			UiTools.alertMessage(this, "抱歉，没有获取到服务器响应的结果，请稍候重试。");
		}
	}
	
	/**
	 * Spinner adapter over suites that reserves position 0 for a gray prompt in the closed
	 * spinner.
	 */
	final class MyAmountAdapter extends BaseAdapter {
		private List<ShowNumAmountItem> list;
		private LayoutInflater mInflater;

		public MyAmountAdapter(Context context, List<ShowNumAmountItem> items) {
			mInflater = LayoutInflater.from(context);
			this.list = items;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			ShowNumAmountItem ai = list.get(position);
			// Returns the suite's amountId, or null when its status value is 7.
			return (ai.getAmountSigle() != 7) ? ai.getAmountId() : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v;
			// A recycled view is cast directly to TextView, which holds because
			// android.R.layout.simple_spinner_item has a TextView as its root.
			if (convertView == null) {
				convertView = mInflater.inflate(
						android.R.layout.simple_spinner_item, parent, false);
				v = (TextView) convertView.findViewById(android.R.id.text1);
			} else {
				v = (TextView) convertView;
			}
			v.setGravity(Gravity.CENTER_VERTICAL);
			// Position 0 always shows the prompt, so the title of the first list element never
			// appears in the closed spinner.
			if (position != 0) {
				v.setText(list.get(position).getAmountCon());
			} else {
				v.setTextColor(getResources().getColor(R.color.gray));
				v.setText("请选择开通时长");
			}
			return convertView;
		}
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View view;
			final ShowNumAmountItem ai = list.get(position);
			// Rows whose status is 7 use the app's own amount_item layout; all others use the
			// platform dropdown row.
			if (ai.getAmountSigle() != 7) {
				view = mInflater.inflate(
						android.R.layout.simple_spinner_dropdown_item, parent,
						false);
				CheckedTextView ctv = (CheckedTextView) view
						.findViewById(android.R.id.text1);
				ctv.setText(ai.getAmountCon());
			} else {
				view = mInflater.inflate(R.layout.amount_item, parent, false);
				TextView tv = (TextView) view.findViewById(R.id.tv_amount);
				tv.setText(ai.getAmountCon());
			}
			return view;
		}
	}

	/**
	 * 购买去电显号（自定义异步任务）
	 */
	final class BuyShowNumTask extends AsyncTask<NetPacket, Integer, Object> {

		private FeixunDialog feixunDialog;

		public BuyShowNumTask(Context content, String tips) {
			feixunDialog = new FeixunDialog(content);
			feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			feixunDialog.setCancelable(true);
			feixunDialog.setMessage(tips);
		}

		@Override
		protected Object doInBackground(NetPacket... params) {
			try {
				// Posts the packet built by submitBuy to NetConstant.BUY_SHOW_PHONE and returns
				// the same four result kinds as RequestAccountTask.
				INetHandler netHandler = NetHandlerFactory.createAPI3GetToJson(BuyShowNumActivity.this);
				feixunDialog.setNetHandler(netHandler);
				NetPacket response = netHandler.doPost(params[0], NetConstant.BUY_SHOW_PHONE);
				if (response == null) {
					return "网络无响应，请求失败，请稍候重试";
				} else {
					int rc = response.getResponseCode();
					if (rc == NetConstant.HTTP_OK) {
						return response.getResponseData();
					} else {
						return netHandler.getCause(rc);
					}
				}
			} catch (UnknownHostException e) {
				Log.e(getClass(), e);
				return "无法连接，请确认网络正常（错误代码：0003）";
			} catch (ClientProtocolException e) {
				Log.e(getClass(), e);
				return NetConstant.CLIENT_PROTOCOL;
			} catch (IOCancelledException e) {
				Log.v("you canceled this request.");
				return e;
			} catch (IOException e) {
				Log.e(getClass(), e);
				if (e instanceof SocketTimeoutException
						|| e instanceof ConnectTimeoutException) {
					return "连接超时，请确认网络正常（错误代码：0005）";
				} else {
					return "无法连接，请确认网络正常（错误代码：0004）";
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			feixunDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			feixunDialog.dismiss();
			processResult(result);
		}
	}
	
	/**
	 * Handles the purchase result with the same String, exception and null rules as handlerResult;
	 * JSON codes lead to navigation, a recharge prompt or a server message.
	 */
	private void processResult(Object result){
		final String JSON_MESSAGE = "msg";
		if (result instanceof String) {
			UiTools.alertMessage(this, result.toString());
		} else if (result instanceof JSONObject) {
			try {
				JSONObject json = (JSONObject) result;
				String ret = json.getString("ret");
				// Same two-character rule as handlerResult: short ret values are codes, longer
				// ones are shown as text.
				if (ret.length() <= 2) {
					int tmp = Tools.parseInt(ret);
					String bmsg;
					// A missing msg becomes an empty string, so a failure code without msg shows
					// nothing at all.
					if (json.has(JSON_MESSAGE)) {
						 bmsg = json.getString(JSON_MESSAGE);
					}else{
						bmsg = "";
					}
					// On success the guide activity is removed first, then ShowNumActivity opens
					// with c set to 1 in its extras.
					if (tmp == 0) {// 购买成功											
						MyApplication.removeGuideActivity();
						Bundle bundle = new Bundle();
						bundle.putInt("c", 1);
						UiTools.forwardTargetActivity(this,
								ShowNumActivity.class, bundle, true);
					} else if (tmp == 2) {// 需要充值
						rechargeTip(bmsg);
					} else {
						if (!Tools.isEmpty(bmsg)) {
							UiTools.alertMessage(this, bmsg);
						}
					}
				} else {
					UiTools.alertMessage(this, ret);
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
				UiTools.alertMessage(this,
						"抱歉，在处理服务器响应的结果时发生错误，请稍候重试。");
			}
		} else if (result instanceof Exception) {

		} else {
			UiTools.alertMessage(this, "抱歉，没有获取到服务器响应的结果，请稍候重试。");
		}
	}
	
	/**
	 * Offers to recharge with the server's message; cancelling only closes the dialog and leaves
	 * this screen open.
	 */
	private void rechargeTip(String msg) {
		final MyDialog dialog = new MyDialog(BuyShowNumActivity.this);
		dialog.setMessage(msg);
		dialog.setCancelOnClickListener("取消", true,
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
		dialog.setConfirmOnClickListener("充值", true,
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The dialog is closed and the guide activity removed before the recharge
						// frame is shown, and this activity finishes last, even when no
						// FrameManager instance exists.
						dialog.dismiss();	
						MyApplication.removeGuideActivity();
						FrameManager manager = FrameManager.instance();
						if (manager != null) {
							manager.showFrame(FrameManager.FRAME_RECHAREGE,
									null);
						}						
						finish();
					}
				});
		dialog.show();
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread creating the activity, the main
	 * thread, so handleMessage may touch views.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				// Matches the sendEmptyMessage call in GetAmountTask's finally block.
				case 7:
					if (feixunDialog != null) {
						feixunDialog.dismiss();
						feixunDialog = null;
					}
					// Any non-empty list redraws the rows. With zero, whatever was shown from
					// the cache stays on screen.
					if(ais!=null && ais.size()>0){
						showAmount(ais, 1);						
						Log.d("==========================>handler ais size:"+ais.size());
					}
					break;
			}
		}
	};
	
	/**
	 * Fetches the latest suites on a plain thread, keeping the old list and cache unless the
	 * server answers 200 with ret 0.
	 */
	class GetAmountTask implements Runnable {
		private NetPacket packet;
		public GetAmountTask(NetPacket p) {
			packet = p;
		}
		@Override
		public void run() {
			List<ShowNumAmountItem> aist = new ArrayList<ShowNumAmountItem>();
			try {				
				// The two 15000 values are passed to the factory for this request only; the other
				// requests use the factory defaults.
				INetHandler netHandler = NetHandlerFactory.createAPI3GetToJson(BuyShowNumActivity.this,15000,15000);
				NetPacket response = netHandler.doPost(packet,NetConstant.GET_SHOWSUITES);				
				if (response == null) {					
				} else {					
					int rc = response.getResponseCode();
					if (rc == NetConstant.HTTP_OK) {						
						JSONObject json = response.getResponseData();
						// A missing ret becomes "-1" and so is not taken as success; a non-numeric
						// ret makes Integer.valueOf throw, caught below.
						String ret = json.has("ret") ? json.getString("ret") : "-1";
						if (Integer.valueOf(ret) == 0) {
							final String strStatus="status";
							final String JSON_ID = "id";
							final String JSON_TITLE = "title";
							final String JSON_MONEY = "money";
							final String JSON_DAYS = "days";							
							JSONArray ja = json.getJSONArray("data");
							// Walks the data array from its end, so the stored list is reversed:
							// server items A, B, C become rows C, B, A.
							for (int i = ja.length() - 1; i >= 0; i--) {
								JSONObject jsonC = ja.getJSONObject(i);	
								int sigle;
								// A suite without status gets 0, which is not the 7 value
								// MyAmountAdapter checks for.
								if(jsonC.has(strStatus)){
									sigle = jsonC.getInt(strStatus);
								}else{
									sigle = 0;
								}
								ShowNumAmountItem ai = new ShowNumAmountItem();
								ai.setAmountId(jsonC.has(JSON_ID) ? jsonC.getInt(JSON_ID) : null);
								ai.setAmountCon(jsonC.has(JSON_TITLE) ? jsonC.getString(JSON_TITLE) : null);
								ai.setAmountSigle(sigle);
								// Missing money or days default to 0, which the confirmation
								// dialog would then show.
								ai.setMoney(jsonC.has(JSON_MONEY) ? jsonC.getInt(JSON_MONEY) : 0);
								ai.setDays(jsonC.has(JSON_DAYS) ? jsonC.getInt(JSON_DAYS) : 0);								
								aist.add(ai);
							}			
							
							// The cache is rewritten before ais is replaced, so the next launch
							// shows this list.
							Tools.writeAiToFile(getApplicationContext()
									.getFilesDir().getAbsolutePath()
									+ AMOUNT_FILE_NAME , aist);
							
							// Replaces the reference as a whole rather than mutating the old list,
							// so a redraw already running on the main thread still works on a
							// complete list.
							ais = aist;
						} 
						
					}
				}				
			} catch (Exception e) {
				Log.e(getClass(), e);
			}finally {
				// Message 7 is sent on every outcome, including a null response, a non-200 code or
				// a parsing exception, so the progress dialog opened in getAmountTask is always
				// dismissed.
				handler.sendEmptyMessage(7);
			}
		}
	}

}
