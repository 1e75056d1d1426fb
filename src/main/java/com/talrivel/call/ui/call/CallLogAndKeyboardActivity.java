/*
 * Shows a dial pad above the device call log, with one row per number, and turns typed digits into
 * a contact search. On inflate the views are bound once and a content observer is registered on
 * the call log. onCreate then sizes the keypad and starts an AsyncQueryHandler query, whose cursor
 * is folded into the static allCallLogList and copied into callLogList for the list adapter.
 * Typing in the number field swaps the list to a filterable search adapter over
 * QueryContactsTask.contacts, and clearing the field swaps it back. The static keyword is shared
 * by the text watcher and the filter so that only the newest search's results are published, and
 * onCreate must run before onShow or any click that reaches manager.
 */
package com.talrivel.call.ui.call;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrivel.call.R;
import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.db.CallLogBean;
import com.talrivel.call.net.background.CallerlocService;
import com.talrivel.call.net.background.QueryContactsTask;
import com.talrivel.call.ui.BaseLinearLayout;
import com.talrivel.call.ui.FrameManager;
import com.talrivel.call.ui.TopActivity;
import com.talrivel.call.ui.contact.ContactItem;
import com.talrivel.call.ui.contact.ContactsDetailActivity;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.PinYinSearchUtils;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * 通话记录的页面
 */
public class CallLogAndKeyboardActivity extends BaseLinearLayout implements
		View.OnClickListener, View.OnTouchListener, View.OnLongClickListener{

	public static String NAME = "name";// 姓名
	public static String PHONE_NUMBER = "pn";// 电话号码
	public static String ID = "id";
	static final String CALL_TYPE = "ty";// 通话类型区分已拨和来电
	static final String CALL_TYPE_IMAGE = "ct"; //通话记录图标
	static final String CALL_TIME = "dt";// 通话时间
	static final String CALL_DL = "cdl"; //通话总时长
	/**
	 * Static, so every instance shares it: onQueryComplete rebuilds it as the grouped, date-sorted
	 * rows, and the content observer and onDestroy clear it.
	 */
	public static ArrayList<CallLogBean> allCallLogList = new ArrayList<CallLogBean>();

	/**
	 * Context passed to the constructor, used for the content resolver, prompts, inflaters and
	 * starting activities.
	 */
	private Context context;

	/**
	 * Registered in onFinishInflate and unregistered and dropped in onDestroy; each change to the
	 * call log runs startQuery again.
	 */
	private CallContentObserver ccObserver;

	/** 搜索关键字 */
	public static String keyword;
	public static boolean restart;
	/**
	 * Guards bindViews and the observer registration so a second onFinishInflate does not register
	 * a second observer; onDestroy resets it.
	 */
	private boolean isBindViews;

	private ProgressBar pbCallLogs;

	private LinearLayout ll_empty;
	private LinearLayout ll_addcontact_new;
	private LinearLayout ll_addcontact_old;

	/**
	 * Container of the keypad; showKeyboard and hideKeyboard toggle it, and onKeyDown checks
	 * whether it is visible.
	 */
	private LinearLayout llHide;
	/**
	 * Given input type TYPE_NULL, so the soft keyboard stays away and text only arrives through
	 * showNum, deleteOne, onLongClick and call.
	 */
	private EditText et_keyboard_callnum;

	/**
	 * Its height is set from the screen size in onCreate and again in onShow.
	 */
	private LinearLayout ll_keyboard_all_num;

	public CallLogAndKeyboardActivity(Context context) {
		super(context);
		this.context = context;
	}

	public CallLogAndKeyboardActivity(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isBindViews) {
			bindViews();

			// 监听通话记录的变化
			ccObserver = new CallContentObserver(new Handler());
			// notifyForDescendants is true, so changes to any single call entry URI also reach the
			// observer.
			context.getContentResolver().registerContentObserver(
					CallLog.Calls.CONTENT_URI, true, ccObserver);
		}
	}

	/**
	 * True once the number field holds any text, which is when the list shows search results.
	 */
	public boolean isShow(){
		return !Tools.isEmpty(et_keyboard_callnum.getText().toString());
	}

	public void showKeyboard(){
		if(llHide != null){
			llHide.setVisibility(View.VISIBLE);
		}
	}

	public void hideKeyboard(){
		if(llHide != null){
			llHide.setVisibility(View.GONE);
		}
	}

	private TopActivity top_contain;

	/**
	 * Must run before showCallLogs, startQuery or the text watcher fires, because they dereference
	 * the list, adapter and field set here.
	 */
	private void bindViews() {
		isBindViews = true;
		top_contain = (TopActivity) findViewById(R.id.top_contain);
		top_contain.setTopTitle("通话记录");

		pbCallLogs = (ProgressBar) findViewById(R.id.pb_call_logs);
		lvCalllogContact = (ListView) findViewById(R.id.lv_calllog_contact);
		ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
		ll_addcontact_new = (LinearLayout) findViewById(R.id.ll_addcontact_new);
		ll_addcontact_old = (LinearLayout) findViewById(R.id.ll_addcontact_old);

		ll_addcontact_new.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the typed number at click time; an empty field only shows a prompt.
				String phonenum = et_keyboard_callnum.getText().toString();
				if(!Tools.isEmpty(phonenum)){
					//以输入的号码新增联系人
					UiTools.addContact(manager.getMainActivity(),phonenum);
				}else{
					UiTools.alertMessage(context, "请输入号码");
				}

			}
		});

		ll_addcontact_old.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phonenum = et_keyboard_callnum.getText().toString();
				if(!Tools.isEmpty(phonenum)){
					//把输入的号码添加到已有联系人
					UiTools.addContactOld(manager.getMainActivity(), phonenum);
				}else{
					UiTools.alertMessage(context, "请输入号码");
				}

			}
		});

		// Returning false lets the touch go on to other handlers after the keypad is hidden.
		ll_empty.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideButtonOnClick();
				return false;
			}
		});

		llHide = (LinearLayout) findViewById(R.id.ly_hide);

		// The adapter holds callLogList by reference, so rows change when that list is filled or
		// cleared and the adapter is notified.
		callLogListAdapter = new CallLogListAdapter(context,R.layout.calllog_item, callLogList);
		lvCalllogContact.setAdapter(callLogListAdapter);
		lvCalllogContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the search row layout holds tv_contact_pn, so its presence tells which
				// adapter built the row and which list the position indexes into.
				View isContact = view.findViewById(R.id.tv_contact_pn);
				if(isContact != null){//查看联系人信息
					ContactItem item  = searchContacts.get(position);
					// Search rows without a raw contact id do nothing on click.
					if(item != null && !Tools.isEmpty(item.raw_contact_id)){
					Intent intent = new Intent(context,ContactsDetailActivity.class);
					intent.putExtra("key", item.userId);
					intent.putExtra("message", item.name);
					intent.putExtra("pn", item.phoneNumber);
					intent.putExtra("userType", item.userType);
					intent.putExtra("raw_contact_id", item.raw_contact_id);
					context.startActivity(intent);
					}
				}else{//查看通话记录
					// Passes the full number and name from the bean, not the shortened text shown
					// in the row.
					CallLogBean bean = callLogList.get(position);
					Intent intent = new Intent();
					intent.setClass(context, CallLogDetailActivity.class);
					intent.putExtra("key", bean.getTelPhoneNumber());
					intent.putExtra("message", bean.getTelName());
					context.startActivity(intent);
				}
			}
		});

		// Any drag over the list hides the keypad; returning false keeps scrolling working.
		lvCalllogContact.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_MOVE:
					hideButtonOnClick();
					break;
				default:
					break;
				}
				return false;
			}
		});

		ll_keyboard_all_num = (LinearLayout) findViewById(R.id.ll_keyboard_all_num);

		int i;
		// Digit buttons and the extra buttons all route to onClick; only the two delete ids also
		// get the long-click handler, which clears the field.
		for (i = 0; i < btncalls.length; i++) {
			findViewById(btncalls[i]).setOnClickListener(this);
		}

		for (i = 0; i < btncalls2.length; i++) {
			findViewById(btncalls2[i]).setOnClickListener(this);
			if (btncalls2[i] == R.id.ll_keyboard_xall || btncalls2[i] == R.id.btn_keyboard_xall) {
				findViewById(btncalls2[i]).setOnLongClickListener(this);
			}
		}
		et_keyboard_callnum = (EditText) findViewById(R.id.et_keyboard_callnum);
		et_keyboard_callnum.setInputType(InputType.TYPE_NULL);
		// The watcher drives every switch between the call log and the search results.
		et_keyboard_callnum.addTextChangedListener(new PhoneNumberTextWatcher());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with the keypad open only hides it and consumes the event; with it closed, false is
		// returned without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (llHide.getVisibility() == View.VISIBLE) {
				hideButtonOnClick();
				return true;
			}
			return false;
		}else if(keyCode == KeyEvent.KEYCODE_CALL && llHide.getVisibility() == View.VISIBLE){//键盘显示时屏蔽拨号键
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Called when the field becomes empty. With rows present it drops the search adapter, so the
	 * next search builds a new adapter and filter, and puts the call log adapter back; with no
	 * rows it shows the empty view instead.
	 */
	public void showCallLogs() {
		hasSearchResult = false;
		Log.d("callLogActivity.showCallLogs-------");

		if (callLogList != null && callLogList.size() > 0 && callLogListAdapter != null) {

			callLogSearchListAdapter = null;

			lvCalllogContact.setVisibility(View.VISIBLE);
			setProgressBarType(View.GONE);
			setEmptyPopout(View.GONE);

			lvCalllogContact.setAdapter(callLogListAdapter);
			callLogListAdapter.notifyDataSetChanged();
		} else {

			lvCalllogContact.setAdapter(callLogListAdapter);
			callLogListAdapter.notifyDataSetInvalidated();

			setEmptyPopout(View.VISIBLE);
		}
	}



	/**
	 * Used by CallLogListAdapter to look up the area of each number row.
	 */
	CallerlocService service = new CallerlocService();

	/** 显示的通话记录数据 */
	public ArrayList<CallLogBean> callLogList = new ArrayList<CallLogBean>();
	public CallLogListAdapter callLogListAdapter;
	private ListView lvCalllogContact;
	/**
	 * Null while the call log is shown; searchCallLogs creates it lazily and showCallLogs resets
	 * it.
	 */
	private CallLogSearchListAdapter callLogSearchListAdapter = null;

	/**
	 * 搜索
	 */
	public void searchCallLogs(CharSequence s) {
		Log.d("------------searchCallLogs---------------keyword-->"+ keyword);
		// publishResults puts the latest search's results in place of searchContacts; it is also
		// cleared before each new filter.
		searchContacts.clear();
		// This local shadows the static field. The static one is what publishResults compares
		// with, so it must be set before filter() is called.
		String keyword = s.toString();
		if (!Tools.isEmpty(keyword)) {
			CallLogAndKeyboardActivity.keyword = null;
			CallLogAndKeyboardActivity.keyword = keyword;
			if (callLogSearchListAdapter == null) {
				callLogSearchListAdapter = new CallLogSearchListAdapter(context);
			}
			lvCalllogContact.setAdapter(callLogSearchListAdapter);
			callLogSearchListAdapter.getFilter().filter(s);
		}

	}

	/**
	 * TextWatcher calls onTextChanged before afterTextChanged, so a search starts before any
	 * spaces are stripped; the stripping setText fires the watcher again with a new keyword, and
	 * publishResults then drops the first search's results.
	 */
	private final class PhoneNumberTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Non-empty text tells the main activity a number is being entered and hides the title
			// bar; empty text restores both.
			if (s.length() > 0) {
				searchCallLogs(s);
				if(manager != null){
					manager.getMainActivity().setNavigationCall(true);
				}
				if(top_contain != null){
					top_contain.setVisibility(View.GONE);
				}
			} else {
				if(manager != null){
					manager.getMainActivity().setNavigationCall(false);
				}
				if(top_contain != null){
					top_contain.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			if (count == 0) {
				s.length();
			}
			// Typed text is shown at size 30, and afterTextChanged drops it to 20 when the field
			// is emptied.
			et_keyboard_callnum.setTextSize(30);
		}

		@Override
		public void afterTextChanged(Editable s) {

			String str = s.toString();
			Log.d("PhoneNumberTextWatcher / str:"+str);
			if(Tools.isEmpty(str)){
				et_keyboard_callnum.setTextSize(20);
				showCallLogs();
			}else{
				// Spaces are removed by rewriting the field, so "138 0" becomes "1380" with the
				// caret at 4; the rewrite enters this watcher again with text that has no spaces,
				// so it does not loop.
				if (s.length() > 0 && s.toString().indexOf(" ") != -1) {
					String replaceStr = s.toString().replaceAll(" ", "");
					et_keyboard_callnum.setText(replaceStr);
					et_keyboard_callnum.setSelection(replaceStr.length());
				} else {
					// Keeps the caret at the end after each change.
					et_keyboard_callnum.setSelection(s.length());
					et_keyboard_callnum.requestFocus();
				}
				Log.d("afterTextChanged---------------");

			}

		}
	}

	/**
	 * Works on the list object it is given, so callers change callLogList in place and notify
	 * rather than passing a new list.
	 */
	public class CallLogListAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private List<CallLogBean> data;
		private int resource;

		public CallLogListAdapter(Context context, int resource,List<CallLogBean> data) {
			super();
			this.context = context;
			this.data = data;
			this.resource = resource;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {


			// While the list is hidden nothing is bound, and convertView is returned as given.
			if (lvCalllogContact.getVisibility() != View.GONE) {
				ViewHolder viewHolder;

				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = inflater.inflate(resource, null);
					viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_call_logs_name);
					viewHolder.tvTotal = (TextView) convertView.findViewById(R.id.tv_call_logs_callTotal);
					viewHolder.tvPn = (TextView) convertView.findViewById(R.id.tv_call_logs_pn);
					viewHolder.tvbelong = (TextView) convertView.findViewById(R.id.tv_locale);
					viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_call_logs_time);
					viewHolder.llCalllogToDetail = (LinearLayout) convertView.findViewById(R.id.ll_calllog_detail);
					viewHolder.ivCallType = (ImageView) convertView.findViewById(R.id.iv_call_type);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				final CallLogBean callLogBean = data.get(position);
				String telPhone = callLogBean.getTelPhoneNumber();
				// Numbers of 15 or more characters are cut to 14 plus "...", so 16 digits display
				// as 17 characters; names of 7 or more characters are cut to 6 plus "...".
				if(telPhone != null && telPhone.length() >= 15){
					telPhone = telPhone.substring(0, 14) + "...";
				}
				String telName = callLogBean.getTelName();
				if(telName != null && telName.length() >= 7){
					telName = telName.substring(0,6) + "...";
				}
				String id = String.valueOf(callLogBean.getId());
				Integer telTotal = callLogBean.getCallTotal();
				String telDate = callLogBean.getTelDate();
				int type = callLogBean.getType();

				// One fixed number gets a fixed display label instead of its name.
				if("15700000000".equals(telPhone)){
					viewHolder.tvName.setText(Html.fromHtml("示例客服"));
				}else{
					// Without a name the number is shown on the name line, so the separate number
					// line is hidden at 435.
					viewHolder.tvName.setText(Html.fromHtml(Tools.isEmpty(telName) ? telPhone : telName));
				}
				if(Tools.isEmpty(telName)){
					viewHolder.tvPn.setVisibility(View.GONE);
				}else{
					viewHolder.tvPn.setVisibility(View.VISIBLE);
				}
				viewHolder.tvPn.setText(telPhone);

				// The group count from onQueryComplete is shown in brackets only when it is above
				// one.
				if(telTotal <= 1){
					viewHolder.tvTotal.setText("");
				}else{
					viewHolder.tvTotal.setText(Html.fromHtml("(" + telTotal + ")"));
				}

				// The bean goes in the tag so the recycled listener dials the row's current,
				// unshortened number.
				viewHolder.llCalllogToDetail.setTag(callLogBean);
				viewHolder.llCalllogToDetail.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						CallLogBean callLogBean = (CallLogBean) v.getTag();
						if (callLogBean != null) {
							dial(callLogBean.getTelPhoneNumber(),callLogBean.getTelName());
						}
					}
				});

				// telDate holds the call time in milliseconds as a string, read from
				// CallLog.Calls.DATE; Long.parseLong throws if the string is not numeric.
				long tmpcdl = Long.parseLong(telDate);
				String callDate = Tools.getdays(tmpcdl);
				viewHolder.tvTime.setText(callDate);

				String area = "";
				Log.d("this is the item.phoneNumber------>>>>>>>"+ telPhone);

				// The area lookup runs only for display strings longer than 9 characters that
				// start with "1"; a null or empty result clears the area text.
				if (telPhone.length() > 9
						&& (telPhone.startsWith("1") ))
				{
					area = service.queryAddressByPhone(telPhone);
				}
				if (area == null) {
					viewHolder.tvbelong.setText("");
				} else if (area.equals("")) {
					viewHolder.tvbelong.setText("");
				} else {
					viewHolder.tvbelong.setText(area);
				}
				// The name colour is reset on every bind because a missed call may have turned it
				// red on a recycled view.
				viewHolder.tvName.setTextColor(getResources().getColorStateList(R.drawable.text_color_name_to_white));
				// SystemConfig.CALL_TYPE is drawn like an outgoing call. A missed call turns the
				// name red when there is no name, and otherwise the number line.
				if (type == SystemConfig.CALL_TYPE) {
					viewHolder.ivCallType.setBackgroundResource(R.drawable.call_outgoing_type);
					viewHolder.tvPn.setTextColor(getResources().getColorStateList(R.drawable.text_color_gray_to_white));
				} else if (type == CallLog.Calls.OUTGOING_TYPE) {
					viewHolder.ivCallType.setBackgroundResource(R.drawable.call_outgoing_type);
					viewHolder.tvPn.setTextColor(getResources().getColorStateList(R.drawable.text_color_gray_to_white));
				} else if (type == CallLog.Calls.INCOMING_TYPE) {
					viewHolder.ivCallType.setBackgroundResource(R.drawable.call_incoming_type);
					viewHolder.tvPn.setTextColor(getResources().getColorStateList(R.drawable.text_color_gray_to_white));
				} else if (type == CallLog.Calls.MISSED_TYPE) {
					viewHolder.ivCallType.setBackgroundResource(R.drawable.call_missed_type);
					if(Tools.isEmpty(telName)){
						viewHolder.tvName.setTextColor(getResources().getColorStateList(R.drawable.text_color_red_to_white));
					}else{
						viewHolder.tvPn.setTextColor(getResources().getColorStateList(R.drawable.text_color_red_to_white));
					}
				}


			}

			return convertView;
		}

	}



	private QueryAsyncTask query;
	private void dial(String pn,String name) {

		UiTools.makeCall(context, pn, name);
	}

	/**
	 * onQueryComplete reads cursor columns by these positions (0, 1, 2, 3 and 6), so reordering
	 * the array changes what it reads.
	 */
	protected static final String[] PRO = { CallLog.Calls.NUMBER, // 0
			CallLog.Calls.CACHED_NAME, // 1
			CallLog.Calls.TYPE, // 2
			CallLog.Calls.DATE, // 3
			CallLog.Calls.DURATION, // 4
			CallLog.Calls.NEW, // 5
			CallLog.Calls._ID // 6

	};

	/** 启动一次异步查询 */
	private void startQuery() {
		Log.d("CallLog------------------->startQuery");
		// Emptied before the query so old rows disappear while it runs; this needs
		// callLogListAdapter from bindViews.
		if(callLogList != null){
			callLogList.clear();
			callLogListAdapter.notifyDataSetChanged();
		}

		// One handler is reused for every query.
		if (query == null) {
			query = new QueryAsyncTask(context.getContentResolver());
		}

		StringBuffer whereSql = new StringBuffer();
		whereSql.append(CallLog.Calls.TYPE).append("!=").append(100);
		// Ordering by number and then by date, newest first, puts all rows of one number next to
		// each other with the newest first; the grouping in onQueryComplete depends on this. Rows
		// whose type is 100 are excluded.
		String orderby = CallLog.Calls.NUMBER + "," + CallLog.Calls.DATE + " DESC";
		// Token 4 and the null cookie are not read back in onQueryComplete.
		query.startQuery(4, null, CallLog.Calls.CONTENT_URI, PRO,
				whereSql.toString(), null, orderby);// 按号码分组、时间降序

	}

	public void setProgressBarType(int type) {
		if (this != null) {
			pbCallLogs.setVisibility(type);
		}
	}

	/** 设置提示弹出框是否显示 */
	private void setEmptyPopout(int flag) {
		// VISIBLE shows the empty view and hides the list, and GONE does the reverse, so the two
		// are never shown together; INVISIBLE also hides the list.
		ll_empty.setVisibility(flag);
		lvCalllogContact.setVisibility(flag == View.GONE ? View.VISIBLE:View.GONE);
	}

	// 异步查询类
	final class QueryAsyncTask extends AsyncQueryHandler {

		public QueryAsyncTask(ContentResolver cr) {
			super(cr);
		}

		/**
		 * Runs on the thread that created the handler. A null cursor changes nothing, so the
		 * progress bar stays as it was.
		 */
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (cursor != null ) {
				final int count = cursor.getCount();
				if (count == 0) { // 没有通话记录
					setEmptyPopout(View.VISIBLE);
					setProgressBarType(View.GONE);
					callLogList.clear();
					callLogListAdapter.notifyDataSetChanged();
					cursor.close();
					return;
				}else{

					setEmptyPopout(View.GONE);

					// 清空旧数据
					callLogList.clear();
					allCallLogList.clear();

					String currentNumber = null;
					int currentNumberCallTotal = 0;

					CallLogBean bean = null;

					// Grouping trace: rows A at t3, A at t1 and B at t2 give bean A with total 2
					// holding the t3 row, then bean B with total 1. Numbers beginning with "-" are
					// skipped entirely.
					while (cursor.moveToNext()) {

						// 判断电话号码
						String phoneNumber = cursor.getString(0);
						if (!Tools.isEmpty(phoneNumber)) {
							int index = phoneNumber.indexOf("-");
							if (index == 0) {
								continue;// 指针移到下一位
							}
						}

						// 读取姓名
						String telName = cursor.getString(1);
							if (currentNumber == null) {
								currentNumber = phoneNumber;
								currentNumberCallTotal++;
							} else {
								// A repeat of the current number only adds to the count; the bean
								// keeps the fields of the group's first row, which is its newest.
								if (currentNumber.equals(phoneNumber)) {
									currentNumberCallTotal++;
									continue;
								} else {

									// A change of number closes the previous group, whose bean is
									// stored before a new one is started.
									bean.setCallTotal(currentNumberCallTotal);
									allCallLogList.add(bean);

									bean = null;//重置bean
									currentNumber = phoneNumber;
									currentNumberCallTotal = 1;
								}
							}

							if(bean == null){
								bean = new CallLogBean();
							}
							bean.setTelPhoneNumber(phoneNumber);
							bean.setTelName(telName);
							bean.setType(cursor.getInt(2));
							bean.setTelDate(cursor.getString(3));
							bean.setId(cursor.getInt(6));

					}


					//保存最后一个号码的记录
					if(bean != null){
						bean.setCallTotal(currentNumberCallTotal);
						allCallLogList.add(bean);
					}

					// Reorders the groups by latest call, newest first, because the query ordered
					// them by number.
					Collections.sort(allCallLogList, new DateComparator());

					setProgressBarType(View.GONE);
					setEmptyPopout(View.GONE);

					Log.d("CallLogActivity.allcallLogList.size():" + allCallLogList.size());
					// Copied into the instance list the adapter wraps, while the static list keeps
					// its own references to the same beans.
					CallLogAndKeyboardActivity.this.callLogList.addAll(allCallLogList);
					lvCalllogContact.setVisibility(View.VISIBLE);
					callLogListAdapter.notifyDataSetChanged();

				}

				if (cursor != null ) {
					cursor.close();
					cursor = null;
				}
			}
		}
	}

	/**
	 * Shared by both adapters: the call log row uses every field except tvPinyin, and the search
	 * row uses tvName, tvPn and tvPinyin.
	 */
	static class ViewHolder {
		TextView tvName;
		TextView tvTotal;
		TextView tvPn;
		TextView tvbelong;
		TextView tvTime;
		TextView tvPinyin;
		LinearLayout llCalllogToDetail;
		ImageView ivCallType;
	}

	@Override
	public void onCreate(Intent intent) {
		// manager is set here and read by click handlers and onShow, which therefore need onCreate
		// to have run first.
		manager = FrameManager.instance();

        ViewGroup.LayoutParams layoutParams = ll_keyboard_all_num.getLayoutParams();

        int widthPixels = manager.getWidthPixels();

        Log.d("CallLogAndKeyboardActivity .widthPixels -----" + widthPixels);

        // The keypad height scales with screen width at 520/720, so a 1080-pixel-wide screen gives
        // 780 and a 720-pixel one gives 520.
        layoutParams.height = (widthPixels * 520) / 720;

        ll_keyboard_all_num.setLayoutParams(layoutParams);
        startQuery();
	}

	@Override
	public void onDestroy() {
		// Clearing the flag lets a later onFinishInflate bind views and register the observer
		// again.
		isBindViews = false;
		if (allCallLogList != null) {
			allCallLogList.clear();
		}
		if (callLogList != null) {
			callLogList.clear();
		}
		if (searchContacts != null) {
			searchContacts.clear();
		}
		if (ccObserver != null) {
			context.getContentResolver().unregisterContentObserver(ccObserver);
			ccObserver = null;
		}
		isCallOnCreate = false;
	}

	class CallContentObserver extends ContentObserver{

		public CallContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			// Clears the shared list and queries again; startQuery also empties callLogList.
			if (allCallLogList != null) {
				allCallLogList.clear();
			}

			startQuery();
		}
	}

	static final class DateComparator implements Comparator<CallLogBean>{
		public int compare(CallLogBean object1, CallLogBean object2) {
			// Compares the date strings as text, newest first; this matches numeric order when
			// both strings have the same number of digits.
			return object2.getTelDate().compareTo(object1.getTelDate());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		// Listed ids run their own action, and btn_keyboard_setonly does nothing; any other Button
		// is treated as a key and its tag is inserted.
		switch (v.getId()) {
		case R.id.ll_keyboard_xall:
		case R.id.btn_keyboard_xall:
			deleteOne();
			break;
		case R.id.btn_keyboard_setonly:

			break;
		case R.id.btn_keyboard_add:
			manager.showFrame(FrameManager.FRAME_CONTACTS, null);
			break;
		case R.id.btn_hide_keyboard:
			hideButtonOnClick();
			break;
		case R.id.btn_calllogs_call:
			call();
			break;
		case R.id.btn_recharger:
			hideKeyboard();
			manager.showFrame(FrameManager.FRAME_RECHAREGE, null);
			break;
		default: {
			if (v instanceof Button) {
				showNum((Button) v);
			}
		}
		break;
		}
	}

	public void call(){
		String toa = et_keyboard_callnum.getText().toString();
		// Text that is not a global phone number is ignored without a message. Clearing the field
		// first makes the watcher switch back to the call log before dialling.
		if (PhoneNumberUtils.isGlobalPhoneNumber(toa)) {
			//清空 et_keyboard_callnum
			et_keyboard_callnum.setText("");

			//拨打
			UiTools.makeCall(context, toa, null);
		}
	}

	private void hideButtonOnClick() {

		// Tells the main activity the keypad is closed, if there is a main activity, then hides
		// it.
		if(manager != null && manager.getMainActivity() != null ){
			manager.getMainActivity().setKeyBoardState(false);
		}
		hideKeyboard();
	}


	/**
	 * Acts as a backspace on the number field.
	 */
	private void deleteOne() {

		CharSequence txt = et_keyboard_callnum.getText();

		if (txt != null) {
			int length = txt.length();
			if (length > 0) {
				int ss = et_keyboard_callnum.getSelectionStart();
				int se = et_keyboard_callnum.getSelectionEnd();
				// The caret is at the start, so there is nothing to delete.
				if (ss == 0 && se == 0)
					return;
				// Swaps the two ends without a temporary: ss=5, se=2 gives ss=7, then se=5, then
				// ss=2.
				if (ss > se) {
					ss = ss + se;
					se = ss - se;
					ss = ss - se;
				}
				Log.d(ss + "--------------->" + se);
				StringBuffer tmp = new StringBuffer(
						et_keyboard_callnum.getText());
				// A bare caret deletes the character before it, so "12345" with the caret at 3
				// becomes "1245" with the caret at 2; a selection deletes its range.
				if (ss == se) {
					ss = ss - 1;
					tmp.delete(ss, se);
				} else {
					tmp.delete(ss, se);
				}
				// setText fires the watcher, so emptying the field brings the call log back.
				et_keyboard_callnum.setText(tmp.toString());
				int curLen = tmp.length();
				// Clamps the caret to the new length before placing it.
				if (ss > curLen) {
					ss = curLen;
				}
				et_keyboard_callnum.setSelection(ss);
			}
		}

	}

	/**
	 * Inserts the button's tag text; a button without a tag does nothing.
	 */
	private void showNum(Button tmp) {
		if (tmp != null && tmp.getTag() != null) {
			int ss = et_keyboard_callnum.getSelectionStart();
			int se = et_keyboard_callnum.getSelectionEnd();
			if (ss == se) {
				// Both branches insert at the caret; position 0 is only written out separately.
				if (ss == 0 && se == 0) {
					et_keyboard_callnum.getText().insert(0,
							tmp.getTag().toString());
				} else {
					et_keyboard_callnum.getText().insert(ss,
							tmp.getTag().toString());
				}
				// The caret moves only when the field has focus and is the input method target. It
				// moves by one, which lands after the inserted text when the tag is one character,
				// and an index of 16 is held at 15.
				if (et_keyboard_callnum.isFocused()
						&& et_keyboard_callnum.isInputMethodTarget()) {
					int index = ++ss;
					if (index == 16)
						index = 15;
					et_keyboard_callnum.setSelection(index);
				}
			} else if (ss < se) {
				et_keyboard_callnum.getText().delete(ss, se);
				et_keyboard_callnum.getText().insert(ss,
						tmp.getTag().toString());
				et_keyboard_callnum.setSelection(++ss);
			} else if (se < ss) {
				et_keyboard_callnum.getText().delete(se, ss);
				et_keyboard_callnum.getText().insert(se,
						tmp.getTag().toString());
				et_keyboard_callnum.setSelection(++se);
			}

		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.ll_keyboard_xall:
		case R.id.btn_keyboard_xall:
			et_keyboard_callnum.setText("");
			break;
		}
		return false;
	}

	/**
	 * Digit keys; each needs a tag for showNum to insert anything.
	 */
	private int[] btncalls = { R.id.btn_keyboard_0, R.id.btn_keyboard_1,
			R.id.btn_keyboard_2, R.id.btn_keyboard_3, R.id.btn_keyboard_4,
			R.id.btn_keyboard_5, R.id.btn_keyboard_6, R.id.btn_keyboard_7,
			R.id.btn_keyboard_8, R.id.btn_keyboard_9 };

	/**
	 * Extra keys; the two delete ids also get the long-click handler in bindViews.
	 */
	private int[] btncalls2 = { R.id.ll_keyboard_xall, R.id.btn_keyboard_add,
			R.id.btn_keyboard_setonly, R.id.btn_keyboard_xall, };

	private FrameManager manager;

	@Override
	public void onShow(Intent intent) {
		// The cast to LinearLayout.LayoutParams needs the keypad's parent to be a LinearLayout.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ll_keyboard_all_num.getLayoutParams();
		// Fixed heights by screen size: a height of at least 1279 gives 660 and at least 1184
		// gives 600; otherwise widths of at least 640, 480 and 320 give 440, 330 and 200. A
		// smaller screen keeps the height set in onCreate, and 480x800 gives 330.
		if(manager.getHeightPixels() >=1279){
			layoutParams.height = 660;
		}else if(manager.getHeightPixels() >=1184){
			layoutParams.height = 600;
		}else if(manager.getWidthPixels() >=640){
			layoutParams.height = 440;
		}else if(manager.getWidthPixels() >=480){
			layoutParams.height = 330;
		}else if(manager.getWidthPixels() >=320){
			layoutParams.height = 200;
		}
		ll_keyboard_all_num.setLayoutParams(layoutParams);
	}

	private boolean hasSearchResult = false;

	/**
	 * Rows of the search adapter; cleared when each search starts and refilled only by
	 * publishResults.
	 */
	private List<ContactItem> searchContacts = new ArrayList<ContactItem>();

	/**
	 * Reads searchContacts rather than a list of its own, and its filter writes the results into
	 * that list.
	 */
	private class CallLogSearchListAdapter extends BaseAdapter implements Filterable{

		private Context context;
		private LayoutInflater inflater;

		public CallLogSearchListAdapter(Context context) {
			super();
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return searchContacts.size();
		}

		@Override
		public Object getItem(int position) {
			return searchContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private Filter filter;

		@Override
		public Filter getFilter() {
			// One filter per adapter: a search waits for the one before it, so no two searches set
			// the shared contacts' match fields at once.
			if (filter != null) {
				return filter;
			}
			filter = new Filter() {
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Results of a search that a newer one has replaced are not shown.
					if (!constraint.toString().equals(keyword)) {
						return;
					}

					ArrayList<ContactItem> list = (ArrayList<ContactItem>) results.values;
					// An empty result shows the empty view; searchContacts is already empty
					// because searchCallLogs cleared it.
					if (list != null && list.size() > 0) {
						hasSearchResult = true;

						lvCalllogContact.setVisibility(View.VISIBLE);
						searchContacts.clear();
						searchContacts.addAll(list);
						setEmptyPopout(View.GONE);

						notifyDataSetChanged();
					} else {
						hasSearchResult = false;

						setEmptyPopout(View.VISIBLE);
						notifyDataSetInvalidated();

					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					boolean py = false;
					String input = constraint.toString();
					FilterResults results = new FilterResults();
					ArrayList<ContactItem> list = new ArrayList<ContactItem>();
					for (ContactItem item : QueryContactsTask.contacts) {
						//当前存储的数据，那个需要高亮显示
						item.input = input;

						if(item.name.equals(input) || item.name.contains(input)){
							// The list.contains checks keep an item from being added twice.
							if(!list.contains(item)){
								list.add(item);
							}
							continue;
						}
						if(item.lastNamePy.contains(input) && !list.contains(item)){
							list.add(item);
							continue;
						}

						if(item.namePy.contains(input) && !list.contains(item)){
							list.add(item);
							continue;
						}

						if(item.lastNameToNumber.equals(input) && !list.contains(item)){
							item.index = 0;
							list.add(item);
							continue;
						}

						if(item.lastNameToNumber.contains(input) && !list.contains(item)){
							item.index = 1;
							list.add(item);
							continue;
						}

						if(item.nameToNumber.contains(input) && !list.contains(item)){
							// Kind 2 also needs the input's first character to occur in the last
							// name's digit form, so input "23" needs a '2' there; matchIndex
							// records where the input starts in nameToNumber.
							char[] chars = item.lastNameToNumber.toCharArray();
							for(char c : chars){
								if(c == input.toCharArray()[0] && !list.contains(item)){
									item.index = 2;
									item.matchIndex = item.nameToNumber.indexOf(input);
									list.add(item);
									py = true;
								}
							}
							// Not kept as kind 2: a number holding the input still finds it below.
							if(list.contains(item) || !item.phoneNumber.contains(input)){
								continue;
							}
						}

						if(item.phoneNumber.contains(input) && !list.contains(item)){
							item.index = 3;
							list.add(item);
							continue;
						}

						boolean isQ = false;
						Set<String> namekeySet = item.names.keySet();
						for(String key : namekeySet){
							String value = item.names.get(key);
							if(value.contains(input) && !list.contains(item)){
								item.index = 4;
								item.textName = key;
								item.textNumber = value;
								list.add(item);
								isQ = true;
								break;
							}
						}
						if(!isQ){
							Set<String> keySet = item.lastNames.keySet();
							for(String key : keySet){
								String value = item.lastNames.get(key);
								if(value.contains(input) && !list.contains(item)){
									// Each lastNames key holds the last name and the name joined
									// by "-".
									String[] keys = key.split("-");
									item.index = 5;
									item.textLastName = keys[0];
									item.textName = keys[1];
									item.textNumber = value;
									list.add(item);
									break;
								}
							}
						}
					}

					// Bubble sort on index, ascending. It swaps only when one index is strictly
					// greater, so items of the same kind keep their contact order.
					for(int i = 0;i<list.size();i++){

					    for(int j = 0;j<list.size()-i-1;j++){
					    	ContactItem temp;
					    	if(list.get(j).index > list.get(j+1).index){
					    		temp = list.get(j+1);
					    		list.set(j+1, list.get(j));
					    		list.set(j, temp);
					    	}
					    }
					}

					// After the first sort all kind-2 items sit together, so this pass orders them
					// by matchIndex; a match at position 1 comes before one at position 3.
					if(py){
						for(int i = 0;i<list.size();i++){
							for(int j = 0;j<list.size()-i-1;j++){
						    	if(list.get(j).index  == 2 && list.get(j+1).index == 2 && list.get(j).matchIndex > list.get(j+1).matchIndex){
						    		ContactItem temp = list.get(j+1);
						    		list.set(j+1, list.get(j));
						    		list.set(j, temp);
						    	}
						   }
					   }
					}
					 results.count = list.size();
					 results.values = list;
					 return results;
				}
			};
			return filter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (lvCalllogContact.getVisibility() != View.GONE) {

				ViewHolder viewHolder;

				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = inflater.inflate(R.layout.contact_search_item, null);
					viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
					viewHolder.tvPn = (TextView) convertView.findViewById(R.id.tv_contact_pn);
					viewHolder.tvPinyin = (TextView) convertView.findViewById(R.id.tv_contact_name_pinyin);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				ContactItem contactItem = searchContacts.get(position);
				// Falls back to the number when the contact has no name.
				viewHolder.tvName.setText(Tools.isEmpty(contactItem.name) ? contactItem.phoneNumber:contactItem.name);
				viewHolder.tvPn.setText(contactItem.phoneNumber);
				// The highlight depends on the kind: 0 and 1 mark the last-name pinyin, 2 the full
				// pinyin, and 3 the number itself with plain pinyin below. Kinds 4 and 5 mark the
				// map entry that matched and pass it to formatHtml as kinds 2 and 0.
				switch (contactItem.index) {
				case 0:
				case 1:
					viewHolder.tvPn.setText(contactItem.phoneNumber);
					viewHolder.tvPinyin.setText(PinYinSearchUtils.formatHtml(contactItem.lastNamePy,contactItem.namePy,contactItem.input,contactItem.lastNameToNumber, contactItem.index));
					break;
				case 2:
					viewHolder.tvPn.setText(contactItem.phoneNumber);
					viewHolder.tvPinyin.setText(PinYinSearchUtils.formatHtml(contactItem.namePy,null,contactItem.input,contactItem.nameToNumber, contactItem.index));
					break;
				case 3:
					viewHolder.tvPn.setText(PinYinSearchUtils.formatHtml(contactItem.phoneNumber, null, contactItem.input, null, contactItem.index));
					viewHolder.tvPinyin.setText(contactItem.namePy);
					break;
				case 4:
					viewHolder.tvPn.setText(contactItem.phoneNumber);
					viewHolder.tvPinyin.setText(PinYinSearchUtils.formatHtml(contactItem.textName, null, contactItem.input, contactItem.textNumber, 2));
					break;
				case 5:
					viewHolder.tvPn.setText(contactItem.phoneNumber);
					viewHolder.tvPinyin.setText(PinYinSearchUtils.formatHtml(contactItem.textLastName,contactItem.textName,contactItem.input,contactItem.textNumber, 0));
					break;

				default:
					viewHolder.tvPn.setText(contactItem.phoneNumber);
					viewHolder.tvPinyin.setText(contactItem.namePy);
					break;
				}
			}

			return convertView;
		}
}

}
