/*
 * Shows an intro image gallery with a row of position dots, and offers login or one-key
 * registration unless the starting intent carries an ishowguidebtn extra. One-key registration
 * builds a request from the SIM's IMSI, a timestamp and device build fields, then runs
 * GetNumRisgerTask. The task's outcome comes back through autoRegHandler on the main thread. A
 * success stores the returned number as the account in AccountInfo and the database, writes
 * default config flags and opens MainActivity; a failure offers a retry or manual registration.
 * ImageAdapter builds the dots when it is created, and the gallery's selection listener keeps one
 * dot highlighted.
 */
package com.talrivel.call.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrivel.call.MyApplication;
import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.db.UserInfoDAO;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.net.background.GetNumRisgerTask;
import com.talrivel.call.net.background.RegSmsThread;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class GuideActivity extends Activity implements View.OnClickListener {
	private Button btn_login;// 登录按钮
	private Button btn_onekey_reg;// 一键注册按钮

	private UiGrallery uiGrallery;
	private LinearLayout ll_rod;
	/**
	 * Dot images in gallery order, filled by showBtn; selectBtn relies on index i matching gallery
	 * position i.
	 */
	private List<ImageView> rbs = new ArrayList<ImageView>();

	private String itype;
	
	// 一键注册相关变量
	private String phoneNumber;// 用户注册号码
	private String pin;// 用户注册PIN码
	private String password;// 用户注册密码
	private String imsi;// IMSI号码
	/**
	 * Millisecond timestamp that, joined to imsi, forms the request ID.
	 */
	private Long now;
	/**
	 * Passed to RegisterActivity under "rigster_sigle" when the user picks manual registration
	 * after a failure.
	 */
	private static final int RIGSTER_SIGLE = 7;

	private Handler autoRegHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiTools.hideTitle(this);
		setContentView(R.layout.guide);
		
		// 带有 ishowguidebtn 参数时隐藏按钮
		itype = getIntent().getStringExtra("ishowguidebtn");
		uiGrallery = (UiGrallery) findViewById(R.id.gallery_guide);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_onekey_reg = (Button) findViewById(R.id.btn_onekey_reg);
		btn_login.setOnClickListener(this);
		btn_onekey_reg.setOnClickListener(this);
		// Any non-empty value of the extra hides both buttons; a missing or empty one shows them.
		if (!Tools.isEmpty(itype)) {
			btn_login.setVisibility(View.GONE);
			btn_onekey_reg.setVisibility(View.GONE);
		} else{
			btn_login.setVisibility(View.VISIBLE);
			btn_onekey_reg.setVisibility(View.VISIBLE);
		}
			
		// ll_rod must be found before the adapter is created, because the ImageAdapter constructor
		// fills it at once through showBtn.
		ll_rod = (LinearLayout) findViewById(R.id.ll_rod);
		uiGrallery.setAdapter(new ImageAdapter(this));
		uiGrallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the selected gallery position, which picks the dot to highlight.
				selectBtn(arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// The handler exists before any click can start the task that posts to it.
		initAutoRegHandler();
		MyApplication.addActivity(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			Bundle data = new Bundle();
			data.putString("key", "isLogin");
			UiTools.forwardTargetActivity(this, LoginActivity.class, data, false);
			break;
		case R.id.btn_onekey_reg:
			oneKeyReg();
			break;
		}
	}
	
	/**
	 * 一键注册
	 */
	private void oneKeyReg() {
		// The button stays disabled until the handler receives a result, so only one request runs
		// at a time; every handler branch enables it again.
		btn_onekey_reg.setEnabled(false);
		// Prefers the IMSI held by RegSmsThread; only when that is empty is it read from the
		// telephony service, and the ID is rebuilt with the same timestamp.
		imsi = RegSmsThread.IMSI;
		now = System.currentTimeMillis();
		String id = imsi + "" + now;

		if (Tools.isEmpty(imsi)) {
			Log.e("oneKeyReg.id----->" + id + "<---");
			imsi = Tools.getSIMIMSI(getSystemService(Context.TELEPHONY_SERVICE));
			id = imsi + "" + now;
		}
		NetPacket packet = new NetPacket();
		final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// ID 为IMSI和时间拼接的字符串
		params.add(new BasicNameValuePair("ID", id));
		params.add(new BasicNameValuePair("Sim", imsi));
		params.add(new BasicNameValuePair("Sdk", Build.VERSION.SDK));
		params.add(new BasicNameValuePair("Model", Build.MODEL));
		params.add(new BasicNameValuePair("Brand", Build.BRAND));
		params.add(new BasicNameValuePair("Release", Build.VERSION.RELEASE));
		packet.setParams(params);
		// The task reports back through autoRegHandler, with msg.what choosing the branch and
		// msg.obj carrying its text.
		GetNumRisgerTask task = new GetNumRisgerTask(this, autoRegHandler);
		task.execute(packet);
	}
	
	/**
	 * 自动注册handler
	 */
	private void initAutoRegHandler() {
		// Created in onCreate with no explicit looper, so it binds to the main thread's looper and
		// its UI calls run on that thread.
		autoRegHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				btn_onekey_reg.setEnabled(true);
				Object msgStr = msg.obj;
				switch (msg.what) {
				// Cases 16 and 27 take the same path: the number in obj becomes the account with a
				// fixed password, and storeAutoUserInfo saves it and opens the main screen.
				case 16:
					Log.d("OneKeyRegActivity------------------>已经注册 : "+msgStr.toString());				
					phoneNumber = "" + msgStr.toString();
					password = "198708";
					storeAutoUserInfo();
					break;
				case 27:
					phoneNumber = msgStr.toString();
					password = "198708";
					Log.e("OneKeyRegActivity------------------>一键注册 ok phoneNumber:"+ phoneNumber);		
					storeAutoUserInfo();
					break;
				// Case 30 only shows obj's text, so the user stays here with the button usable
				// again.
				case 30:
					UiTools.alertMessage(GuideActivity.this, msgStr.toString());
					break;
				// Any other code opens a dialog that either repeats the same request or opens
				// manual registration.
				default:
					Log.d("OneKeyRegActivity-----------default->注册失败 : "+ msgStr);
					final MyDialog dialog = new MyDialog(GuideActivity.this);
					dialog.setMessage("一键注册失败，非常抱歉，建议您使用手动方式进行注册，注册成功即可获得话费赠送！");
					dialog.setCancelOnClickListener("重试", true,new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
							oneKeyReg();
						}
					});
					dialog.setConfirmOnClickListener("手动注册", true,new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
							// 手动注册
							Bundle bundleRigster = new Bundle();
							bundleRigster.putInt("rigster_sigle",RIGSTER_SIGLE);// 签名管理 自动注册填写使用
							// Passes whatever number an earlier result left in phoneNumber; it is
							// null if none was ever set.
							bundleRigster.putString("curr_phone",phoneNumber);// 当前号码（自动捕获
							UiTools.forwardTargetActivity(GuideActivity.this,RegisterActivity.class,bundleRigster, false);
						}
					});
					dialog.show();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * 存储用户信息
	 */
	private void storeAutoUserInfo() {
		// Held outside the try so the finally block can close it even when a later step throws.
		UserInfoDAO dao = null;
		try {
			Log.e("LoginActivity storeAutoUserInfo--------phoneNumber--------->"+ phoneNumber);
			Log.e("LoginActivity storeAutoUserInfo--------imsi---------------->"+ imsi);
			Log.e("LoginActivity storeAutoUserInfo--------password------------>"+ "******");
			
			// The static account fields are set before the database write, so they stay set even
			// if that write throws.
			AccountInfo.MOBILE = phoneNumber;
			AccountInfo.PIN = pin;
			AccountInfo.PASSWORD = password;
			AccountInfo.IMSI = imsi;
			
			dao = new UserInfoDAO(this);
			// 删除原来的用户信息
			dao.deleteAll();
			dao.insert(phoneNumber, pin, imsi, password);
			// 插入默认配置
			ConfigDAO configDAO = new ConfigDAO(this);
			// Each of the four keys is deleted by key and then inserted with "1", so running this
			// again leaves one entry per key.
			for (String key : new String[] { "qx", "ac", "qc", "gsd" }) {
				configDAO.deleteValueByKey(key);
				configDAO.insert(key, "1");
			}
			// 进入主界面
			UiTools.forwardTargetActivity(this, MainActivity.class, null, true);
		} catch (Exception e) {
			// Any failure above is logged and reported with NetConstant.REQUEST_FAILED, and the
			// user stays on this screen.
			Log.e(getClass(), e);
			UiTools.alertMessage(this, NetConstant.REQUEST_FAILED);
		} finally {
			if (dao != null){
				dao.close();
				dao = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (rbs != null)
			rbs.clear();
	}

	/**
	 * Each getView builds a new ImageView stretched to full width rather than reusing convertView.
	 */
	final class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
			// Field initializers such as mImageIds run before this constructor body, so the array
			// length is already known here; one dot is made per image.
			showBtn(mImageIds.length);
		}

		public int getCount() {
			return mImageIds.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(mContext);

			imageView.setImageResource(mImageIds[position]);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,
					Gallery.LayoutParams.WRAP_CONTENT));
			return imageView;
		}

		/**
		 * With this array empty, getCount returns 0, showBtn builds no dots, and selectBtn(0)
		 * finds nothing to mark.
		 */
		private Integer[] mImageIds = new Integer[] {};

	}

	/**
	 * An index outside 0..size-1 leaves every dot in the unselected state.
	 */
	private void selectBtn(int selected) {
		int size = rbs.size();
		for (int i = 0; i < size; i++) {
			ImageView rb = rbs.get(i);
			if (i == selected) {
				rb.setBackgroundResource(R.drawable.rod_selected);
			} else {
				rb.setBackgroundResource(R.drawable.rod_unselected);
			}
		}
	}

	/**
	 * Rebuilds the dot row: each dot sits centered in its own wrapper, so the dots are evenly
	 * spaced whatever the drawable size, and the first one starts selected.
	 */
	private void showBtn(int size) {
		ll_rod.removeAllViews();
		for (int i = 0; i < size; i++) {
			ImageView iv = new ImageView(this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			iv.setLayoutParams(params);
			LinearLayout ll = new LinearLayout(this);
			ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Width is in raw pixels, not scaled for screen density.
			params2.width = 40;
			ll.setGravity(Gravity.CENTER);
			ll.setLayoutParams(params2);

			ll.addView(iv);
			rbs.add(iv);
			ll_rod.addView(ll);
		}
		selectBtn(0);
	}

}
