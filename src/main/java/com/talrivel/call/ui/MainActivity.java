/*
 * Runs the main tabbed screen: it sends users without a stored phone number to the guide screen,
 * otherwise hands page switching to FrameManager and keeps the bottom bar in sync with it.
 * onCreate binds the buttons, shows the requested page and registers the update and advert
 * receivers, and onDestroy undoes each of these and stops the background service. The dial-pad
 * state lives in isShowKeyBoard, isShow and the call-log button background, which onClick,
 * setKeyBoardState and setNavigationCall change together. A stored "version" value drives the
 * new-version badge. Other screens reach the live instance through instance().
 */
package com.talrivel.call.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrivel.call.MyApplication;
import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.db.UserInfoBean;
import com.talrivel.call.net.background.PullAderReceiver;
import com.talrivel.call.net.background.talrivelService;
import com.talrivel.call.ui.setting.SetAnswerNumberActivity;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

/**
 * 主窗口---app主界面
 */
@SuppressWarnings("static-access")
public class MainActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Position in this array is the page index used by setSelectItem: call log 0, contacts 1,
	 * prepaid 2, settings 3.
	 */
	private int[] lls = { R.id.ll_main_calllog, R.id.ll_main_contacts, R.id.ll_main_prepaid, R.id.ll_main_setting};
	/**
	 * Every id here is routed to onClick by bindView, so adding a clickable bottom control means
	 * adding its id here and a case in onClick.
	 */
	private int[] btns = { R.id.btn_main_contacts, R.id.btn_main_prepaid, R.id.btn_main_setting, 
			R.id.btn_hide_keyboard, R.id.btn_recharger, R.id.ll_calllogs_call, R.id.btn_calllogs_call};
	private LinearLayout ll_tab_call, ll_tab_menu;
	/**
	 * Tracks which bottom bar is showing (true means the call bar, false the menu bar), so
	 * setNavigationCall can skip calls that would change nothing.
	 */
	private boolean isShow = false;
	/**
	 * Starts true to match the call-log button's keyboard-shown background; every path that shows
	 * or hides the keypad updates this flag and that background together.
	 */
	private boolean isShowKeyBoard = true;
	private Button btn_main_calllog;
	
    private FrameManager manager;
    private ImageView ivNewVersion;
    private static MainActivity self = null;
    private UpdateVersionReceiver updateReceiver;
    private PullAderReceiver adverReceiver;

    /**
     * Makes sure the alarm request is sent to the service only once per activity instance, on the
     * first time the window gains focus.
     */
    private boolean hasStarted;

    
	@Override
	public void onCreate(Bundle savedInstanceState){		
		super.onCreate(savedInstanceState);
		Log.d("MainActivity------->onCreate");
		UiTools.hideTitle(this);
		setContentView(R.layout.tab_mian);
		
		UserInfoBean userInfo = UserInfoTools.getUserInfo(this);
		// A missing user or empty phone number ends onCreate here, so manager, ivNewVersion and
		// both receivers stay null; onDestroy and showNewVersionFlag therefore null-check them.
		if(userInfo==null || Tools.isEmpty(userInfo.getPhoneNumber())){
			UiTools.forwardTargetActivity(this, GuideActivity.class, null, true);
			return;
		}
		ivNewVersion=(ImageView)findViewById(R.id.iv_newversion);//如果有新版本显示
		Log.d("MainActivity--------------->"+AccountInfo.MOBILE);
		hasStarted=false;
		bindView();
		MyApplication.removeGuideActivity();

		// instance() returns null until a launch gets past the user check above, and again once
		// that screen is destroyed.
		self = this;

		Intent intent = getIntent();
		// The "page" extra picks the first frame; a missing extra or a null intent leaves 0, the
		// call-log page.
		Integer page = 0;
		if(intent != null){
			page = intent.getIntExtra("page", 0);
		}
		
		manager = FrameManager.instance(this);
		manager.showDefaultPage(page);

		// Both receivers are shared singletons that are given this activity before registration;
		// onDestroy unregisters them and clears the references.
		updateReceiver = UpdateVersionReceiver.getInstance();
		updateReceiver.setActivity(this);
		IntentFilter updateFilter = new IntentFilter();
		updateFilter.addAction("android.intent.action.JX_APP_UPDATE"); // 响应的action
		registerReceiver(updateReceiver, updateFilter);

		adverReceiver = PullAderReceiver.getInstance();//收到广告信息
		adverReceiver.setActivity(this);
		IntentFilter adverFilter = new IntentFilter();
		adverFilter.addAction("android.intent.action.JX_PULL_ADVER"); // 响应的action
		registerReceiver(adverReceiver, adverFilter);
		
		//是否显示设置接听号码提醒对话框
		String isUpdateListen = new ConfigDAO(this).getValueByKey("is_update_listen");
		// Any non-empty stored value triggers the prompt, and every way of closing it deletes the
		// key, so it appears only once.
		if(!Tools.isEmpty(isUpdateListen)){
			showIsUpdateListen();
		}
	}
/*------------------------------------------------------------------------------*/
	private void showIsUpdateListen(){
		// The cancel button, the confirm button and a back-press cancel all delete
		// "is_update_listen"; only confirm also opens the answer-number settings screen.
		String currPhoneNum = UserInfoTools.getPhoneNumber(this);
		final MyDialog dialog = new MyDialog(this);
		dialog.setMessage("您已登录已有的"+ currPhoneNum +"账号，是否将此新手机号码设为“接听号码”以免漏接回拨的电话？");
		dialog.setCancelOnClickListener("取消", true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ConfigDAO dao = new ConfigDAO(MainActivity.this);
				dao.deleteValueByKey("is_update_listen");
			}
		});
		dialog.setConfirmOnClickListener("立即修改", true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ConfigDAO dao = new ConfigDAO(MainActivity.this);
				dao.deleteValueByKey("is_update_listen");
				UiTools.forwardTargetActivity(MainActivity.this, SetAnswerNumberActivity.class, null);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				di.dismiss();
				ConfigDAO dao = new ConfigDAO(MainActivity.this);
				dao.deleteValueByKey("is_update_listen");
			}
		});
		dialog.show();
	}

/*------------------------------------------------------------------------------*/
	/*绑定各个view*/
	private void bindView() {
		// Each id in btns and the call-log button must exist in tab_mian, because findViewById is
		// called on each result with no null check.
		for (int i = 0; i < btns.length; i++) {
			findViewById(btns[i]).setOnClickListener(this);
		}
		ll_tab_menu = (LinearLayout) findViewById(R.id.ll_tab_menu);
		ll_tab_call = (LinearLayout) findViewById(R.id.ll_tab_call);
		btn_main_calllog = (Button) findViewById(R.id.btn_main_calllog);
		btn_main_calllog.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("MainActivity------------->onKeyDown");
		boolean flag = false;
	    // Back sends a home intent instead of finishing, so the activity stays alive in the
	    // background; leaving for good goes through exitSystem.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onStart() {
		Log.d("MainActivity------->onStart");
		super.onStart();
		UiTools.showDialog(this, UiTools.firstLoginMsg);
	}

	@Override
	protected void onResume() {	
		Log.d("MainActivity------->onResume");
		super.onResume();
		showNewVersionFlag();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d("MainActivity-------onWindowFocusChanged>"+hasFocus);
		super.onWindowFocusChanged(hasFocus);
		// The service is started with the DO_ALERM key once the window is first focused, not in
		// onCreate.
		if (hasFocus && hasStarted==false) {
			Log.d("MainActivity--------------->DO_ALERM");
			Intent intentService = new Intent(talrivelService.SERVICE_NAME).setPackage(getPackageName());
			intentService.putExtra("key", talrivelService.DO_ALERM);
			startService(intentService);
			hasStarted = true;
		} 
	}

	public void showNewVersionFlag() {
		Log.d("MainActivity------->showNewVersionFlag");
		// Nothing to do if the badge was never bound (early exit in onCreate) or is already
		// showing.
		if(ivNewVersion==null || ivNewVersion.getVisibility()==View.VISIBLE){
			Log.d("MainActivity------->getVisibility");
			return;
		}
		String nowVersion=getNewVersion();
		Log.d("showNewVersionFlag------->"+nowVersion);
		// An empty stored version shows the badge; it stays until the settings tab is opened,
		// which stores the current version name and hides the badge.
		if(Tools.isEmpty(nowVersion)){//判断nowVersion是否为空字符("");
			ivNewVersion.setVisibility(View.VISIBLE);//为空时显示版本更新图标
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.d("MainActivity-------->onDestroy");
		// Each resource is released only if onCreate got far enough to create it.
		if(manager != null){
			manager.onDestroy();
		}
		
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
		
		if (adverReceiver != null) {
			unregisterReceiver(adverReceiver);
			adverReceiver = null;
		}
		
		if (self == this) {
			self = null;
		}

		// Stops the same service that onWindowFocusChanged started, so it does not outlive this
		// screen.
		Intent intentService = new Intent(talrivelService.SERVICE_NAME).setPackage(getPackageName());
		stopService(intentService);
	}

	public static MainActivity instance() {
		return self;
	}

	public void finishSelf(){
		finish();
	}
	
	/**
	 * 选择底部图标
	 * @param page
	 */
	public void selectBottomItem(int page){
		// Opening settings (page 3) hides the badge and saves the current version name, so
		// getNewVersion is non-empty afterwards and showNewVersionFlag no longer shows the badge.
		String nowVersion=String.valueOf(Tools.getVerName(this));	//获取软件版本号	
		if (page==FrameManager.FRAME_SETING){//page=3设置图标
			ivNewVersion.setVisibility(View.GONE);
			storeNewVersion(MainActivity.this, nowVersion);
		}
		setSelectItem(page);
	}
	
	/**
	 * 设置底部图标的选中状态
	 * @param index
	 */
	private void setSelectItem(int index) {
		// Exactly one tab is selected when index is 0–3; any other index leaves all four
		// unselected.
		for (int i = 0; i < lls.length; i++) {
			LinearLayout ll = (LinearLayout) findViewById(lls[i]);
			if (i == index) {
				ll.setSelected(true);
			} else {
				ll.setSelected(false);
			}
		}
	}
	
	/**
	 * 是否显示拨号按钮
	 * @param visable
	 */
	public void setNavigationCall(boolean visable){
		// Only a change of state touches the views: true shows the call bar and hides the menu
		// bar, false does the reverse.
		if(isShow!=visable){
			isShow = visable;
			if(isShow){
				ll_tab_call.setVisibility(View.VISIBLE);
				ll_tab_menu.setVisibility(View.GONE);
			}else{
				ll_tab_call.setVisibility(View.GONE);
				ll_tab_menu.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 存入软件版本号
	 * @param context
	 * @param str
	 */
	private void storeNewVersion(Context context, String str){
		ConfigDAO dao = null;
		try{
			dao = new ConfigDAO(context);
			// Deleting before inserting keeps one "version" row instead of adding a duplicate each
			// time settings opens.
			dao.deleteValueByKey("version");
			dao.insert("version", str);
		}catch(Exception e){
			Log.e(getClass(), e);
		}finally{
			if(dao != null){
				dao.close();
			}
		}

	}
	
	/**
	 * 获取存入的软件版本号
	 * @return
	 */
	private String getNewVersion(){
		// Returns null if ConfigDAO throws, which the empty-string check in showNewVersionFlag
		// also treats as no stored version.
		String nowVersion =null;
		ConfigDAO dao = null;
		try{
			dao = new ConfigDAO(this);
			nowVersion = dao.getValueByKey("version");
		}catch(Exception e){
			Log.e(getClass(), e);
		}finally{
			if(dao != null){
				dao.close();
			}
		}
		return nowVersion;
	}

	/**
	 * 设置键盘状态（隐藏、显示）
	 * @param visable
	 */
	public void setKeyBoardState(boolean visable) {
		// Hiding the keypad also switches back to the menu bar; showing it leaves the bars as they
		// are.
		if(visable){
			isShowKeyBoard = true;
			btn_main_calllog.setBackgroundResource(R.drawable.calllogs2_tab_selector);
		}else{
			setNavigationCall(false);
			isShowKeyBoard = false;
			btn_main_calllog.setBackgroundResource(R.drawable.calllogs_tab_selector);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_main_calllog:
			// On the call-log page this button toggles the keypad; on any other page it always
			// shows the keypad and switches to the call-log frame.
			if (manager.getCurrentItem() == FrameManager.FRAME_CALL) {
				if (isShowKeyBoard) {
					manager.getCallLogActivity().hideKeyboard();
					setNavigationCall(false);
					isShowKeyBoard = false;
					btn_main_calllog.setBackgroundResource(R.drawable.calllogs_tab_selector);
				}else{
					// The call bar comes back only if the call-log view reports isShow();
					// otherwise the keypad opens under the menu bar.
					if(manager.getCallLogActivity().isShow()){
						setNavigationCall(true);
					}
					manager.getCallLogActivity().showKeyboard();
					isShowKeyBoard = true;
					btn_main_calllog.setBackgroundResource(R.drawable.calllogs2_tab_selector);
				}
			} else {
				if (manager.getCallLogActivity().isShow()) {
					setNavigationCall(true);
				}
				manager.getCallLogActivity().showKeyboard();
				isShowKeyBoard = true;
				btn_main_calllog.setBackgroundResource(R.drawable.calllogs2_tab_selector);
				manager.showFrame(FrameManager.FRAME_CALL, null);
			}
			break;
		case R.id.btn_main_contacts: // 通讯录
			manager.showFrame(FrameManager.FRAME_CONTACTS, null);
			break;
		case R.id.btn_main_prepaid: // 交话费
			manager.showFrame(FrameManager.FRAME_RECHAREGE, null);
			break;
		case R.id.btn_main_setting: // 设置
			manager.showFrame(FrameManager.FRAME_SETING, null);
			break;
		// Does the same hide steps as setKeyBoardState(false), written out here.
		case R.id.btn_hide_keyboard: // 隐藏通话记录键盘
			manager.getCallLogActivity().hideKeyboard();
			btn_main_calllog.setBackgroundResource(R.drawable.calllogs_tab_selector);
			isShowKeyBoard = false;
			setNavigationCall(false);
			break;
		case R.id.ll_calllogs_call:
		case R.id.btn_calllogs_call: // 通话记录底部拨号键
			manager.getCallLogActivity().call();
			break;
		case R.id.btn_recharger: // 充值
			manager.showFrame(FrameManager.FRAME_RECHAREGE, null);
			setNavigationCall(false);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// Item id 200 is the only custom menu entry and is matched in onOptionsItemSelected to
		// open the exit dialog.
		menu.add(0, 200, 10, "退出").setIcon(android.R.drawable.ic_lock_power_off);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 200:
			exitAlertDialog();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 退出吉信
	 */
	protected void exitAlertDialog() {
		final MyDialog dialog = new MyDialog(this);
		dialog.setMessage("您确定退出吉信吗？");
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
				exitSystem();
			}
		});
		dialog.show();

	}

	protected void exitSystem() {
		// Finishes this activity unless it is already finishing, then walks up any parent
		// activities.
		if (!isFinishing()) {
			finish();
		}
		boolean flag = true;
		Activity ac = this.getParent();

		// With no parent, finishSelf is called on the stored instance, which is this activity
		// while it is live.
		if (ac == null) {
			Log.d("------It's doesn's has Parent: ");
			MainActivity.instance().finishSelf();
		} else {
			Log.d("Below Parent: " + ac.getClass());
			Activity mParentActivity;
			// Each pass finishes one ancestor after reading its parent; when the top is reached ac
			// is null, the next getParent() throws, and the catch ends the loop.
			while (flag) {
				try {
					mParentActivity = ac;
					ac = mParentActivity.getParent();
					Log.d("------------>Exit");
					mParentActivity.finish();
				} catch (Exception ex) {
					flag = false;
				}
			}
		}
	}
}
