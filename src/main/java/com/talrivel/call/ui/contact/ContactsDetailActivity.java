/*
 * Shows one local contact's name, a rounded photo and one tappable row per phone number. onCreate
 * reads the intent, sizes the name view and decodes the photo on the main thread. It then starts
 * ContactQueryTask, which loads the numbers in the background and hands them to showPhoneNumber.
 * Tapping a row or its call button dials through UiTools.makeCall, and onDestroy recycles the
 * photo bitmap.
 */
package com.talrivel.call.ui.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.utils.LocalContactsTools;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;

import java.util.ArrayList;
import java.util.List;

public class ContactsDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView userImage;
	private TextView tvName;
	/**
	 * cId ("key") is the contact id used for both the photo and the number lookups, and cName
	 * ("message") is the display name. If either is empty, the activity closes at once.
	 */
	private String cName, cId, pn, raw_contact_id;
	private int userType;
	private RelativeLayout ll_invite;
	private LinearLayout ll_call_list;
	private EditText et_pn;
	private ContactQueryTask task;
	/**
	 * Written by ContactQueryTask on its background thread and later read by filterMember on the
	 * main thread.
	 */
	private List<ContactItem> phoneList;
	private Bitmap map;
	private String editPn;
	private LayoutInflater inflater;
	private int widthPixels;
	private int memberColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_contact,
				R.drawable.darkgray);
		setContentView(R.layout.contactdetail);
		memberColor = getResources().getColor(R.color.blue_1);
		cId = getIntent().getStringExtra("key");
		cName = getIntent().getStringExtra("message");
		pn = getIntent().getStringExtra("pn");
		userType = getIntent().getIntExtra("userType", -1);
		editPn = getIntent().getStringExtra("edit_pn");
		raw_contact_id = getIntent().getStringExtra("raw_contact_id");
		// With no id or name there is nothing to look up, so the activity closes without binding
		// views or starting the task.
		if (Tools.isEmpty(cId) || Tools.isEmpty(cName)) {
			finish();
		} else {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			widthPixels = dm.widthPixels;
			Log.d("cName---------------->" + cName);
			findViews();
			displayImage(cId);
			if (task == null) {
				task = new ContactQueryTask(this);
			}
			// An AsyncTask instance can execute only once. onPostExecute runs on the main thread
			// after onCreate returns, so inflater, which is assigned below, is already set when
			// the rows are inflated.
			task.execute(new String[] { cId });
		}
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("ContactsDetailActivity-------->onDestroy");
		if (map != null) {
			map.recycle();
			map = null;
		}
	}

	private void findViews() {
		userImage = (ImageView) findViewById(R.id.iv_userimage);
		tvName = (TextView) findViewById(R.id.tv_dispname);
		tvName.setText(cName);
		// Narrow screens get a fixed name width: 240 px or less gives 100, and exactly 320 gives
		// 140. Any other width keeps the layout's own width.
		if (widthPixels <= 240) {
			tvName.getLayoutParams().width = 100;
		} else if (widthPixels == 320) {
			tvName.getLayoutParams().width = 140;
		}
		ll_call_list = (LinearLayout) findViewById(R.id.ll_call_list);
		ll_call_list.setVisibility(View.VISIBLE);
	}

	/**
	 * Gathers the phoneList entries that pass the userType test and, if any do, passes them with
	 * the contact name to UiTools.inviteUser. It does nothing before the query has filled
	 * phoneList.
	 */
	private void filterMember() {
		if (phoneList != null) {
			int size = phoneList.size();
			ArrayList<ContactItem> list = new ArrayList<ContactItem>(size);
			for (int i = 0; i < size; i++) {
				ContactItem item = phoneList.get(i);
				if (item.userType != ContactItem.TYPE_MEMBER || item.userType != 8) {
					list.add(item);
				}
			}
			if (list.size() > 0) {
				UiTools.inviteUser(this, list, cName);
			}
		}
	}

	private class ContactQueryTask extends
			AsyncTask<String, Integer, List<ContactItem>> {
		private Context context;

		public ContactQueryTask(Context context) {
			this.context = context;
		}

		@Override
		protected List<ContactItem> doInBackground(String... params) {
			phoneList = LocalContactsTools.getPhoneNumberById(params[0],
					context);
			return phoneList;
		}

		@Override
		protected void onPostExecute(List<ContactItem> result) {
			// If the lookup finds no numbers for this fixed id, a one-entry member list holding
			// that number is built so a callable row still appears.
			if ((result == null || result.size() == 0) && cId != null
					&& cId.equals("13800000000")) {
				// 构建客服号码
				result = new ArrayList<ContactItem>(1);
				result.add(new ContactItem("13800000000", ContactItem.TYPE_MEMBER, 3));
			}
			showPhoneNumber(result);
		}
	}

	private void showPhoneNumber(List<ContactItem> result) {
		if (result != null) {
			// Clearing first keeps rows from doubling when updatePhoneInfo runs the query again.
			ll_call_list.removeAllViews();
			for (int i = 0; i < result.size(); i++) {
				ContactItem item = result.get(i);
				String phoneTypeName = UiTools.getPhoneTypeName(item.numberType);
				String phoneNum = item.phoneNumber;
				RelativeLayout view = (RelativeLayout) inflater.inflate(
						R.layout.contactsdetail_call_info_item,
						null);
				// The row and its call button carry the same ContactItem, so onClick reads the
				// number from whichever one was tapped.
				view.setTag(item);
				// id 2 marks a row tap in onClick
				view.setId(2);
				view.setOnClickListener(this);
				Button btn_contacts_call = (Button) view
						.findViewById(R.id.btn_contacts_call);
				btn_contacts_call.setTag(item);
				btn_contacts_call.setOnClickListener(this);
				TextView tvType = (TextView) view
						.findViewById(R.id.tv_phone_type_name);
				TextView tv_moble = (TextView) view.findViewById(R.id.tv_moble);
				tvType.setText(phoneTypeName);
				tv_moble.setText(phoneNum);
				ll_call_list.addView(view);
			}
		}
	}

	private void displayImage(String id) {
		Bitmap tmpMap = null;
		// The fixed id uses the bundled service_icon. Any other id is looked up as contact photo
		// bytes, and when no bytes come back the default image stays.
		if (id.equals("13800000000")) {
			tmpMap = BitmapFactory.decodeResource(getResources(),
					R.drawable.service_icon);
		} else {
			byte[] images = LocalContactsTools.getPhotoById(id,
					getContentResolver());
			if (images != null) {
				tmpMap = BitmapFactory.decodeByteArray(images, 0, images.length);
			}
		}
		if (tmpMap != null) {
			// The corners are rounded with radius 10 and the result is kept in map. The decoded
			// source is then recycled.
			map = Tools.getRoundedCornerBitmap(tmpMap, 10.0F);
			if (map != null) {
				userImage.setImageBitmap(map);
			}
			tmpMap.recycle();
		}
	}

	/**
	 * Saves phoneNumber to the raw contact through UiTools.updateContact. On success it clears the
	 * input, shows the list areas and runs a new ContactQueryTask. On failure it shows a message
	 * and closes.
	 */
	private void updatePhoneInfo(String raw_contact_id, String phoneNumber) {
		boolean result = UiTools.updateContact(this, phoneNumber,
				raw_contact_id);
		if (result) {
			et_pn.setText("");
			ll_invite.setVisibility(View.VISIBLE);
			ll_call_list.setVisibility(View.VISIBLE);

			task = new ContactQueryTask(this);
			task.execute(new String[] { cId });
			UiTools.showMessage(this, "添加成功，正在查询...");
		} else {
			UiTools.showMessage(this, "添加失败");
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 2:
		case R.id.btn_contacts_call:
			if (v.getTag() != null && v.getTag() instanceof ContactItem) {
				ContactItem item = (ContactItem) v.getTag();
				UiTools.makeCall(this, item.phoneNumber, cName);
			}
			break;
		case R.id.rl_top_left:
		case R.id.btn_top_left:
			finish();
			break;
		}
	}
}
