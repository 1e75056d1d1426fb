/*
 * Shows a paged list of recharge amounts and passes the chosen amount, with the PIN typed in the
 * edit box, on to PrepaidTypeActivity. onCreate first draws the list cached in the app's files
 * directory, then starts a worker thread that posts to the suites endpoint, parses the returned
 * data array into AmountItem objects, rewrites the cache and replaces the shared ais field.
 * Whatever the outcome, the worker sends message 7 to the handler, which redraws page 1 on the
 * handler's thread when ais is non-empty. bindViews, run from onFinishInflate, must come before
 * onCreate, because it sets every view field that onCreate and showAmount use.
 */
package com.talrivel.call.ui.prepaid;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.call.base.NetConstant;
import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.ui.BaseLinearLayout;
import com.talrivel.call.ui.FaverPromptActivity;
import com.talrivel.call.ui.FaverShortPromptActivity;
import com.talrivel.call.ui.MoneyPromptActivity;
import com.talrivel.call.ui.TopActivity;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PrepaidNavigationActivity extends BaseLinearLayout implements View.OnClickListener {
	private TopActivity top_contain;
	private LinearLayout ll_meal_list;
	private LayoutInflater mInflater;// 获取LayoutInflater对象
	private MoneyPromptActivity mp_money_prompt;
	private FaverPromptActivity mp_faver_prompt;
	private FaverShortPromptActivity mp_fa_short_prompt;//这是推广文字广告栏
	
	private EditText pin_edit;//充值账号pin值编辑框
	private String pinValue;
	private Button btn_more;
	
	/**
	 * Holds the amount list on screen: replaced first by the cache read in onCreate, then by
	 * GetAmountTask on its worker thread, and read by showAmount and the more button.
	 */
	private List<AmountItem> ais = null;
	private String currPhoneNum = "";
	private Context context;
	/**
	 * Guards bindViews so the view lookups and listener setup run only once even if
	 * onFinishInflate is called again.
	 */
	private boolean isBindViews = false;
	/**
	 * Rows added per page; showAmount uses it both for the index range and for deciding whether
	 * the more button stays visible.
	 */
	private int pageSize = 5;
	/**
	 * Advanced by the more button and set back to 1 whenever page 1 is drawn.
	 */
	private int currPage = 1; // 当前页
	
	/**
	 * Appended to the files directory path to locate the cache that onCreate reads and
	 * GetAmountTask rewrites; the leading slash supplies the separator.
	 */
	private static final String AMOUNT_FILE_NAME = "/czhd_amount.lh";
	
	public PrepaidNavigationActivity(Context context) {
		super(context);
		this.context = context;
	}

	public PrepaidNavigationActivity(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isBindViews) {
			bindViews();
		}
	}

	private void bindViews() {
		isBindViews = true;
		pin_edit = (EditText) findViewById(R.id.et_userid);
		// Prefills the PIN field from stored user info; onClick reads it back when an amount row
		// is tapped.
		pin_edit.setText(UserInfoTools.getPin(context));
		
		top_contain = (TopActivity) findViewById(R.id.top_contain);
		top_contain.setTopTitle("充值中心");
		// Kept for showAmount, which inflates one row layout per amount item.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ll_meal_list = (LinearLayout) findViewById(R.id.ll_meal_list);// 购买金额列表

		mp_money_prompt = (MoneyPromptActivity) findViewById(R.id.mp_money_prompt);
		mp_faver_prompt = (FaverPromptActivity) findViewById(R.id.mp_faver_prompt);
		mp_fa_short_prompt = (FaverShortPromptActivity) findViewById(R.id.mp_fa_short_prompt);
		
		btn_more = (Button) findViewById(R.id.btn_more);
		// Only the more button and the amount rows register this class as click listener, so
		// onClick's default branch handles the rows.
		btn_more.setOnClickListener(this);
	}

	/**
	 * Adds rows for one page: page 1 clears the list and restarts the page count, later pages
	 * append. Example with 12 items and pageSize 5: page 1 adds rows 0–4 and shows the "more"
	 * button, page 2 adds 5–9, and page 3 adds 10–11 and hides the button because 15 >= 12.
	 */
	private void showAmount(List<AmountItem> ais, int page) {
		// A null or empty list leaves the existing rows and the button state untouched, so a
		// failed cache read keeps the layout as inflated.
		if (ais != null && ais.size()>0) {
			if (page == 1) {
				currPage = 1;
				ll_meal_list.removeAllViews();
			}
			int size = ais.size();
			if (pageSize * page >= size) {
				btn_more.setVisibility(View.GONE);
			} else {
				btn_more.setVisibility(View.VISIBLE);
			}
			for (int i = (page - 1) * pageSize, eSize = pageSize * page; i < eSize && i < size; i++) {
				AmountItem bean = ais.get(i);
				View view = mInflater.inflate(R.layout.recharge_spinner_dropdown_item, null, false);
				TextView txt1 = (TextView) view.findViewById(R.id.spin_txt_title);
				// Titles containing the character 新 get the orange text colour, all others blue.
				if (bean.getAmountCon().contains("新")) {
					txt1.setTextColor(getResources().getColor(R.color.orange));
				} else {
					txt1.setTextColor(getResources().getColor(R.color.blue_5));
				}
				
				txt1.setText(bean.getAmountCon());
				// The background depends on the absolute index, not the page: only index 0 gets
				// the top shape and only the final item of the whole list gets the bottom shape,
				// so a full page that ends before the list does keeps a center background on its
				// last row. A single-item list gets the top shape.
				if (i == 0) {
					view.setBackgroundResource(R.drawable.list_meal_top_selector);
				} else if (i == size - 1) {
					view.setBackgroundResource(R.drawable.list_meal_bottom_selector);
				} else {
					view.setBackgroundResource(R.drawable.list_meal_center_selector);
				}
				// The tag carries the AmountItem so onClick can recover which amount was tapped.
				view.setTag(bean);
				view.setOnClickListener(this);
				ll_meal_list.addView(view);
			}
		}
	}
	
	private void getAmountTask() {
		// Sends an empty parameter list; the post itself happens on a new thread so the network
		// call stays off the calling thread.
		NetPacket request = new NetPacket();

		List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		request.setParams(paramList);

		Thread thread = new Thread(new GetAmountTask(request));
		thread.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//onKeyDown的处理函数如果处理了事件，应该返回true来取消事件继续传播的动作，如果处理函数返回false则继续传播事件，事件将一直传播到activity的onKeyDown()中去处理。
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false for back skips super.onKeyDown entirely, leaving the key to whatever
			// receives the event next.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_more:
			// The next page is appended below the rows already shown; showAmount hides the button
			// once the last page is drawn.
			currPage++;
			showAmount(ais, currPage);
			break;
		default:
			pinValue = String.valueOf(pin_edit.getText());
			// Any non-empty PIN is accepted; an empty field plays the shake animation on the edit
			// box and shows a toast instead.
			if(pinValue.length()>=1){
				Log.d("this is new pin id------->>>>>"+pinValue);
				Object obj = v.getTag();
				// Only views tagged with an AmountItem forward; the keys pinvalue and amount are
				// the ones PrepaidTypeActivity reads from its intent.
				if (obj instanceof AmountItem) {
					Bundle data = new Bundle();
					data.putString("pinvalue", pinValue);
					data.putSerializable("amount", (AmountItem) obj);
					UiTools.forwardTargetActivity(context, PrepaidTypeActivity.class, data);
				}
			}else{
				Animation ani = AnimationUtils.loadAnimation(context, R.anim.edittx_shape);
				Toast.makeText(context, "充值账号不能为空", Toast.LENGTH_SHORT).show();
				pin_edit.startAnimation(ani);
			}
			break;
		}
	}

	@Override
	public void onCreate(Intent intent) {
		// The cache is read first so a list appears before the network reply; the cast expects the
		// file to hold a list of AmountItem.
		ais = (List<AmountItem>) Tools.readAiFromFile(context.getApplicationContext().getFilesDir().getAbsolutePath() + AMOUNT_FILE_NAME);
		showAmount(ais, 1);

		// AccountInfo.MOBILE is preferred, with stored user info as fallback when it is empty.
		currPhoneNum = AccountInfo.MOBILE;
		if (Tools.isEmpty(currPhoneNum)) {
			currPhoneNum = UserInfoTools.getPhoneNumber(context);
		}
		// Its result reaches the screen through handler message 7, which redraws page 1 and so
		// resets currPage.
		getAmountTask();
		mp_money_prompt.refreshMoney();
		if (top_contain != null) {
			// Swaps the left button's background for an animation resource and starts it from a
			// posted runnable, so start runs from the button's message queue after onCreate
			// returns.
			top_contain.getLeftBtn().setBackgroundResource(R.anim.recharge_left_btn_anim);
			final Drawable drawable = top_contain.getLeftBtn().getBackground();
			if (drawable instanceof AnimationDrawable) {
				final AnimationDrawable anim = (AnimationDrawable) drawable;
				if (anim != null){
					top_contain.getLeftBtn().post(new Runnable() {
						@Override
						public void run() {
							anim.start();
						}
					});
				}
			}
		}
	}


	@Override
	public void onShow(Intent intent) {

	}

	@Override
	public void onDestroy() {
		isCallOnCreate = false;
	}

	/**
	 * Builds a fresh list so ais is only replaced after every entry has parsed and the cache write
	 * has returned.
	 */
	class GetAmountTask implements Runnable {
		private NetPacket packet = null;

		public GetAmountTask(NetPacket packet) {
			this.packet = packet;
		}

		@Override
		public void run() {
			List<AmountItem> aist = new ArrayList<AmountItem>();
			try {
				// 创建NetHandler对象
				INetHandler netHandler = NetHandlerFactory.createAPI3GetToJson(context, 15000, 15000);
				// 发送请求
				NetPacket response = netHandler.doPost(packet, "user/getsuites.html?");
				// Early returns on a null response, a non-OK status or a non-zero ret still reach
				// the finally block, so the handler redraws whatever ais already holds.
				if (response == null) {
					return;
				}
				// 获取响应码
				int rc = response.getResponseCode();
				if (rc != NetConstant.HTTP_OK) {
					return;
				}
				// 获取相应的json内容
				JSONObject json = response.getResponseData();
				// 获取返回的ret
				String ret = "-1";
				if (json.has("ret")) {
					ret = json.getString("ret");
				}
				// A missing ret stays -1 and counts as failure; a non-numeric ret throws
				// NumberFormatException, which the catch below logs.
				int retCode = Integer.valueOf(ret);
				if (retCode != 0) {
					return;
				}
				String flag = "flag";
				String fee = "fee";
				String id = "id";
				String title = "title";
				String content = "content";
				String isAct = "isAct";
				JSONArray ja = json.getJSONArray("data");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jsonC = ja.getJSONObject(i);
					// Entries without a flag get 0.
					int sigle;
					if (jsonC.has(flag)) {
						sigle = jsonC.getInt(flag);
					} else {
						sigle = 0;
					}
					AmountItem ai = new AmountItem();
					ai.setFee(jsonC.has(fee) ? jsonC.getString(fee) : null);
					ai.setAmountId(jsonC.has(id) ? jsonC.getInt(id) : null);
					ai.setAmountCon(jsonC.has(title) ? jsonC.getString(title) : null);
					ai.setAmountSigle(sigle);
					ai.setContent(jsonC.has(content) ? jsonC.getString(content) : null);
					// isAct uses optString and defaults to "0" when absent, while the other string
					// fields default to null.
					ai.setIsAct(jsonC.has(isAct) ? jsonC.optString(isAct) : "0");
					aist.add(ai);
				}
				// The cache is rewritten before the shared field is replaced, so the next onCreate
				// starts from this list.
				Tools.writeAiToFile(context.getApplicationContext().getFilesDir().getAbsolutePath() + AMOUNT_FILE_NAME, aist);
				ais = aist;
			} catch (Exception e) {
				Log.e(getClass(), e);
			} finally {
				// Sent from finally, so the handler runs after success, after each early return
				// and after any caught exception alike.
				handler.sendEmptyMessage(7);
			}
		}
	}

	
	 /**
	  * Bound to the thread that constructs this view, so handleMessage runs there and may touch
	  * the views.
	  */
	 private Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	            case 7:// 获取充值列表
	            	// An empty or missing result keeps the rows already drawn from the cache.
	            	if (ais!=null && ais.size()>0) {
						showAmount(ais, 1);
					}
	                break;
	            }
	        }

	    };

}
