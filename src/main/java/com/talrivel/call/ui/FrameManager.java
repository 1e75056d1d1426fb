/*
 * Keeps one shared manager for the main screen that swaps four tab panels (call log and keypad,
 * contacts, prepaid, settings) in and out of a single LinearLayout container. Each panel is
 * inflated from its layout only when missing. It gets a one-time onCreate, guarded by its
 * isCallOnCreate flag, and an onShow on every switch. instance(MainActivity) must run first with a
 * non-null activity, because instance() only returns what that call stored. showDefaultPage
 * inflates all four panels before showing one, and onDestroy tears them down and clears the shared
 * instance so the next instance(MainActivity) builds a new manager.
 */
package com.talrivel.call.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talrivel.call.R;
import com.talrivel.call.ui.call.CallLogAndKeyboardActivity;
import com.talrivel.call.ui.contact.ContactsActivity;
import com.talrivel.call.ui.prepaid.PrepaidNavigationActivity;
import com.talrivel.call.ui.setting.SettingActivity;
import com.talrivel.call.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class FrameManager {
	/**
	 * Set only by instance(MainActivity) and reset to null by onDestroy.
	 */
	public static FrameManager manager;
	private LayoutInflater inflater;
	private MainActivity mainActivity;
	
	/**
	 * Index of the panel now in the container; -1 means none yet, so the first showFrame for any
	 * index, including 0, is never skipped.
	 */
	private int currentItem = -1;
	/**
	 * The frame constants double as positions in viewGroups and as the argument passed to
	 * MainActivity.selectBottomItem.
	 */
	public final static int FRAME_CALL = 0;
	public final static int FRAME_CONTACTS = 1;
	public final static int FRAME_RECHAREGE = 2;
	public final static int FRAME_SETING = 3;

	// 通话界面 选项卡
	private CallLogAndKeyboardActivity callLogActivity;
	// 联系人 选项卡
	private ContactsActivity contactsActivity;
	// 充值 选项卡
	private PrepaidNavigationActivity prepaidActivity;
	// 设置 选项卡
	private SettingActivity settingActivity;
	// 容器
	private LinearLayout ll_container;
	/**
	 * Panels held at their frame index; filled by initDefaultFrame, or by showFrame when it
	 * inflates a missing panel.
	 */
	private List<ViewGroup> viewGroups;
	
	/**
	 * Fallback sizes kept when the display reports a zero or negative dimension.
	 */
	private int heightPixels = 320;
	private int widthPixels  = 240;
	
	/**
	 * 是否在通话界面
	 */
	public boolean isCallPanel = true;
	
	
	public CallLogAndKeyboardActivity getCallLogActivity() {
		return callLogActivity;
	}
	
	public void setCurrentItem(int currentItem) {
		this.currentItem = currentItem;
	}
	public int getCurrentItem() {
		return currentItem;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}	
	
	public int getHeightPixels() {
		return heightPixels;
	}
	
	public int getWidthPixels() {
		return widthPixels;
	}

	/**
	 * Creates the manager only on the first call with a non-null activity; later calls ignore
	 * their argument and return the existing one, and a null argument before creation returns
	 * null.
	 */
	public static FrameManager instance(MainActivity mainActivity) {
		if (manager == null && mainActivity != null)
			manager = new FrameManager(mainActivity);
		return manager;
	}
	
	public static FrameManager instance() {
		return manager;
	}

	/**
	 * The activity's content view must already contain R.id.ll_container, since it is looked up
	 * once here and reused by every later showFrame.
	 */
	private FrameManager(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		inflater = (LayoutInflater) this.mainActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ll_container = (LinearLayout) this.mainActivity
				.findViewById(R.id.ll_container);
		
		viewGroups  = new ArrayList<ViewGroup>();
		
		//获得屏幕高度
        DisplayMetrics dm = new DisplayMetrics();
        this.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // Each dimension is replaced only by a positive reading, e.g. a reported height of 0
        // leaves heightPixels at 320.
        if(dm.heightPixels > 0){
        	heightPixels  =  dm.heightPixels;
        }
        if(dm.widthPixels > 0){
        	widthPixels = dm.widthPixels;
        }
        Log.d("FrameManager . widthPixels--->" + widthPixels);
        Log.d("FrameManager . heightPixels-->" + heightPixels);
        
	}

	/**
	 * Inflates any panel not yet created, with no parent, then inserts all four at indices 0 to 3;
	 * List.add(index, ...) needs every lower index filled first, which this fixed order ensures.
	 */
	private void initDefaultFrame() {
		Log.d("--FrameManager---initDefaultFrame....");
		if (callLogActivity == null) {
			callLogActivity = (CallLogAndKeyboardActivity) inflater.inflate(
					R.layout.calllogs, null);
		}
		if (contactsActivity == null) {
			contactsActivity = (ContactsActivity) inflater.inflate(
					R.layout.contacts, null);
		}
		if (prepaidActivity == null) {
			prepaidActivity = (PrepaidNavigationActivity) inflater.inflate(
					R.layout.prepaid_info, null);
		}
		if (settingActivity == null) {
			settingActivity = (SettingActivity) inflater.inflate(
					R.layout.setting, null);
		}
		viewGroups.add(FRAME_CALL, callLogActivity);
		viewGroups.add(FRAME_CONTACTS, contactsActivity);
		viewGroups.add(FRAME_RECHAREGE, prepaidActivity);
		viewGroups.add(FRAME_SETING, settingActivity);
	}

	/**
	 * Removing all children first keeps exactly one panel in the container.
	 */
	private void showCurrentItem(ViewGroup view) {
		ll_container.removeAllViews();
		ll_container.addView(view);
	}

	public void showFrame(int frameFlag, Integer flag) {
		Log.d("--FrameManager---showFrame....frameFlag:"+frameFlag+"-------currentItem:"+currentItem);
		// A tap on the tab that is already active does nothing; the flag argument is not read
		// anywhere in this method.
		if(frameFlag == currentItem) 
			return ;
		
		// Recorded before the switch, so an index outside 0..3 still becomes currentItem while the
		// default case shows nothing.
		setCurrentItem(frameFlag);
		
		// Every frame except the call tab turns the activity's call navigation off; the contacts
		// case makes the same call again later.
		if(mainActivity !=null && frameFlag!=FRAME_CALL)
			mainActivity.setNavigationCall(false);
		
		isCallPanel = false;
		// Highlights the matching bottom tab before the panel itself is swapped in.
		mainActivity.selectBottomItem(frameFlag);

		switch (frameFlag) {
		case FRAME_CALL:
			// Inflation here covers the case where initDefaultFrame has not run; the same pattern
			// repeats for each panel: show it, run onCreate once per instance, then onShow on
			// every switch.
			if (callLogActivity == null) {
				callLogActivity = (CallLogAndKeyboardActivity) inflater
						.inflate(R.layout.calllogs, null);
				viewGroups.add(FRAME_CALL, callLogActivity);
			}
			showCurrentItem(callLogActivity);
			if(!callLogActivity.isCallOnCreate){
				callLogActivity.onCreate(null);
				callLogActivity.isCallOnCreate = true;
			}
			callLogActivity.onShow(null);
			break;
		case FRAME_CONTACTS:
			if (contactsActivity == null) {
				contactsActivity = (ContactsActivity) inflater.inflate(
						R.layout.contacts, null);
				viewGroups.add(FRAME_CONTACTS, contactsActivity);
			}
			showCurrentItem(contactsActivity);
			if(!contactsActivity.isCallOnCreate){
				contactsActivity.onCreate(null);
				contactsActivity.isCallOnCreate = true;
			}
			contactsActivity.onShow(null);
			mainActivity.setNavigationCall(false);
			break;
		case FRAME_RECHAREGE:
			if (prepaidActivity == null) {
				prepaidActivity = (PrepaidNavigationActivity) inflater.inflate(
						R.layout.prepaid_info, null);
				viewGroups.add(FRAME_RECHAREGE, prepaidActivity);
			}
			showCurrentItem(prepaidActivity);
			
			if(!prepaidActivity.isCallOnCreate){
				prepaidActivity.onCreate(null);
				prepaidActivity.isCallOnCreate = true;
			}			
			prepaidActivity.onShow(null);
			
			break;
		case FRAME_SETING:
			if (settingActivity == null) {
				settingActivity = (SettingActivity) inflater.inflate(
						R.layout.setting, null);
				viewGroups.add(FRAME_SETING, settingActivity);
			}
			showCurrentItem(settingActivity);
			
			if(!settingActivity.isCallOnCreate){
				settingActivity.onCreate(null);
				settingActivity.isCallOnCreate = true;
			}						
			settingActivity.onShow(null);
			break;

		default:
			break;
		}

	}
	
	/**
	 * Builds all panels up front, then shows the requested one; because currentItem starts at -1,
	 * the first call always displays it.
	 */
	public void showDefaultPage(int page) {
		initDefaultFrame();
		showFrame(page,null);
	}

	/**
	 * Lets each existing panel release its resources, then drops the panels, the list and the
	 * shared instance. This object must not show panels afterwards, since viewGroups is now null;
	 * a new instance(MainActivity) is needed.
	 */
	public void onDestroy() {
		if (callLogActivity != null)
			callLogActivity.onDestroy();
		if (contactsActivity != null)
			contactsActivity.onDestroy();
		if (prepaidActivity != null)
			prepaidActivity.onDestroy();
		if (settingActivity != null)
			settingActivity.onDestroy();
		
		callLogActivity = null;		
		contactsActivity = null;
		prepaidActivity = null;
		settingActivity = null;
		if (viewGroups != null)
			viewGroups.clear();
		viewGroups = null;
		manager = null;		
	}

}
