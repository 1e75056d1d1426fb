/*
 * Shows the "More" settings page as an embedded layout rather than a standalone Activity. Once the
 * XML is inflated it sets the title and wires four rows to open other setting screens. It also
 * wires a logout button that asks for confirmation, wipes the stored account and local tables, and
 * then opens the login screen. onCreate must run before a logout is confirmed, because it supplies
 * the FrameManager that the final navigation uses, and it also publishes the instance returned by
 * instance().
 */
package com.talrivel.call.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.db.AdvertiseDAO;
import com.talrivel.call.db.CallLogDAO;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.db.InviteUserDAO;
import com.talrivel.call.db.MembersDAO;
import com.talrivel.call.db.UserInfoDAO;
import com.talrivel.call.ui.BaseLinearLayout;
import com.talrivel.call.ui.FrameManager;
import com.talrivel.call.ui.LoginActivity;
import com.talrivel.call.ui.MyDialog;
import com.talrivel.call.ui.TopActivity;
import com.talrivel.call.utils.UiTools;

/**
 * 更多设置主页面
 */
public class SettingActivity extends BaseLinearLayout {
	private Context context;
	private boolean isBindViews = false;
	private FrameManager manager;
	/**
	 * Holds the last view whose onCreate ran; instance() returns null until then.
	 */
	private static SettingActivity self;
	/**
	 * Looked up in bindViews but not read anywhere else in this class.
	 */
	private ImageView ivNewVersion;

	public SettingActivity(Context context) {
		super(context);
		this.context = context;
	}

	public SettingActivity(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public static SettingActivity instance() {
		return self;
	}

	@Override
	protected void onFinishInflate() {
		// Binding happens here because findViewById can only find the child views after the layout
		// has been inflated.
		super.onFinishInflate();
		if (!isBindViews) {
			bindViews();
		}
	}

	private void bindViews() {
		TopActivity top = (TopActivity) findViewById(R.id.top_contain);
		top.setTopTitle("更多");

		ivNewVersion = (ImageView) findViewById(R.id.iv_newversion);

		setListener();
	}

	private void setListener() {
		RelativeLayout llSet = (RelativeLayout) findViewById(R.id.ll_setting_zhset);
		llSet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				UiTools.forwardTargetActivity(context, AccountSetActivity.class, null);
			}
		});

		RelativeLayout llWdzh = (RelativeLayout) findViewById(R.id.ll_setting_wdzh);
		llWdzh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				UiTools.forwardTargetActivity(context, StatisticsActivity.class, null);
			}
		});

		RelativeLayout llGybz = (RelativeLayout) findViewById(R.id.ll_setting_help);
		llGybz.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				UiTools.forwardTargetActivity(context, HelpNewActivity.class, null);
			}
		});

		/* 关于我们 */
		RelativeLayout llAbout = (RelativeLayout) findViewById(R.id.ll_setting_about);
		llAbout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				UiTools.forwardTargetActivity(context, AboutUsActivity.class, null);
			}
		});

		/* 注销登录 */
		Button btnJieshu = (Button) findViewById(R.id.btn_logout);
		btnJieshu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Uses the stored context rather than a view context, so the dialog is tied to
				// whatever context built this view.
				final MyDialog dialog = new MyDialog(SettingActivity.this.context);
				dialog.setMessage("确定注销登录？");
				dialog.setCancelOnClickListener("取消", true, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				dialog.setConfirmOnClickListener("确定", true, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The dialog is dismissed first, and the data is cleared afterwards, on
						// the UI thread.
						dialog.dismiss();
						// 清除数据库
						exitClearData();
					}
				});
				dialog.show();
			}

		});

	}

	/**
	 * Logs out by clearing AccountInfo's static phone and key fields, deleting rows through six
	 * DAOs, and then opening LoginActivity. Each DAO has its own try/finally, so a failure in one
	 * does not skip the remaining deletions, and every DAO that was opened is closed.
	 */
	private void exitClearData() {
		// 清除登录信息
		AccountInfo.MOBILE = null;
		AccountInfo.HAMC = null;
		// 清除用户数据
		UserInfoDAO userDao = null;
		try {
			userDao = new UserInfoDAO(context);
			userDao.deleteAll();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (userDao != null) {
				userDao.close();
			}
		}

		ConfigDAO configDao = null;
		try {
			configDao = new ConfigDAO(context);
			// Only these two config keys are removed; every other config entry survives logout.
			configDao.deleteValueByKey("addrbookinitstate");
			configDao.deleteValueByKey("showtime");
		} catch (Exception e) {
		} finally {
			if (configDao != null) {
				configDao.close();
			}
		}

		MembersDAO membersDao = null;
		try {
			membersDao = new MembersDAO(context);
			membersDao.deleteAll();
		} catch (Exception e) {
		} finally {
			if (membersDao != null) {
				membersDao.close();
			}
		}

		CallLogDAO callLogDao = null;
		try {
			callLogDao = new CallLogDAO(context);
			callLogDao.deleteAll();
		} catch (Exception e) {
		} finally {
			if (callLogDao != null) {
				callLogDao.close();
			}
		}

		AdvertiseDAO advertiseDao = null;
		try{
			advertiseDao = new AdvertiseDAO(context);
			advertiseDao.deleteAll();
		} catch (Exception e) {
		} finally {
			if (advertiseDao != null) {
				advertiseDao.close();
			}
		}
		
		InviteUserDAO inviteUserDao = null;
		try{
			inviteUserDao = new InviteUserDAO(context);
			inviteUserDao.deleteAll();
		} catch (Exception e) {
		} finally {
			if (inviteUserDao != null) {
				inviteUserDao.close();
			}
		}

		// Navigation runs last so the login screen starts with the tables already emptied. It goes
		// through the main activity held by manager, which is null if onCreate never ran.
		UiTools.forwardTargetActivity(manager.getMainActivity(), LoginActivity.class, null, true);
	}

	@Override
	public void onDestroy() {
		// Clears the inherited flag on destroy.
		isCallOnCreate = false;
	}

	@Override
	public void onCreate(Intent intent) {
		// Registers this view as the shared instance and caches the frame manager needed by
		// exitClearData.
		SettingActivity.self = this;
		manager = FrameManager.instance();
	}

	@Override
	public void onShow(Intent intent) {
		
	}

}
