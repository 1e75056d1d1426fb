/*
 * Lets the user pick up to MAX_INVITE phone contacts to invite. onCreate reads optional
 * preselected name and number lists from the intent extras. It starts an asynchronous contacts
 * query whose completion fills listItem: known member numbers are dropped, numbers are normalized,
 * matching presets are pre-checked, and rows are sorted by initial. In parallel, a plain thread
 * fetches the invite text and posts it to the handler, which caches it in a file. The Boolean
 * under the checkbox key in each row map drives the selected count, the title and the done button,
 * and tapping done hands the checked numbers and text to InviteService.
 */
package com.talrivel.call.ui.contact;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.db.MembersDAO;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.net.background.InviteService;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ChoiceInviteUserAcitvity extends BaseActivity implements View.OnClickListener {
	private static final String MSG_FILE_NAME = "/invite_msg_content.lh";
	private ListView contactsLv;
	private ArrayList<HashMap<String, Object>> listItem;
	/**
	 * Keys for each row map; the adapter binds name, number and checkbox from these, while the
	 * letters key is read only by ZmComparator for sorting.
	 */
	private String phoneNumber = "pn";
	private String userName = "nn";
	private String checkbox = "cb";
	private String letters = "le";
	private MyselfSimpleAdapter listItemAdapter;
	private ArrayList<String> preNameList;
	private ArrayList<String> prePnList;
	private QueryAsyncTask query = null;
	private Button btDone;
	private ProgressBar progressBar;
	/**
	 * Cap on checked rows, enforced separately by the row click listener and by the checkbox click
	 * listener.
	 */
	private int MAX_INVITE = 5;//最大邀请数
	private String msgContent;//邀请内容
	private String currPhoneNumber;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_chioce, 1);
		setContentView(R.layout.choice_users);
		setupViews();
		
		Bundle myBundle = getIntent().getExtras();
		if (myBundle != null) {
			preNameList = myBundle.getStringArrayList("n");
			prePnList = myBundle.getStringArrayList("p");
			Log.d("size:"+preNameList.size());
		}
		// The preset lists are read first: displayListData may run before onCreate returns.
		queryData();
		
		// An empty account number falls back to the number read from the device, which is then
		// sent with the invite-text request.
		currPhoneNumber = AccountInfo.MOBILE;
		if("".equals(currPhoneNumber)) {
			currPhoneNumber = UserInfoTools.getPhoneNumber(this);
		}
		
		// Text cached by the handler after an earlier successful fetch; the built-in default is
		// used only when nothing is cached.
		msgContent = (String)Tools.readAiFromFile(getApplicationContext().getFilesDir().getAbsolutePath()+MSG_FILE_NAME);
		if(Tools.isEmpty(msgContent)) {
			msgContent = "我正在使用畅聊网络电话，话质清晰又省钱，登录 http://wap.invite.example 开通就送1元免费电话轻松打";//默认值
		}
		getMsgContent();
		
	}

	/**
	 * Runs the request on a new thread so the network call stays off the UI thread; the result
	 * comes back only through the handler field.
	 */
	private void getMsgContent() {
		NetPacket getResquest = new NetPacket();
		ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("Phone", currPhoneNumber));
		nameValuePairs.add(new BasicNameValuePair("T", "INVITE"));
		getResquest.setParams(nameValuePairs);
		GetInviteMsgContentTask task = new GetInviteMsgContentTask(
				getResquest, this);
		Thread thread = new Thread(task);
		thread.start();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ChoiceInviteUserAcitvity------->onResume ");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public void onClick(View v) {
		// showSelectedItems also refreshes the title and button while returning the checked
		// numbers in list order.
		if (v.getId() == R.id.bt_done) {
			InviteService ie = new InviteService(this);
			ie.inviting(showSelectedItems(),msgContent);
		}

	}

	private void setupViews() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		
		contactsLv = (ListView) findViewById(R.id.contacts_lv);
		contactsLv.setLongClickable(true);
		
		
		contactsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				CheckBox cb = (CheckBox) view.findViewById(R.id.cb_check);
				Log.d("onItemClick----------------->"+cb.isChecked());
				// Only a tap that would check the box is limited: with 5 rows checked, count
				// becomes 6 > 5, the message shows and the box is left unchanged.
				boolean nextState = !cb.isChecked();
				if(nextState) {
					int count = getSelectedCount() + 1;
					if(count > MAX_INVITE) {
						UiTools.showMessage(ChoiceInviteUserAcitvity.this, "一次最多邀请" + MAX_INVITE + "位！");
						return;
					}
				}
				nextState = !cb.isChecked();
				cb.setChecked(nextState);
				// The tag holds the row's number, which is how the click finds its map entries in
				// listItem.
				setSelectState(cb.getTag(),cb.isChecked());
				showSelectedItems();
			}
			
		});
		
		TextView empty = (TextView) findViewById(R.id.tv_empty);
		contactsLv.setEmptyView(empty);
		
		listItem = new ArrayList<HashMap<String, Object>>();
		// SimpleAdapter binds the Boolean under the checkbox key to the CheckBox's checked state,
		// so notifyDataSetChanged redraws boxes from the maps.
		listItemAdapter = new MyselfSimpleAdapter(this, listItem,R.layout.choice_users_item, new String[] { userName,phoneNumber, checkbox }, new int[] { R.id.tv_name, R.id.tv_pn,R.id.cb_check });
		contactsLv.setAdapter(listItemAdapter);
		
		btDone = (Button)findViewById(R.id.bt_done);
		btDone.setOnClickListener(this);
	}

	class MyselfSimpleAdapter extends SimpleAdapter {
		
        public MyselfSimpleAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View myView = super.getView(position, convertView, parent);
            final CheckBox cbCheck = (CheckBox) myView.findViewById(R.id.cb_check);
            final TextView tvpn = (TextView) myView.findViewById(R.id.tv_pn);
            // Tagging the box with the displayed number lets setSelectState locate the matching
            // maps, since a recycled view can belong to any position.
            cbCheck.setTag(tvpn.getText());
            
            cbCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Log.d("onClick----------------->"+cbCheck.getTag());
                	// When this runs the box has already toggled, so isChecked is the new state
                	// while the maps still exclude this row, hence the +1; over the limit the box
                	// is reverted before any map changes.
                	if(cbCheck.isChecked()) {
                		int count = getSelectedCount();
        				count++;
        				if(count > MAX_INVITE) {
        					UiTools.showMessage(ChoiceInviteUserAcitvity.this, "一次最多邀请" + MAX_INVITE + "位！");
        					cbCheck.setChecked(false);
        					return;
        				}
                	}
                	
                	setSelectState(cbCheck.getTag(),cbCheck.isChecked());
    				showSelectedItems();
                }
            });
            cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				}
			});
            return myView;
        }
	}

	/**
	 * Counts maps whose checkbox value is true; every map built in displayListData stores a
	 * Boolean there, so unboxing finds a value.
	 */
	private int getSelectedCount() {
		int count = 0;
		int lc = listItem.size();
		for(int i =0;i<lc;i++) {
			HashMap<String, Object> map = listItem.get(i);
			if(map != null) {
				Boolean isCheck = (Boolean) map.get(checkbox);
				if(isCheck) {
					count++;
				}
			}
		}
		Log.d("getSelectedCount--------------" + count);
		return count;
	}
	
	/**
	 * Matches by exact string equality on the number, so every row sharing that number changes
	 * together; a null tag leaves everything untouched.
	 */
	private void setSelectState(Object tagpn ,boolean check) {
		if(tagpn != null) {
			Log.d("setSelectState \t" + tagpn + "\tChecked:"+check);
			String spn = tagpn.toString();
			int count = listItem.size();
			for (int i = 0; i < count; i++) {
				HashMap<String, Object> item = listItem.get(i);
				if(item != null) {
					String tpn=(String)item.get(phoneNumber);
					if(tpn.equals(spn)) {
						item.remove(checkbox);//先删除原先的选中状态
						item.put(checkbox, check);
					}
				}
			}
			listItemAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Besides returning the checked numbers in list order, it sets the title to the selected count
	 * and shows the done button only when at least one row is checked.
	 */
	private List<String> showSelectedItems() {
		int count = listItem.size();
		Log.d("List Item------------->"+count);
		List<String> ps = new ArrayList<String>();
		List<String> ns = new ArrayList<String>();
		String pn = null;
		String name = null;
		for (int i = 0; i < count; i++) {
			HashMap<String, Object> item = listItem.get(i);
			if(item != null) {
				Boolean b=(Boolean)item.get(checkbox);
				if(b) {
					name = (String)item.get(userName);
					pn = (String)item.get(phoneNumber);
					ps.add(pn);
					ns.add(name);
				}
			}
		}
		int size = ps.size();
		this.setTitleMsg("已选择" + size + "位");
		if (size >= 1) {
			btDone.setVisibility(View.VISIBLE);
		} else {
			btDone.setVisibility(View.GONE);
		}
		return ps;
	}

	/**
	 * Compares numbers after Tools.filterNumber on both sides, and on a match removes that entry
	 * from both preset lists. Each preset therefore pre-checks only the first contact carrying its
	 * number. The lists are indexed in parallel, so they must be the same length.
	 */
	private boolean isSelectedItems(String pn) {
		Log.d("isSelectedItems------------" + pn);
		if (!Tools.isEmpty(pn) && prePnList != null) {
			int prCount = prePnList.size();
			if(prCount == 0) {
				return false;
			}
			for (int i = 0; i < preNameList.size(); i++) {
				String tmp = prePnList.get(i);
				if (!Tools.isEmpty(tmp)) {
					Log.d("------------" + tmp);
					if (Tools.filterNumber(tmp).equals(Tools.filterNumber(pn))) {
						prePnList.remove(i);
						preNameList.remove(i);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reuses one query handler, clears rows from any earlier load, and requests name then number,
	 * the column order displayListData reads by index 0 and 1.
	 */
	private void queryData() {
		if(query == null) {
			query = new QueryAsyncTask(this.getContentResolver());
		}
		if(listItem != null) {
			listItem.clear();
		}
		String[] columns = new String[2];
		Uri contacts;
		// Above ECLAIR the ContactsContract columns and SystemConfig's URI are used; otherwise the
		// legacy Contacts.Phones provider.
		if (SystemConfig.SDK_VERSION > Build.VERSION_CODES.ECLAIR) {
			columns[0] = PhoneLookup.DISPLAY_NAME;
			columns[1] = Phone.NUMBER;
			contacts = SystemConfig.URI_PHONE_SDK5;
		} else {
			columns[0] = Contacts.Phones.DISPLAY_NAME;
			columns[1] = Contacts.Phones.NUMBER;
			contacts = Contacts.Phones.CONTENT_URI;
		}
		query.startQuery(1, null, contacts, columns, null, null, null);
	}
	private void displayListData(Cursor cur) {
		Log.d("--------------displayListData");
		// A null cursor only invalidates the adapter, leaving the list empty.
		if(cur == null) {
			listItemAdapter.notifyDataSetInvalidated();
			return;
		}
		MembersDAO mdao = null;
		try {
			mdao=new MembersDAO(this);
			ArrayList<String> membes = mdao.getMemberPhoneNumber();
			if(membes == null) {
				membes=new ArrayList<String>(1);
			}
			HashMap<String, Object> map;
			int selectedNum =0;
			int cc = cur.getCount();
			Log.d(cc+"--------------displayListData");
			String pn86 = "861";
			String pn862 = "+861";
			for (int i = 0; i < cc; i++) {
				cur.moveToPosition(i);
				String name = cur.getString(0);
				String pn = cur.getString(1);
				int len = 0;
				if (pn != null) {
					// Dashes are stripped before the length check, so only 11 to 14 characters
					// remain eligible.
					pn = pn.replaceAll("\\-", "");
					len = pn.length();
				}
				if (!Tools.isEmpty(name) && !Tools.isEmpty(pn) && (len >= 11 && len <= 14)) {
					// strip the 86 country prefix from long numbers
					if (len >= 13) {
						if (pn.startsWith(pn86)) {
							pn = pn.substring(2);
						} else if (pn.startsWith(pn862)) {
							pn = pn.substring(3);
						}
					}
					// Member check uses the stripped number, so a prefixed contact is still
					// skipped when its short form is a member.
					if(membes.contains(pn)) {
						continue;
					}
					map = new HashMap<String, Object>(2);
					map.put(phoneNumber, pn);
					map.put(userName, name);
					//判断预选项
					boolean bOk = isSelectedItems(pn);
					if(bOk) {
						selectedNum++;
					}
					map.put(checkbox, bOk);
					// Initial used only as the sort key for ZmComparator.
					map.put(letters, Tools.getPinyinFirstChar(name, this));
					listItem.add(map);
				}
			}

			Collections.sort(listItem, new ZmComparator());
			int len = listItem.size();
			if(len == 0){
				listItemAdapter.notifyDataSetInvalidated();
			} else {
				listItemAdapter.notifyDataSetChanged();
			}
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			// List height leaves room for the other views: 854 px tall gives 654, 480 gives 380.
			if (metric.heightPixels >= 800) {
				contactsLv.getLayoutParams().height = metric.heightPixels - 200;
			} else {
				contactsLv.getLayoutParams().height = metric.heightPixels - 100;
			}

			// Title and button are set here only when presets matched; otherwise they change on
			// the first selection.
			if(selectedNum > 0) {
				this.setTitleMsg("已选择" + selectedNum + "位");
				btDone.setVisibility(View.VISIBLE);
			}
		} catch(Exception e) {
			Log.e(getClass(), e);
		} finally {
			if(mdao != null) {
				mdao.close();
			}
		}
	}
	
	/**
	 * onQueryComplete runs on the thread that created this handler, here the UI thread, and the
	 * cursor is closed right after display, so displayListData must not keep it.
	 */
	final class QueryAsyncTask extends AsyncQueryHandler {
		public QueryAsyncTask(ContentResolver cr) {
			super(cr);
		}
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			try {
				long st = System.currentTimeMillis();
				displayListData(cursor);
				long et = System.currentTimeMillis();
				Log.d("onQueryComplete------------->"+(et-st));
			} catch(Exception e) {
				Log.e(this.getClass(), e);
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Orders rows by the string form of their stored initial, lexicographically.
	 */
	final class ZmComparator implements Comparator<HashMap<String, Object>> {
		@Override
		public int compare(HashMap<String, Object> object, HashMap<String, Object> another) {
			if (object == null || another == null)
				return 0;
			Object o1 = object.get(letters);
			Object o2 = another.get(letters);
			if (o1 == null && o2 == null) {
				return 0;
			}
			String s1 = o1.toString();
			String s2 = o2.toString();
			return s1.compareTo(s2);
		}
	}
	/**
	 * Fetches invite text with 15-second timeouts; what is 0 only when the server returns ret 0,
	 * and -1 or the server code otherwise.
	 */
	class GetInviteMsgContentTask implements Runnable {
		
		private NetPacket packet;

		public GetInviteMsgContentTask(NetPacket packet,Context context) {
			this.packet = packet;
		}

		@Override
		public void run() {
			String msg = "";
			int ret = -1;
			try {
				INetHandler handler = NetHandlerFactory.createGetToJson(ChoiceInviteUserAcitvity.this,15000, 15000);
				NetPacket responsePacket = handler.doPost(packet,NetConstant.URL_GET_INVITEMSG);
				if (responsePacket == null) {
					msg = "网络无响应，请求失败，请稍候重试";
				} else {
					int httpResult = responsePacket.getResponseCode();
					if (httpResult == NetConstant.HTTP_OK) {// 成功
						JSONObject jsonObject = responsePacket.getResponseData();
						// A response without "ret" counts as -1, a failure.
						ret = jsonObject.has("ret")?jsonObject.getInt("ret"):-1;
						if (ret == 0) {
							ret = 0;
						    // On success the text comes from field "c", or empty, which the
						    // handler then ignores.
						    msg = jsonObject.has("c")?jsonObject.getString("c"):"";
						} else {
							msg = Tools.getResponseMessage(jsonObject,ret);
						}

					} else {
						msg = handler.getCause(httpResult);
					}
				}

			} catch (IOException e) {
				Log.e(this.getClass(), e);
				if ((e instanceof SocketTimeoutException) || (e instanceof ConnectTimeoutException)) {
					msg = "连接超时，请确认网络正常（错误代码：0005）";
				} else {
					msg = "无法连接，请确认网络正常（错误代码：0004）";
				}
			} catch (Exception e) {
				msg = "请求失败，请稍候重试";
				Log.e(this.getClass(), e);
			} finally {
				// The finally block always posts a result; the handler here is the activity's
				// Handler field, because the INetHandler local is scoped to the try block.
				Message handlerMsg = new Message();
				handlerMsg.what = ret;
				handlerMsg.obj = msg;
				handler.sendMessage(handlerMsg);
			}
		}
	}
	
	/**
	 * Created in a field initializer, so it is bound to the UI thread's looper and may touch
	 * msgContent and files safely from there.
	 */
	private Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			// Only a success with non-empty text replaces msgContent and rewrites the cache file
			// read by the next onCreate; failures are just logged.
			if(msg.what ==0) {
				if(!Tools.isEmpty(msg.obj.toString())) {
					msgContent = msg.obj.toString();
					Tools.writeAiToFile(getApplicationContext().getFilesDir().getAbsolutePath()+MSG_FILE_NAME, msgContent);
				}
			} else {
				Log.d("getInviteMsgContent--->" + msg.obj.toString());
			}
            super.handleMessage(msg);
        }
        
	};
}
