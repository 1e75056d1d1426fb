/*
 * Shows the call history for one phone number. It reads the number and name from the launching
 * intent, builds the views, then sends two asynchronous queries through one shared
 * AsyncQueryHandler: a contact-id lookup that drives the photo and invite button, and a call-log
 * query that fills a SimpleAdapter-backed list. A ContentObserver on the call log re-runs the
 * call-log query, and onResume relabels dates when the day changes. An options-menu item deletes
 * every call-log row for the number after confirmation and broadcasts the change. The row list and
 * its adapter are shared by the query callback, the delete path and the date reset.
 */
package com.talrivel.call.ui.call;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Build;
import android.provider.CallLog;
import android.provider.Contacts;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.ui.MyDialog;
import com.talrivel.call.ui.contact.ContactItem;
import com.talrivel.call.utils.LocalContactsTools;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CallLogDetailActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private ProgressBar progressBar;
	private ListView callLoglist;
	private CallContentObserver ccObserver;
	private String name;
	private String phoneNumber;
	private ImageView userImage;
	private TextView tvName;
	private  Button  btInvite;
	/**
	 * Day string from Tools.defaultDateFormat; onResume compares it with the current day to detect
	 * a date change.
	 */
	private  String  today;
	
	/**
	 * Keys into each row map; DURATION is also bound to the duration view by the adapter.
	 */
	private static final  String  SPEND_MONEY="sm";
	private static  final  String  DURATION ="du";
	/**
	 * Single handler shared by both queries, created lazily by whichever start method runs first.
	 */
	private QueryAsyncTask  query;
	/**
	 * Rounded contact photo, kept so onDestroy can recycle it.
	 */
	private  Bitmap  map;
	private  ArrayList<ContactItem>  members;
	
	/**
	 * Toggled by CallContentObserver so that only alternate change notifications start a query; a
	 * finished call-log query resets it to true.
	 */
	private boolean isFirst = true;
	private boolean incoming;
	private PhoneStateListenerImpl psi;
    /**
     * One map per call row, filled in onQueryComplete and bound by listItemAdapter.
     */
    private ArrayList<HashMap<String, Object>> listItem;
	@SuppressWarnings("unchecked")
	private SimpleAdapter listItemAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.string.m_calllog,1);
		setContentView(R.layout.calllogdetail);
		Log.d("CallLogDetailActivity-------->onCreate");
		phoneNumber = getIntent().getStringExtra("key"); // 电话号码
		name = getIntent().getStringExtra("message");
		Log.d(name + "========ss===========" + phoneNumber);
		// Both extras may carry a trailing " (" suffix, which is cut off, e.g. "5551234 (3)"
		// becomes "5551234".
		int index = 0;
		 if (phoneNumber != null) {
		 index = phoneNumber.indexOf(" (");
		if (index != -1)
		 phoneNumber = phoneNumber.substring(0, index);
		Log.d(phoneNumber + "===================");
		 }
		 if (name != null) {
		 index = name.indexOf(" (");
		if (index != -1) {
		 name = name.substring(0, index);
		}
		Log.d(name + "===================");
		}
		// Views and the adapter must exist before the queries start, because both callbacks write
		// into them.
		steupViews();
		startQueryUserId();
		
	  startQuery();
		Log.d(  "CallLogDetailActivity --------------------------->listening");
		// 监听通话记录
		ccObserver = new CallContentObserver(new Handler());
		// notifyForDescendants is true, so changes under child URIs of the call log also reach the
		// observer.
		getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI,
		 true, ccObserver);
		today =Tools.defaultDateFormat(new Date());
	}

	
	@Override
	protected void onResume(){
		
		super.onResume();
		Log.d("CallLogDetailActivity------->onResume ");
		String  tmpToday = Tools.defaultDateFormat(new Date());
		if(!Tools.isEmpty(tmpToday)){

			// The first resume with no stored day only records a baseline.
			if(Tools.isEmpty(today)){
				
				today = tmpToday;
				
			}else{
			// On a day change, the rows are handed over with keys "dt" (display date) and "cdl"
			// (raw call time in ms), both stored by onQueryComplete.
			if(!today.equals(tmpToday)){

				 UiTools.resetCallDate(listItem,"dt","cdl",
	                        listItemAdapter);
				today =null;
				today = tmpToday;

			}
			}
		
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("CallLogDetailActivity-------->onDestroy");
		// Unregistering stops a destroyed activity from receiving call-log change callbacks.
		if (ccObserver != null) {
			getContentResolver().unregisterContentObserver(ccObserver);
			ccObserver = null;
		}
		if (psi != null) {
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (mTelephonyMgr != null) {
				mTelephonyMgr.listen(psi, PhoneStateListener.LISTEN_NONE);
			}
		}
		// The photo is recycled only after the activity is torn down, since the ImageView displays
		// it until then.
		if(map!=null){
			map.recycle();
			map =null;
		}
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		 boolean result = super.onCreateOptionsMenu(menu);
         // Item id 100 is the id that onOptionsItemSelected checks for.
         menu.add(0,100,0,"清空通话记录").setIcon(android.R.drawable.ic_menu_delete);
		return result;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==100){
			
			deleteAllCallLog();
			
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


	}
	
	
	/**
	 * Asks for confirmation first; only the confirm button leads to deletion, and cancel just
	 * closes the dialog.
	 */
	private void  deleteAllCallLog(){
 
		
		 final MyDialog dialog =new MyDialog(this);
	        dialog.setMessage("确认删除和他的所有通话记录？");
	        dialog.setCancelOnClickListener("取消", true, new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                dialog.dismiss();
	            }
	        });
	        dialog.setConfirmOnClickListener("确定", true, new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                dialog.dismiss();
	                clearListByNumber();
	            }
	        });
	        dialog.show();	

		
	}
	
	/**
	 * Deletes every call-log row whose number column equals phoneNumber exactly; nothing happens
	 * for an empty number.
	 */
	private  void   clearListByNumber(){
		
		
		try{
			
         if(!Tools.isEmpty(phoneNumber)){
		
			StringBuffer where = new StringBuffer();
			where.append("number");
			where.append("=?");
			getContentResolver().delete(
					CallLog.Calls.CONTENT_URI, where.toString(),
					new String[] { phoneNumber });
			// The local rows are cleared directly rather than by re-querying.
			if(listItem!=null && listItemAdapter!=null){
				listItem.clear();	
				listItem.trimToSize();
				listItemAdapter.notifyDataSetInvalidated();
				
				
				
			}
			// Broadcasts ret 0 and the number so other screens can update their call lists.
			Intent intent = new Intent();
            intent.putExtra("ret",0);
            intent.putExtra("p",phoneNumber);
            intent.setAction("android.intent.action.JX_APP_UPDATE_CALLLOGS");
            sendBroadcast(intent);
			
         }
		}catch(Exception e){
			Log.e(getClass(), e);
		}

		
		
		
	}
	/**
	 * Binds header views and builds the list adapter; names longer than 6 characters are cut to 5
	 * plus "...", e.g. "Alexandra" shows "Alexa...", while a 6-character name shows whole.
	 */
	private void steupViews() {

		findViewById(R.id.btn_calllog_call).setOnClickListener(this);
		userImage = (ImageView) findViewById(R.id.iv_userimage);
		tvName = (TextView) findViewById(R.id.tv_dispname);
		TextView tv_pn = (TextView) findViewById(R.id.tv_pn);
		
		tv_pn.setText(phoneNumber);
		if (name != null) {
			if(name.length()>6){
				tvName.setText(name.substring(0, 5)+"...");
			}else{
			tvName.setText(name);
			}
		}
		callLoglist = (ListView) findViewById(R.id.lv_calllog_detail_list);
		listItem = new ArrayList<HashMap<String, Object>>();
		// Row keys "ct", "dt" and DURATION map to the type icon, the date text and the duration
		// text.
		listItemAdapter = new SimpleAdapter(this, listItem,
				R.layout.calllogdetailitem,
				new String[] { "ct", "dt", DURATION }, new int[] {
						R.id.iv_calltype, R.id.tv_date, R.id.tv_duration }) {

			@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
				// Duration text is red when it holds the missed-call label set in onQueryComplete.
				// Both colours are set because recycled row views would otherwise keep the
				// previous row's colour.
				View myView = super.getView(position, convertView, parent);
                TextView tvd = (TextView) myView.findViewById(R.id.tv_duration);
				if("未接来电".equals(tvd.getText().toString())){
					tvd.setTextColor(getResources().getColor(R.color.red));
				}else{
					tvd.setTextColor(getResources().getColor(R.color.black));
				}
				return myView;
			}
		};
		callLoglist.setAdapter(listItemAdapter);
		btInvite =(Button)findViewById(R.id.bt_invite);
		btInvite.setOnClickListener(new View.OnClickListener(){


			@Override
			public void onClick(View v) {
				
				CallLogDetailActivity.this.inviteUser();
				
			}
			
		});
		// The invite button starts hidden.
		btInvite.setVisibility(View.GONE);

	}

	/**
	 * Reloads all rows for the number; the list is cleared first so stale rows vanish while the
	 * query runs.
	 */
	private void startQuery() {
		if(!Tools.isEmpty(phoneNumber)){
		if (query == null)
			query = new QueryAsyncTask(getContentResolver());
		if (listItem != null && listItem.size() > 0) {
			listItem.clear();
			listItemAdapter.notifyDataSetChanged();
		}

		// Column order matters: onQueryComplete reads these by index 0 to 5.
		String[] clo = new String[] { "type", "number" ,
				"date", "duration", "name","_id" };
		StringBuffer where = new StringBuffer();
		where.append("number");
		where.append("= ?");
		// The placeholder text for unknown numbers is replaced by "-1", the value onQueryComplete
		// maps back to that placeholder.
		query.startQuery(QueryAsyncTask.QUERY_TOTAN, null,
				CallLog.Calls.CONTENT_URI, clo, where.toString(),
				new String[] {phoneNumber.equals("未知")?"-1":phoneNumber},
				CallLog.Calls.DEFAULT_SORT_ORDER);
		}
	}
	 
	/**
	 * Finds the contact id for the number. Above Eclair it queries the contacts data phones URI
	 * (contact_id where data1 matches); otherwise the older Contacts.Phones table (person where
	 * number matches). In both cases the id comes back in the only column.
	 */
	private  void startQueryUserId(){
		
		 // Like startQuery, nothing is looked up without a number.
		 if(Tools.isEmpty(phoneNumber)){
			 return;
		 }
		 if(query == null){
			 
			 query = new QueryAsyncTask(this.getContentResolver());
		 }
		  		 
	     Uri  queryUri = null;
	     String[]  clo = new String[1];
	     StringBuffer  where =new StringBuffer();
		 if(SystemConfig.SDK_VERSION>Build.VERSION_CODES.ECLAIR){
			 
			 clo[0] = "contact_id";
			 where.append("data1");
			 queryUri = Uri.parse("content://com.android.contacts/data/phones");
			 
      }else{
    	  
    	  clo[0] = "person";
		   where.append("number"); 
		  queryUri = Contacts.Phones.CONTENT_URI;
      
      }
		 where.append("=?");
		 query.startQuery(QueryAsyncTask.QUERY_USERID_TOTAN, null,
			queryUri, clo, where.toString(),
			new String[]{phoneNumber.equals("未知")?"-1":phoneNumber},null);
	}	

	/**
	 * The token tells onQueryComplete which of the two queries finished.
	 */
	class QueryAsyncTask extends AsyncQueryHandler {

		public static final int QUERY_TOTAN = 1;
		public static final int QUERY_USERID_TOTAN = 3;

	

		public QueryAsyncTask(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

			switch (token) {
			case QUERY_USERID_TOTAN:
			{
	           // userId stays null when there is no cursor or no matching row, and
	           // displayInviteButton still runs with null.
	           String userId =null;
               if(cursor!=null){
		 
		       // Only the first matching contact is used.
		       if(cursor.moveToNext()){
			    userId = cursor.getString(0);
			   if(!Tools.isEmpty(userId)){
				   
				  displayImage(userId);
			   
			   }
		     }
		
	          }
				  displayInviteButton(userId);
				
				break;
			}
			case QUERY_TOTAN: {
				Log.d("CallLogDetail--------------------onQueryComplete");
				if (cursor != null) {
					int count = cursor.getCount();
					Log.d("CallLogDetail--------------------onQueryComplete.count/"
							+ count);
					// A count of zero invalidates the adapter.
					refreshTotalCalls(count);
					if (listItem != null && listItem.size() > 0) {
						listItem.clear();
					}
					while (cursor.moveToNext()) {
						int type = cursor.getInt(0);
						String pn = cursor.getString(1);
						// The date column is parsed as epoch milliseconds and kept raw under "cdl"
						// for later date resets.
						long cdl = Long.parseLong(cursor.getString(2));
						String callDate = Tools.getdays(cdl);
						long spendTime; 
						// A null duration counts as 0.
						if(cursor.getString(3)!=null){
						 spendTime =	Long.valueOf(cursor.getString(3));
						}else{
							   spendTime=0;
						}
						String  id =cursor.getString(5);
						
						HashMap<String, Object> map = new HashMap<String, Object>(
								7);
						
					map.put("ty", type);
					// The app-specific SystemConfig.CALL_TYPE is checked before the stock types
					// and also gets a cost entry. Durations arrive in seconds and are scaled to
					// ms, e.g. 75 s becomes 75000.
					if(type ==SystemConfig.CALL_TYPE){
						
						spendTime *=1000;
						map.put(SPEND_MONEY,Tools.becomeMoeny(spendTime, type)+"元");
						map.put("ct", R.drawable.outgoing_type);
						
					}else if(type == CallLog.Calls.OUTGOING_TYPE){
						
						spendTime *=1000;
						map.put("ct", R.drawable.outgoing_type);
					}else if(type ==CallLog.Calls.INCOMING_TYPE){
						
						spendTime *=1000;
						map.put("ct",R.drawable.incoming_type);

					}else if(type ==CallLog.Calls.MISSED_TYPE){
						// Missed calls keep an unscaled duration and get the missed label, so the
						// DURATION check below leaves it in place.
						map.put(DURATION,"未接来电");
						map.put("ct",R.drawable.missed_type);

					}else{
						
						spendTime *=1000;
						map.put("ct",R.drawable.incoming_type);
					}
					
					
						
							
					// Null or "-1" numbers are shown as the unknown placeholder.
					if(pn==null ||pn.equals("-1")) {
						pn = "未知";
					}
					
					map.put(CallLogAndKeyboardActivity.PHONE_NUMBER, pn);// 电话号码
					map.put("dt", callDate);
					Log.d("CL spendTime------------------->" + spendTime);
					if (map.get(DURATION) == null) {
						map.put(DURATION,"时长  "+ Tools.formatDuring(spendTime));
					}
					map.put("cdl", cdl);
					map.put("_id",id);// 保持当前数据id
					listItem.add(map);

					// The adapter is notified after each added row.
					listItemAdapter.notifyDataSetChanged();
				}
				setProgressBarType(View.GONE);
				// Resetting to true lets the next observer notification start a new query.
				isFirst = true;
				}

				break;
			}
			default:
				break;
			}
			// The cursor is closed for every token, including unknown ones.
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	private void requestForeground() {
		UiTools.forwardTargetActivity(this, CallLogDetailActivity.class,
				null, false);
	}

	/**
	 * Alternates on each change: when isFirst is true it queries and clears the flag; otherwise it
	 * only sets the flag back. A change arriving after a query has completed therefore always
	 * re-queries.
	 */
	class CallContentObserver extends ContentObserver {

		public CallContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.d("CallContentObserver--------------->onChange" + "+"
					+ isFirst);
			if (isFirst) {
				startQuery();
				isFirst = false;
			} else {
				isFirst = true;
			}

		}

	}
	/**
	 * An OFFHOOK state marks a call in progress; the following IDLE state clears the mark and
	 * brings this screen back to the front.
	 */
	class PhoneStateListenerImpl extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: {
				Log.d(" 手机空闲起来了  ");
				// 手机空闲了
				if (incoming) {
					incoming = false;
					// 自动回到前台
					requestForeground();
				}
				break;
			}
			case TelephonyManager.CALL_STATE_RINGING: {
				Log.d("  手机铃声响了，来电号码:" + incomingNumber);
				break;
			}
			case TelephonyManager.CALL_STATE_OFFHOOK: {
				// 电话被挂起
				Log.d(" 电话被挂起了 ");
				incoming = true;
				break;
			}
			default:
				break;
			}
		}
	}
	
	private   void  setProgressBarType(int type){

		if(progressBar!=null){
			
			progressBar.setVisibility(type);
		}
	}
	
	/**
	 * Acts only when the query returned no rows.
	 */
	private   void   refreshTotalCalls(int  totalCalls){
		
		if(totalCalls==0){
			if(listItemAdapter!=null){	
				listItemAdapter.notifyDataSetInvalidated();
			}
		}
		
	}
	private   void   inviteUser(){
		
		UiTools.forwardInviteActivity(this,phoneNumber,name, -1);
		
	}
	/**
	 * Numbers shorter than 11 characters return at once. With no contact id, a single placeholder
	 * item stands for the number. Otherwise the contact's numbers are loaded.
	 */
	private  void   displayInviteButton(String userId){
		if(!Tools.isEmpty(phoneNumber)){
			  if(phoneNumber.length()<11){
				  return ;
			  }else{
				  if(Tools.isEmpty(userId)){
					  members=new ArrayList<ContactItem>(0);
					  members .add( new ContactItem( phoneNumber,-1,-1)) ; 
				 }else{
			      members = LocalContactsTools.getPhoneNumberById(userId,this);
				 }
			      int  size = members.size();
			      if(members==null || size ==0){
			    	  return ;
			      }else{
				  // 去掉用户类型为 4 的号码
				  for(int i=0;i<members.size();){
					  
					  ContactItem temp = members.get(i);
					  if(temp.userType == ContactItem.TYPE_MEMBER){
						  members.remove(i);
					  }else{
						  i++;
					  }
				  }
				  // If any number is not of TYPE_MEMBER the button stays hidden; if all were
				  // members it gets the member icon and is disabled.
				  if(members.size()>0){
				  btInvite.setVisibility(View.GONE);
			     }else{
			    	 btInvite.setBackgroundResource(R.drawable.member_icon);
			    	 btInvite.setEnabled(false);
			     }
				
			      }
		}
	  }	
	}
	
	/**
	 * Decodes the stored photo, rounds its corners with radius 10, keeps the result in map and
	 * recycles the unrounded bitmap. It returns early if decoding fails.
	 */
	private void  displayImage(String userId){
		Bitmap  tmpMap;
		 byte[] images = LocalContactsTools.getPhotoById(userId, getContentResolver());
   	     if (images != null) {
                     tmpMap = BitmapFactory.decodeByteArray(images, 0, images.length);
                    if(tmpMap==null){
                    	return ;
                    }
                	map = Tools.getRoundedCornerBitmap(tmpMap, 10);
                	if(map!=null){
                		userImage.setImageBitmap(map);
            			
                	}
                	tmpMap.recycle();
                	}
    
	}
	

	/**
	 * The call button dials the number with the name; the two top-left ids close the screen.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_calllog_call:
			UiTools.makeCall(CallLogDetailActivity.this, phoneNumber, name);
			break;
			
		case R.id.rl_top_left:
		case R.id.btn_top_left:            //返回按钮
			finish();
			
			break;

		default:
			break;
		}

	}

}
