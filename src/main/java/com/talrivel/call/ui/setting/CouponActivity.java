/*
 * Fetches and shows the coupons of the signed-in phone number, and lets the user claim or use
 * them. getCouponInfo starts a background POST; its JSON reply goes through handlerJson, which
 * refills the shared couponList and puts a new ListViewAdapter on the list view. Each row's action
 * button reads the CouponBean in its tag. Status "1" opens the recharge frame and closes this
 * screen; status "2" starts an exchange task whose reply alerts the server message and fetches the
 * list again. The title's right button shows or hides the info panel ll_coupon.
 */
package com.talrivel.call.ui.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.db.CouponBean;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.IOCancelledException;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.ui.FrameManager;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券
 * 
 */
public class CouponActivity extends BaseActivity implements
		View.OnClickListener {
	private ListView lvCoupon;// 优惠券列表
	private ListViewAdapter adapter = null;

	private ImageView img_right;// 标题帮助按钮图片
	private Button btn_right;// 标题帮助按钮
	private LinearLayout ll_coupon;
	/**
	 * True while ll_coupon is shown; bindView starts it at false and setpninfov flips it on each
	 * title-button click.
	 */
	private boolean isShowinfo;

	/**
	 * One list is made in bindView and kept for the activity's life: each fetch clears it and
	 * refills it, and every adapter wraps this same instance.
	 */
	private List<CouponBean> couponList;// 优惠券列表信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_setting_coupon,
				1);
		setContentView(R.layout.coupon);
		bindView();
	}

	private void bindView() {
		isShowinfo = false;
		lvCoupon = (ListView) findViewById(R.id.lv_coupon);
		ll_coupon = (LinearLayout) findViewById(R.id.ll_coupon);
		img_right = super.getRightLine();
		img_right.setVisibility(View.VISIBLE);
		btn_right = super.getRightBtn();
		btn_right.setBackgroundResource(R.drawable.setpn_info);
		btn_right.setText("");
		btn_right.setVisibility(View.VISIBLE);
		btn_right.setOnClickListener(this);

		// The list must exist before the first fetch, because setMyCoupon adds to it without a
		// null check.
		couponList = new ArrayList<CouponBean>();
		getCouponInfo();
	}

	private void getCouponInfo() {
		// The tips text becomes the spinner's message; no arguments are passed, since
		// doInBackground ignores them.
		new GetMyCouponTask(this, "正在获取优惠信息...").execute((String[]) null);
	}

	/**
	 * Only ret "0" with a "data" key replaces the list; a data that is null or not an array
	 * empties it. Any other non-empty ret alerts the server's msg. A null result or an empty ret
	 * leaves the screen as it was.
	 */
	private void handlerJson(JSONObject result) throws JSONException {
		if (result == null) {
			return;
		}

		// A missing "ret" key reads as "" through getValueByKey, so it leaves the screen unchanged
		// instead of throwing.
		String ret = getValueByKey(result, "ret");
		if (Tools.isEmpty(ret)) {
			return;
		} else if (ret.equals("0")) {
			if (result.has("data")) {
				JSONArray json_data = result.optJSONArray("data");
				if ((couponList != null) && (couponList.size() > 0)) {
					couponList.clear();
				}
				for (int i = 0; json_data != null && i < json_data.length(); i++) {
					setMyCoupon(json_data, i);
				}
				// A new adapter is built on each refill because the adapter copies the list size
				// when it is made; notifying an old adapter would keep its old count.
				adapter = new ListViewAdapter(this, couponList);
				if (couponList.size() > 0) {
					lvCoupon.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					Log.e("Coupon=====Coupon");
				} else {
					// An empty result still sets the adapter, so rows from an earlier fetch
					// disappear.
					lvCoupon.setAdapter(adapter);
					adapter.notifyDataSetInvalidated();
				}
			}
		} else {
			String msg = getValueByKey(result, "msg");
			UiTools.alertMessage(this, msg);
		}
	}

	/**
	 * Maps the server keys onto the bean: money to deno, orderAmt to gdeno, stime to expirTime,
	 * ltime to expirDays and opera_status to effectiveStatus. An element that is not an object
	 * throws JSONException; onPostExecute catches and logs it, and the list keeps only the rows
	 * added before it.
	 */
	private void setMyCoupon(JSONArray json_data, int index)
			throws JSONException {
		JSONObject jsons = json_data.getJSONObject(index);
		CouponBean bean = new CouponBean();
		bean.setOrderId(getValueByKey(jsons, "orderID"));
		bean.setDeno(getValueByKey(jsons, "money"));
		bean.setGdeno(getValueByKey(jsons, "orderAmt"));
		bean.setExpirTime(getValueByKey(jsons, "stime"));
		bean.setExpirDays(getValueByKey(jsons, "ltime"));
		bean.setEffectiveStatus(getValueByKey(jsons, "opera_status"));
		couponList.add(bean);
	}

	private String getValueByKey(JSONObject obj, String key)
			throws JSONException {
		// A missing key gives "" rather than an exception, and getString turns numbers into their
		// text, so every bean field is a string.
		return obj.has(key) ? obj.getString(key) : "";
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_top_right:// 显示/隐藏说明信息
			// The current state is passed in and setpninfov inverts it, so clicks alternate
			// between showing and hiding the panel.
			setpninfov(isShowinfo);
			break;
		default:
			break;
		}
	}

	private void setpninfov(boolean showInfo) {
		if (showInfo) {
			ll_coupon.setVisibility(View.GONE);
			isShowinfo = false;
		} else {
			ll_coupon.setVisibility(View.VISIBLE);
			isShowinfo = true;
		}
	}

	/**
	 * 获取用户的优惠券任务（异步）
	 * 
	 */
	final class GetMyCouponTask extends AsyncTask<String, Integer, Object> {
		/**
		 * Non-cancelable spinner shown from onPreExecute until onPostExecute; the task gives it
		 * its net handler before posting.
		 */
		private FeixunDialog feixunDialog;

		public GetMyCouponTask(Context content, String tips) {
			feixunDialog = new FeixunDialog(content);
			feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			feixunDialog.setCancelable(false);
			feixunDialog.setMessage(tips);
		}

		@Override
		protected Object doInBackground(String... args) {
			Object o = null;
			try {
				INetHandler netHandler = NetHandlerFactory
						.createAPI3GetToJson(CouponActivity.this);
				NetPacket packet = new NetPacket();
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("Phone", UserInfoTools
						.getPhoneNumber(CouponActivity.this)));
				packet.setParams(params);
				feixunDialog.setNetHandler(netHandler);
				NetPacket response = netHandler.doPost(packet,
						NetConstant.GET_MYCOUPON);

				// The result is the response data on HTTP 200 and a message string otherwise, which
				// onPostExecute shows.
				if (response == null) {
					o = "网络无响应，请求失败，请稍候重试";
				} else {
					int rc = response.getResponseCode();
					if (rc == NetConstant.HTTP_OK) {
						o = response.getResponseData();
					} else {
						o = netHandler.getCause(rc);
					}
				}
			} catch (UnknownHostException e) {
				Log.e(getClass(), e);
				o = "无法连接，请确认网络正常（错误代码：0003）";
			} catch (ClientProtocolException e) {
				Log.e(getClass(), e);
				o = NetConstant.CLIENT_PROTOCOL;
			} catch (IOCancelledException e) {
				Log.v("you canceled this request.");
				// Returning the exception makes onPostExecute show nothing, because it reacts only
				// to JSONObject and String.
				o = e;
			} catch (IOException e) {
				Log.e(getClass(), e);
				// Timeouts get code 0005; every other I/O failure gets code 0004.
				if (e instanceof SocketTimeoutException
						|| e instanceof ConnectTimeoutException) {
					o = "连接超时，请确认网络正常（错误代码：0005）";
				} else {
					o = "无法连接，请确认网络正常（错误代码：0004）";
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
				o = "抱歉，没有获取到服务器响应的结果，请稍候重试。";
			}
			return o;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Dismissed first, so the spinner closes whatever the result is, even when handling it
			// throws.
			feixunDialog.dismiss();
			try {
				// Any JSON handling error is only logged, leaving the previous list on screen.
				if (result instanceof JSONObject) {
					handlerJson((JSONObject) result);
				} else if (result instanceof String) {
					UiTools.alertMessage(CouponActivity.this, (String) result);
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
			}
		}

		@Override
		protected void onPreExecute() {
			feixunDialog.show();
		}
	}

	/**
	 * Binds coupon rows. Its size is fixed when it is built, so later changes to the list show
	 * only after a new adapter is set.
	 */
	private class ListViewAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		private int size = 0;
		private List<CouponBean> data;

		public ListViewAdapter(Context context, List<CouponBean> data) {
			this.context = context;
			this.data = data;
			if (this.data != null) {
				size = this.data.size();
			}
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return (data != null) && (size > 0) ? size : 0;
		}

		public Object getItem(int position) {
			// Uses List.get directly, so a position outside the list throws.
			return data != null ? data.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled row keeps its ViewHolder in its tag, so the child lookups run only when a
			// row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = inflater.inflate(R.layout.coupon_list_item, null);
				viewHolder.tv_deno = (TextView) convertView
						.findViewById(R.id.tv_deno);
				viewHolder.tv_gdeno = (TextView) convertView
						.findViewById(R.id.tv_gdeno);
				viewHolder.tv_expirTime = (TextView) convertView
						.findViewById(R.id.tv_expirTime);
				viewHolder.tv_expirDays = (TextView) convertView
						.findViewById(R.id.tv_expirdays);
				viewHolder.tv_operate = (TextView) convertView
						.findViewById(R.id.tv_operate);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			CouponBean cbean = data.get(position);
			if (cbean != null) {
				// Keeps only what comes before the last '.', so "50.00" shows as "￥50"; deno and
				// gdeno must contain a '.'.
				viewHolder.tv_deno.setText("￥"
						+ cbean.getDeno().substring(0,
								cbean.getDeno().lastIndexOf(".")));
				viewHolder.tv_gdeno.setText("充值"
						+ cbean.getGdeno().substring(0,
								cbean.getGdeno().lastIndexOf(".")) + "元所得");
				// Shows the first ten characters, the date part of a value such as yyyy-MM-dd
				// HH:mm:ss; the value needs at least ten characters.
				viewHolder.tv_expirTime.setText("生效日期："
						+ cbean.getExpirTime().substring(0, 10));
				viewHolder.tv_expirDays.setText("有效期："
						+ cbean.getExpirDays() + "天");
				// The bean rides on the button, so the click handler acts on the coupon this row
				// is now showing, even after the row is recycled.
				viewHolder.tv_operate.setTag(cbean);
				// Status "0" is expired and "3" already claimed, both gray and not clickable; "1"
				// offers activation in blue and "2" claiming in red. Any other value keeps the
				// style a recycled row last had.
				if (cbean.getEffectiveStatus().equals("0")) {
					viewHolder.tv_operate
							.setBackgroundResource(R.color.gray6);
					viewHolder.tv_operate.setClickable(false);
					viewHolder.tv_operate.setTextColor(getResources().getColor(
							R.color.gray));
					viewHolder.tv_operate.setText("已失效");
				} else if (cbean.getEffectiveStatus().equals("1")) {
					viewHolder.tv_operate
							.setBackgroundResource(R.drawable.tv_bg_selector);
					viewHolder.tv_operate.setClickable(true);
					viewHolder.tv_operate.setTextColor(getResources().getColor(
							R.color.blue));
					viewHolder.tv_operate.setText("立即激活");
				} else if (cbean.getEffectiveStatus().equals("2")) {
					viewHolder.tv_operate
							.setBackgroundResource(R.drawable.tv_bg_selector);
					viewHolder.tv_operate.setClickable(true);
					viewHolder.tv_operate.setTextColor(getResources().getColor(
							R.color.red));
					viewHolder.tv_operate.setText("立即领取");
				} else if (cbean.getEffectiveStatus().equals("3")) {
					viewHolder.tv_operate
							.setBackgroundResource(R.color.gray6);
					viewHolder.tv_operate.setClickable(false);
					viewHolder.tv_operate.setTextColor(getResources().getColor(
							R.color.gray));
					viewHolder.tv_operate.setText("已领取");
				}

				// A fresh listener is set on every bind; its effect depends only on the tagged
				// bean's status.
				viewHolder.tv_operate.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CouponBean bean = (CouponBean) v.getTag();
						// Activation opens the recharge frame if the FrameManager instance exists,
						// then finishes this screen either way.
						if (bean.getEffectiveStatus().equals("1")) {// 立即激活
							FrameManager manager = FrameManager.instance();
							if (manager != null) {
								manager.showFrame(FrameManager.FRAME_RECHAREGE, null);
							}
							CouponActivity.this.finish();
						} else if (bean.getEffectiveStatus().equals("2")) {// 立即领取
																			// （领取优惠）
							getMyCoupon(bean);
						}
					}
				});
			}

			return convertView;
		}

		class ViewHolder {
			TextView tv_deno;// 优惠券面额
			TextView tv_gdeno;// 可购面额
			TextView tv_expirTime;// 生效日期
			TextView tv_expirDays;// 有效期天数
			TextView tv_effectiveStatus;// 是否可用
			TextView tv_activateStatus;// 是否有效
			TextView tv_operate;// 操作按钮
		}

		// 领取优惠券
		private void getMyCoupon(CouponBean coubean) {
			// Runs on the activity as context, so the spinner and alerts appear over the coupon
			// screen.
			new MyCouponExchangeTask(CouponActivity.this, "正在领取...", coubean)
					.execute((String[]) null);
		}

		/**
		 * 领取优惠券任务（异步）
		 * 
		 */
		final class MyCouponExchangeTask extends
				AsyncTask<String, Integer, Object> {
			private FeixunDialog feixunDialog;
			/**
			 * The coupon being claimed; its order ID is the only value besides the phone number
			 * that the request sends.
			 */
			private CouponBean coubean;

			public MyCouponExchangeTask(Context content, String tips,
					CouponBean coubean) {
				this.coubean = coubean;
				feixunDialog = new FeixunDialog(content);
				feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				feixunDialog.setCancelable(false);
				feixunDialog.setMessage(tips);
			}

			@Override
			protected Object doInBackground(String... args) {
				Object o = null;
				try {
					INetHandler netHandler = NetHandlerFactory
							.createAPI3GetToJson(CouponActivity.this);
					NetPacket packet = new NetPacket();
					ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("Phone", UserInfoTools
							.getPhoneNumber(CouponActivity.this)));
					params.add(new BasicNameValuePair("OrderID", coubean
							.getOrderId()));
					packet.setParams(params);
					feixunDialog.setNetHandler(netHandler);
					NetPacket response = netHandler.doPost(packet,
							NetConstant.GET_COUPON);

					// Builds its result the same way as the fetch task: data on HTTP 200, a
					// message string on failure, the exception on cancel.
					if (response == null) {
						o = "网络无响应，请求失败，请稍候重试";
					} else {
						int rc = response.getResponseCode();
						if (rc == NetConstant.HTTP_OK) {
							o = response.getResponseData();
						} else {
							o = netHandler.getCause(rc);
						}
					}
				} catch (UnknownHostException e) {
					Log.e(getClass(), e);
					o = "无法连接，请确认网络正常（错误代码：0003）";
				} catch (ClientProtocolException e) {
					Log.e(getClass(), e);
					o = NetConstant.CLIENT_PROTOCOL;
				} catch (IOCancelledException e) {
					Log.v("you canceled this request.");
					o = e;
				} catch (IOException e) {
					Log.e(getClass(), e);
					if (e instanceof SocketTimeoutException
							|| e instanceof ConnectTimeoutException) {
						o = "连接超时，请确认网络正常（错误代码：0005）";
					} else {
						o = "无法连接，请确认网络正常（错误代码：0004）";
					}
				} catch (Exception e) {
					Log.e(getClass(), e);
					o = "抱歉，没有获取到服务器响应的结果，请稍候重试。";
				}
				return o;
			}

			@Override
			protected void onPostExecute(Object result) {
				feixunDialog.dismiss();
				try {
					if (result instanceof JSONObject) {
						JSONObject jsonVal = (JSONObject) result;
						// Any JSON reply, success or not, alerts its "msg" (empty if missing) and
						// reloads the list, so the row's status comes from the server and not from
						// local changes.
						String msg = getValueByKey(jsonVal, "msg");
						UiTools.alertMessage(CouponActivity.this, msg);
						getCouponInfo();// 领取完成，重新获取数据
					} else if (result instanceof String) {
						UiTools.alertMessage(CouponActivity.this, (String) result);
					}
				} catch (Exception e) {
					Log.e(getClass(), e);
				}
			}

			@Override
			protected void onPreExecute() {
				feixunDialog.show();
			}
		}

	}
}
