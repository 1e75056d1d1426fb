/*
 * Shows the account balance and the remaining call minutes in a bar inflated from msg_prompt, and
 * fetches them from the user/getuserpininfo endpoint. Binding and the first query run once in
 * onFinishInflate; the refresh icon triggers later queries, and only one RefreshMoneyTask runs at
 * a time. The task swaps the refresh icon for a progress bar while it runs. It writes the result
 * text into tv_msg_title and into the static accountInfo cache, which refreshMoney shows before it
 * falls back to a new query.
 */
package com.talrivel.call.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 *账户余额显示
 */
@SuppressWarnings("unused")
public class MoneyPromptActivity extends RelativeLayout implements View.OnClickListener {

	private ViewHideListerner listerner;
	private TextView tv_msg_title;
	private ImageView ivRefresh;
	private boolean isBindViews;
	private ProgressBar pbRefresh;
	private RefreshMoneyTask task;
	/**
	 * Static, so the last successful balance text is shared by every instance and survives view
	 * re-creation; only a retCode 0 response sets it.
	 */
	public static String accountInfo;
	/**
	 * Set to false by the first null or String result; after that, String results are logged.
	 */
	private boolean isFirst = true;
	private Context context;

	public MoneyPromptActivity(Context context) {
		super(context);
		this.context = context;
	}

	public MoneyPromptActivity(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.msg_prompt, this, true);
	}

	/*当所有的子view都被inflate后，这个方法被调用
	绑定并刷新界面*/
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The guard keeps binding and the first query to a single run even if onFinishInflate is
		// called again.
		if (!isBindViews) {
			bindViews();//绑定各个view
			queryMoney();//查询余额信息
		}
	}

	private void bindViews() {
		isBindViews = true;
		tv_msg_title = (TextView) findViewById(R.id.tv_msg_title);
		RelativeLayout llTitle = (RelativeLayout) findViewById(R.id.ll_refresh);
		ivRefresh = (ImageView) findViewById(R.id.iv_refresh);
		ivRefresh.setOnClickListener(this);
		pbRefresh = (ProgressBar) findViewById(R.id.pb_refresh);
	}

	public void setViewHideListerner(ViewHideListerner l) {
		listerner = l;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_refresh:
		case R.id.iv_refresh:
			queryMoney();
			break;
		default:
			break;
		}
	}

	/*查询选择的账户余额信息————————————————————————————————————————————————*/
	private void queryMoney() {
		Log.d("MoneyPromptActivity.queryMoney...");
		NetPacket packet = new NetPacket();
		packet.setData(AccountInfo.MOBILE);

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The request sends the phone number from AccountInfo.MOBILE and the stored PIN; the same
		// number is also set as the packet data.
		params.add(new BasicNameValuePair("phone", AccountInfo.MOBILE));
		params.add(new BasicNameValuePair("pin", UserInfoTools.getPin(context)));
		Log.d("this is ------>>>AccountInfo.PIN");
		packet.setParams(params);

		// The icon is disabled before the running-task check, so a tap during a request leaves it
		// disabled until that request's onPostExecute enables it again.
		ivRefresh.setEnabled(false);
		// A new task is started only when none exists or the last one is no longer RUNNING, so
		// repeated taps never stack requests.
		if (task == null || task.getStatus() != AsyncTask.Status.RUNNING) {
			if (task != null) {
				task = null;
			}
			task = new RefreshMoneyTask();
			task.execute(packet);
		}
	}
	
	/**
	 * 刷新金额
	 */
	public void refreshMoney(){
		Log.d("MoneyPromptActivity.refreshMoney...");
		// The cached text is used when present; a network query runs only when nothing has been
		// cached yet.
		if(!Tools.isEmpty(accountInfo)){
			tv_msg_title.setText(accountInfo);
		}else{
			queryMoney();
		}
	}

	final class RefreshMoneyTask extends AsyncTask<NetPacket, Integer, Object> {

		@Override
		protected void onPreExecute() {
			ivRefresh.setVisibility(View.GONE);
			pbRefresh.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(NetPacket... params) {
			Log.d("MoneyPromptActivity---------->RefreshMoneyTask");
			Object obj = null;
			try {
				// With no network the result is a String, which onPostExecute treats as a failure
				// without showing a toast.
				if (!UiTools.isNetworkAvailable(context)) {
					obj = "无法连接，请确认网络正常 （错误代码：0001）";
				} else {
					INetHandler handler = NetHandlerFactory.createAPI3GetToJson(context, 15000, 15000);
					NetPacket pac = handler.doPost(params[0], "user/getuserpininfo.html?");
					if(pac!=null){
						int code = pac.getResponseCode();
						// Only an HTTP_OK response passes its data on; any other code, a null
						// packet or an exception returns null.
						if(code==NetConstant.HTTP_OK){
							obj = pac.getResponseData();
						}
					}
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
			}
			return obj;
		}

		/*
		 * 处理getuserpininfo的返回结果：money gift_time feerate
		 */
		@Override
		protected void onPostExecute(Object result) {
			if(ivRefresh!=null){
				ivRefresh.setVisibility(View.VISIBLE);
			}
			if(pbRefresh != null){
				pbRefresh.setVisibility(View.GONE);
			}
			if(ivRefresh!=null){
				ivRefresh.setEnabled(true);
			}
			// The failure text is written first and is replaced only on the retCode 0 path, so
			// every other outcome leaves it showing.
			tv_msg_title.setText("请求失败，请稍候重试");
			if (result == null) {
				if (isFirst) {
					isFirst = false;
				}
			} else if (result instanceof String) {
				if(isFirst){
					isFirst = false;
				}else{
					Log.d("RefreshMoneyTask result-->"+result.toString());
				}
			} else if (result instanceof JSONObject) {
				try {
					JSONObject res = (JSONObject)result;
					String ret = res.optString("ret");
					// A "ret" longer than two characters counts as failed; for example "-1" or "0"
					// goes on to be parsed.
					if(ret.length()>2){
						UiTools.showMessage(context, "请求失败，请稍候重试");
					}else{
						int retCode = Tools.parseInt(ret);
						if (retCode == -1) {
							Log.d("RefreshMoneyTask ret-->"+ret);
						}else if(retCode==0){
							//请求成功,分析结果
							JSONObject data = res.getJSONObject("data");
							String money;
							// Missing fields default to money "0", gift_time "0" and feerate
							// "0.1".
							if (data.has("money")) {
								money = data.getString("money");
							} else {
								money = "0";
							}
							String gift_time;
							if (data.has("gift_time")) {
								gift_time = data.getString("gift_time");
							} else {
								gift_time = "0";
							}
							String feerate;
							if(data.has("feerate")){
								feerate = data.getString("feerate");
							}else{
								feerate = "0.1";
							}
							Log.d("this is the time----->>>>"+(String.valueOf(Float.parseFloat(money)/Float.parseFloat(feerate)).split("\\.")[0]));
							// Minutes paid for are money divided by feerate, cut at the decimal
							// point: money "2.5" and feerate "0.5" give "5.0", which becomes 5.
							int time = Integer.parseInt(String.valueOf(Float.parseFloat(money)/Float.parseFloat(feerate)).split("\\.")[0]);
							Log.d("this is the leftTime----->>>>"+(Integer.parseInt(String.valueOf(Double.parseDouble(money)/Double.parseDouble(feerate)).split("\\.")[0])));
							// Gift minutes are added to the paid minutes; with gift_time "3" and
							// the 5 above, the text shows 8 minutes.
							int leftTime = Integer.parseInt(gift_time)+time;
							//显示金额数据
							accountInfo = "账户余额: "+money.concat(" 元,") + ("剩余时长: "+String.valueOf(leftTime).concat(" 分钟"));
							tv_msg_title.setText(accountInfo);
						}else{
							Log.d("RefreshMoneyTask retCode-->"+retCode);
							// Any other retCode except -1 shows the message that Tools builds from
							// the response; -1 is only logged.
							String msg = Tools.getResponseMessage(res, retCode);
							UiTools.showMessage(context, msg);
						}
					}
				} catch (Exception e) {
					Log.e(getClass(), e);
					UiTools.showMessage(context, "抱歉，在处理服务器响应的结果时发生错误，请稍候重试。");
				}
			} else if (result instanceof Exception) {
				
			} else {
				UiTools.showMessage(context, "抱歉，没有获取到服务器响应的结果，请稍候重试。");
			}
		}
	}
	
	
	

	/**
	 * 取消金额显示的回调函数
	 */
	public interface ViewHideListerner {
		public void hide();
	}
}
