/*
 * Shows a floating button over the home screen that opens into a panel of four contact shortcut
 * slots, in two window views laid out with one shared params object. A Handler re-checks every
 * second whether a launcher package owns the top task, and adds or removes both windows to match.
 * Start intents choose show, hide or update through the OPERATION extra. Each slot is filled from
 * a ConfigDAO value split on "&" into id, number and name. Tapping a filled slot starts
 * CallWaitingActivity, tapping an empty one opens the contacts page, and a long press toggles that
 * slot's delete marks.
 */
package com.talrivel.call.net.background;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.call.R;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.ui.FrameManager;
import com.talrivel.call.ui.MainActivity;
import com.talrivel.call.ui.call.CallWaitingActivity;
import com.talrivel.call.ui.contact.ContactsActivity;
import com.talrivel.call.utils.LocalContactsTools;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class HomeTipService extends Service {

	/**
	 * Equals this class's fully qualified name.
	 */
	public static final String SERVICENAME = "com.talrivel.call.net.background.HomeTipService";
	/**
	 * Intent extra key read in onStart; its value is one of the three OPERATION_ codes, and any
	 * other value does nothing.
	 */
	public static final String OPERATION = "operation";
	public static final int OPERATION_SHOW = 100;
	public static final int OPERATION_HIDE = 101;
	
	public static final int OPERATION_UPDATE = 102;

	/**
	 * The only message code mHandler handles; each handled message posts the next one.
	 */
	private static final int HANDLE_CHECK_ACTIVITY = 200;

	private ActivityManager mActivityManager;
	/**
	 * Package names of the launcher activities, gathered once in onCreate, so a launcher installed
	 * later is not in the list.
	 */
	private List<String> homeList;
	/**
	 * mView is the expandable panel holding both the left and right slot rows; mView_m holds only
	 * the small button shown while collapsed.
	 */
	private ViewGroup mView;
	private ViewGroup mView_m;
	private Button btn_hometips;
	private Button btn_hometips_m;
	/**
	 * Static, so the window manager, the shared layout params and the added flag outlive a single
	 * service instance.
	 */
	private static WindowManager wm;
	/**
	 * Both windows are laid out with this one object, so any change to size or x/y moves and
	 * resizes them together.
	 */
	private static WindowManager.LayoutParams params;
	/**
	 * True after both views are added; every addView and removeView pair is guarded by it so
	 * neither view is added or removed twice.
	 */
	private static boolean isAdded = false; // 是否已增加悬浮窗
	private LinearLayout ll_hometips;
	private LinearLayout ll_hometips_r;
	/**
	 * True while the panel is open; dragging the button only works while this is false.
	 */
	private boolean isShow = false;
	private int heightPixels;
	private int widthPixels;
	private RelativeLayout rl_hometips;
	private RelativeLayout rl_hometips_s;

	private ImageView img_hometip_head5;
	private ImageView img_hometip_head1;
	private TextView tv_hometip_name1;
	private ImageView img_hometip_head2;
	private TextView tv_hometip_name2;
	private ImageView img_hometip_head3;
	private TextView tv_hometip_name3;
	private ImageView img_hometip_head4;
	private TextView tv_hometip_name4;
	private LayoutInflater mInflater;

	private ImageView img_hometip_head5s;
	private ImageView img_hometip_head1s;
	private TextView tv_hometip_name1s;
	private ImageView img_hometip_head2s;
	private TextView tv_hometip_name2s;
	private ImageView img_hometip_head3s;
	private TextView tv_hometip_name3s;
	private ImageView img_hometip_head4s;
	private TextView tv_hometip_name4s;

	/**
	 * Set on each drag release from the side the finger lifted on; it picks the right-hand panel,
	 * its animations and the button anchor.
	 */
	private boolean isRight = false;
	/**
	 * Never read or written in the shown code.
	 */
	private boolean islongclicks;
	/**
	 * True from the first ACTION_MOVE of a drag until ACTION_UP; setbtntips reads it.
	 */
	private boolean isMove = false;
	/**
	 * MW, MH and MH_S are pixel offsets picked from the screen height in createFloatView; below
	 * 480 px they all stay 0.
	 */
	private int MW;
	private int MH;
	private int MH_S;
	/**
	 * Open and close animations for the left panel row; the _r pair is for the right row.
	 */
	private Animation anim_on = null;
	private Animation anim_off = null;
	private Animation anim_on_r = null;
	private Animation anim_off_r = null;
	
	/**
	 * ConfigDAO keys, one per slot; a stored value looks like "7&5550100&Name", meaning contact
	 * id, phone number and display name.
	 */
	public static final String HOME_TIP_1 = "hometip_1";
	public static final String HOME_TIP_2 = "hometip_2";
	public static final String HOME_TIP_3 = "hometip_3";
	public static final String HOME_TIP_4 = "hometip_4";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread building the
	 * service, which for a Service is the main thread, making its window calls UI-thread calls.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_CHECK_ACTIVITY:
				// On a launcher, both windows are added if missing; anywhere else they are
				// removed, button window first.
				if (isHome()) {
					if (!isAdded) {
						wm.addView(mView, params);
						wm.addView(mView_m, params);
						isAdded = true;
					}
				} else {
					if (isAdded) {
						wm.removeView(mView_m);
						wm.removeView(mView);
						isAdded = false;
					}
				}
				// Re-checks every second for as long as the service runs. OPERATION_HIDE and
				// onDestroy stop this loop.
				mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_ACTIVITY, 1000);
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// homeList must exist before anything calls isHome, and createFloatView adds the windows
		// at once.
		homeList = getHomes();
		createFloatView();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d("HomeTipService.onStart--------->>");
		// A start intent without the extra, or none (a restart by the system), counts as
		// OPERATION_SHOW.
		int operation = intent == null ? OPERATION_SHOW : intent.getIntExtra(OPERATION, OPERATION_SHOW);
		switch (operation) {
		case OPERATION_SHOW:
			// Clearing pending checks first keeps a second SHOW start from running two loops, each
			// of which would keep reposting itself.
			mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
			mHandler.sendEmptyMessage(HANDLE_CHECK_ACTIVITY);
			break;
		case OPERATION_HIDE:
			hideTips();
			break;
		case OPERATION_UPDATE:
			updateData();
			break;
		}
	}

	/**
	 * Loads all four slots from ConfigDAO; a missing key gives null and leaves that slot as it
	 * was, so a slot is never cleared here.
	 */
	private void updateData() {
		Log.d("updateData---------->");

		ConfigDAO configDAO = new ConfigDAO(this);
		String hometip_1 = configDAO.getValueByKey(HOME_TIP_1);
		splitStrToShow(hometip_1, 1);

		String hometip_2 = configDAO.getValueByKey(HOME_TIP_2);
		splitStrToShow(hometip_2, 2);

		String hometip_3 = configDAO.getValueByKey(HOME_TIP_3);
		splitStrToShow(hometip_3, 3);

		String hometip_4 = configDAO.getValueByKey(HOME_TIP_4);
		splitStrToShow(hometip_4, 4);
	}

	/**
	 * Fills slot number flag (1 to 4) in both the left and right rows; a value with fewer than
	 * three "&" parts, or a null value, changes nothing.
	 */
	private void splitStrToShow(String str, int flag) {
		if (str != null) {
			Log.d("splitStrToShow..str--------->" + str);
			// For "7&5550100&Name" this gives ["7", "5550100", "Name"]; extra parts past the third
			// are kept but unused.
			String[] strs = str.split("&");
			// 0 再id 1 在number 2在name
			if (strs != null && strs.length >= 3) {
				Log.d("id-->" + strs[0] + "  phone-->" + strs[1] + "  name-->"
						+ strs[2]);
				switch (flag) {
				case 1:
					tv_hometip_name1.setText(strs[2]);
					tv_hometip_name1.setVisibility(View.VISIBLE);
					// The whole split array becomes the view's tag; the slot click listener reads
					// it to choose between calling and picking a contact.
					img_hometip_head1.setTag(strs);
					displayImage(strs[0], img_hometip_head1);

					tv_hometip_name1s.setText(strs[2]);
					tv_hometip_name1s.setVisibility(View.VISIBLE);
					img_hometip_head1s.setTag(strs);
					displayImage(strs[0], img_hometip_head1s);
					break;
				case 2:
					tv_hometip_name2.setText(strs[2]);
					tv_hometip_name2.setVisibility(View.VISIBLE);
					img_hometip_head2.setTag(strs);
					displayImage(strs[0], img_hometip_head2);

					tv_hometip_name2s.setText(strs[2]);
					tv_hometip_name2s.setVisibility(View.VISIBLE);
					img_hometip_head2s.setTag(strs);
					displayImage(strs[0], img_hometip_head2s);
					break;
				case 3:
					tv_hometip_name3.setText(strs[2]);
					tv_hometip_name3.setVisibility(View.VISIBLE);
					img_hometip_head3.setTag(strs);
					displayImage(strs[0], img_hometip_head3);

					tv_hometip_name3s.setText(strs[2]);
					tv_hometip_name3s.setVisibility(View.VISIBLE);
					img_hometip_head3s.setTag(strs);
					displayImage(strs[0], img_hometip_head3s);
					break;
				case 4:
					tv_hometip_name4.setText(strs[2]);
					tv_hometip_name4.setVisibility(View.VISIBLE);
					img_hometip_head4.setTag(strs);
					displayImage(strs[0], img_hometip_head4);

					tv_hometip_name4s.setText(strs[2]);
					tv_hometip_name4s.setVisibility(View.VISIBLE);
					img_hometip_head4s.setTag(strs);
					displayImage(strs[0], img_hometip_head4s);
					break;
				}
			}
		}
	}

	/**
	 * Chooses the source bitmap in three steps: the bundled service icon for one fixed id, else
	 * the contact's photo bytes, else the default head icon. The chosen bitmap is then rounded
	 * with radius 50.
	 */
	private void displayImage(String id, ImageView iv) {
		Bitmap tmpMap;
		if (id.equals("15000000000")) {
			tmpMap = BitmapFactory.decodeResource(getResources(),
					R.drawable.service_icon);
		} else {
			byte[] images = LocalContactsTools.getPhotoById(id,
					getContentResolver());
			if (images != null) {
				tmpMap = BitmapFactory
						.decodeByteArray(images, 0, images.length);
			} else {
				tmpMap = BitmapFactory.decodeResource(getResources(),
						R.drawable.home_tips_defaut_icon);
			}
		}
		// decodeByteArray can return null for bytes it cannot decode, leaving the view's current
		// image.
		if (tmpMap != null) {
			Bitmap map = Tools.getRoundedCornerBitmap(tmpMap, 50.0F);
			if (map != null) {
				iv.setImageBitmap(map);
			}
			// The source bitmap is recycled whether or not rounding returned a bitmap.
			tmpMap.recycle();
		}
	}

	/**
	 * The eight slot head views, left row slots 1 to 4 then right row slots 1 to 4; each gets the
	 * same click and long-click handlers.
	 */
	private int[] imgid = { R.id.img_hometip_head1, R.id.img_hometip_head2,
			R.id.img_hometip_head3, R.id.img_hometip_head4, R.id.img_hometip_head1s, R.id.img_hometip_head2s, R.id.img_hometip_head3s, R.id.img_hometip_head4s
			};

	/**
	 * Delete marks for the left row; index i belongs to slot i + 1, and imgidx_r lists the right
	 * row in the same order.
	 */
	private int[] imgidx = { R.id.img_hometip_head1_x,
			R.id.img_hometip_head2_x, R.id.img_hometip_head3_x,
			R.id.img_hometip_head4_x };
	private int[] imgidx_r = { R.id.img_hometip_head1s_x,
			R.id.img_hometip_head2s_x, R.id.img_hometip_head3s_x,
			R.id.img_hometip_head4s_x };
	
	/**
	 * All eight delete marks; setGone hides them all and each one gets the delete listener.
	 */
	private int[] imgidx_all = { R.id.img_hometip_head1_x,
			R.id.img_hometip_head2_x, R.id.img_hometip_head3_x,
			R.id.img_hometip_head4_x,R.id.img_hometip_head1s_x,
			R.id.img_hometip_head2s_x, R.id.img_hometip_head3s_x,
			R.id.img_hometip_head4s_x };

	/**
	 * Slot keys by index, stored in ContactsActivity.HOME_TIPS_FLAG when an empty slot is tapped.
	 */
	private String[] hometips = { HOME_TIP_1,
			HOME_TIP_2, HOME_TIP_3, HOME_TIP_4 };

	@SuppressWarnings("deprecation")
	private void createFloatView() {
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Screen size is read only once, so later rotation does not change the thresholds or the
		// snap points used in dragging.
		heightPixels = dm.heightPixels;
		widthPixels = dm.widthPixels;
		mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = (ViewGroup) mInflater.inflate(R.layout.hometips, null);
		// The panel starts hidden and the button window shown; the two swap on every open and
		// close.
		mView.setVisibility(View.GONE);
		mView_m = (ViewGroup) mInflater.inflate(R.layout.hometips_m, null);
		mView_m.setVisibility(View.VISIBLE);
		btn_hometips_m = (Button) mView_m.findViewById(R.id.btn_hometips_m);

		btn_hometips = (Button) mView.findViewById(R.id.btn_hometips);

		ll_hometips = (LinearLayout) mView.findViewById(R.id.ll_hometips);
		ll_hometips_r = (LinearLayout) mView
				.findViewById(R.id.ll_hometips_right);
		rl_hometips_s = (RelativeLayout) mView.findViewById(R.id.rl_hometips_s);
		rl_hometips = (RelativeLayout) mView.findViewById(R.id.rl_hometips);
		img_hometip_head5 = (ImageView) mView
				.findViewById(R.id.img_hometip_head5);

		img_hometip_head1 = (ImageView) mView
				.findViewById(R.id.img_hometip_head1);
		tv_hometip_name1 = (TextView) mView
				.findViewById(R.id.tv_hometip_name1);
		img_hometip_head2 = (ImageView) mView
				.findViewById(R.id.img_hometip_head2);
		tv_hometip_name2 = (TextView) mView
				.findViewById(R.id.tv_hometip_name2);

		img_hometip_head3 = (ImageView) mView
				.findViewById(R.id.img_hometip_head3);
		tv_hometip_name3 = (TextView) mView
				.findViewById(R.id.tv_hometip_name3);

		img_hometip_head4 = (ImageView) mView
				.findViewById(R.id.img_hometip_head4);
		tv_hometip_name4 = (TextView) mView
				.findViewById(R.id.tv_hometip_name4);

		img_hometip_head5s = (ImageView) mView
				.findViewById(R.id.img_hometip_head5s);
		img_hometip_head1s = (ImageView) mView
				.findViewById(R.id.img_hometip_head1s);
		tv_hometip_name1s = (TextView) mView
				.findViewById(R.id.tv_hometip_name1s);
		img_hometip_head2s = (ImageView) mView
				.findViewById(R.id.img_hometip_head2s);
		tv_hometip_name2s = (TextView) mView
				.findViewById(R.id.tv_hometip_name2s);
		img_hometip_head3s = (ImageView) mView
				.findViewById(R.id.img_hometip_head3s);
		tv_hometip_name3s = (TextView) mView
				.findViewById(R.id.tv_hometip_name3s);
		img_hometip_head4s = (ImageView) mView
				.findViewById(R.id.img_hometip_head4s);
		tv_hometip_name4s = (TextView) mView
				.findViewById(R.id.tv_hometip_name4s);

		anim_on = AnimationUtils.loadAnimation(HomeTipService.this,
				R.anim.hometips_rotate_on);
		anim_off = AnimationUtils.loadAnimation(HomeTipService.this,
				R.anim.hometips_rotate_off);
		anim_on_r = AnimationUtils.loadAnimation(HomeTipService.this,
				R.anim.hometips_rotate_on_r);
		anim_off_r = AnimationUtils.loadAnimation(HomeTipService.this,
				R.anim.hometips_rotate_off_r);

		// Must come after all the findViewById lookups above, since it writes into those views.
		updateData();

		params = new WindowManager.LayoutParams();

		// First match wins: a 1280 px high screen gets MH 370, MW 235, MH_S 285, and a 900 px
		// screen gets 225, 170, 225.
		if (heightPixels >= 1250) {
			MH = 370;
			MW = 235;
			MH_S = 285;
		} else if (heightPixels >= 950) {
			MH = 215;
			MW = 200;
			MH_S = 270;
		} else if (heightPixels >= 850) {
			MH = 225;
			MW = 170;
			MH_S = 225;
		} else if (heightPixels >= 800) {
			MH = 200;
			MW = 170;
			MH_S = 210;
		} else if (heightPixels >= 480) {
			MH = 105;
			MW = 115;
			MH_S = 140;
		}

		// WRAP_CONTENT is the collapsed size; opening the panel switches both windows to
		// MATCH_PARENT.
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.format = PixelFormat.RGBA_8888;
		// No vertical gravity is given, so the window is centered vertically and params.y is an
		// offset from the screen middle; the drag code uses heightPixels / 2 for this reason.
		params.gravity = Gravity.LEFT;
		// NOT_TOUCH_MODAL passes touches outside the window to whatever is behind it;
		// NOT_FOCUSABLE keeps key input away from it.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// 这个属性决定弹出界面的类型，同时也决定这了界面弹出后悔不会激活其他窗口的按钮和输入组建
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

		// After the right row has slid out, the views collapse back: panel hidden, button shown,
		// both windows back to WRAP_CONTENT.
		anim_off_r.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ll_hometips_r.setVisibility(View.GONE);
				ll_hometips.setVisibility(View.GONE);
				mView.setVisibility(View.GONE);
				mView_m.setVisibility(View.VISIBLE);
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				params.width = WindowManager.LayoutParams.WRAP_CONTENT;
				wm.updateViewLayout(mView, params);
				wm.updateViewLayout(mView_m, params);
			}
		});

		// Same collapse for the left row, except the window size is updated before the views swap
		// visibility.
		anim_off.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ll_hometips_r.setVisibility(View.GONE);
				ll_hometips.setVisibility(View.GONE);
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				params.width = WindowManager.LayoutParams.WRAP_CONTENT;
				wm.updateViewLayout(mView_m, params);
				wm.updateViewLayout(mView, params);
				mView.setVisibility(View.GONE);
				mView_m.setVisibility(View.VISIBLE);
			}
		});

		// Tapping anywhere on the panel background closes it.
		rl_hometips.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setGone();
			}
		});

		// Expands both windows to full screen and places the slot block beside the button. On a
		// 1280 px screen with the button at y 900, the top margin is 900 - 640 + 370 = 630. When
		// docked right, the block also shifts left by MW.
		btn_hometips_m.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				params.height = WindowManager.LayoutParams.MATCH_PARENT;
				params.width = WindowManager.LayoutParams.MATCH_PARENT;

				int[] location = new int[2];
				btn_hometips_m.getLocationOnScreen(location);
				RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) rl_hometips_s
						.getLayoutParams();
				if (isRight) {
					par.setMargins(location[0] - MW, location[1]
							- (heightPixels / 2) + MH, 0, 0);
				} else {
					par.setMargins(location[0], location[1]
							- (heightPixels / 2) + MH, 0, 0);
				}
				rl_hometips_s.setLayoutParams(par);
				Log.e("paramsY==" + location[1]);
				wm.updateViewLayout(mView, params);
				wm.updateViewLayout(mView_m, params);
				mView.setVisibility(View.VISIBLE);
				mView_m.setVisibility(View.GONE);

				// Starts the opening animation only when the panel is closed, on the row matching
				// the docked side.
				if (!isShow) {
					if (isRight) {
						ll_hometips.setVisibility(View.GONE);
						ll_hometips_r.startAnimation(anim_on_r);
						ll_hometips_r.setVisibility(View.VISIBLE);
					} else {
						ll_hometips_r.setVisibility(View.GONE);
						ll_hometips.startAnimation(anim_on);
						ll_hometips.setVisibility(View.VISIBLE);
					}
					isShow = true;
				}
			}
		});

		btn_hometips.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setGone();
			}
		});

		// Moves both windows with the finger while the panel is closed. Returning false lets the
		// Button handle the events too, so a tap still reaches its click listener.
		btn_hometips_m.setOnTouchListener(new OnTouchListener() {
			int lastX, lastY;
			int paramX, paramY;

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {
				if (!isShow) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastX = (int) event.getRawX();
						lastY = (int) event.getRawY();
						// A drag is anchored at the edge the finger is nearest: widthPixels for
						// the right half, 0 for the left.
						if (lastX > widthPixels / 2) {
							paramX = widthPixels;
						} else
							paramX = 0;
						paramY = params.y;
						break;

					case MotionEvent.ACTION_MOVE:
						// On the first move the button is re-anchored left and the panel hidden,
						// so it cannot show at the old spot while dragging.
						if (!isMove) {
							isMove = true;
							setbtntips();
							mView.setVisibility(View.GONE);
						}
						int dx = (int) event.getRawX() - lastX;
						int dy = (int) event.getRawY() - lastY;
						params.x = paramX + dx;
						params.y = paramY + dy;
						Log.e("params===" + event.getRawY() + "=="
								+ heightPixels);
						wm.updateViewLayout(mView, params);
						wm.updateViewLayout(mView_m, params);
						break;
					case MotionEvent.ACTION_UP:
						isMove = false;
						int dy2 = (int) event.getRawY() - lastY;
						// Horizontal snap to the side of the lift point. With params.width at
						// WRAP_CONTENT (-2) the right-side x comes to widthPixels + 1.
						if (event.getRawX() > widthPixels / 2) {
							isRight = true;
							params.x = widthPixels - params.width / 2;
							mView.setVisibility(View.GONE);
						} else {
							isRight = false;
							params.x = 0;
						}
						// Vertical snap: lifting in the bottom quarter puts y at heightPixels / 2
						// - MH_S, in the top quarter at its negative, and in between keeps the
						// drop point. For 1280 px with MH_S 285 those are 355 and -355.
						if (event.getRawY() >= (heightPixels * 3 / 4)) {
							params.y = heightPixels / 2 - MH_S;
						} else if (event.getRawY() <= (heightPixels * 3 / 4)
								&& event.getRawY() >= (heightPixels / 4)) {
							params.y = paramY + dy2;
						} else {
							params.y = -heightPixels / 2 + MH_S;
						}
						Log.e("params=" + params.y);
						// Runs after isMove is cleared and isRight is set, so the button anchors
						// to the final side and not the drag layout.
						setbtntips();
						wm.updateViewLayout(mView_m, params);
						wm.updateViewLayout(mView, params);
						break;
					}
				}
				return false;
			}
		});

		// Both head5 views close the panel and open MainActivity; NEW_TASK is needed because the
		// start comes from a service context.
		img_hometip_head5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setGone();
				Intent intent = new Intent(HomeTipService.this,
						MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
		img_hometip_head5s.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setGone();
				Intent intent = new Intent(HomeTipService.this,
						MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		// A delete mark clears its slot in storage and resets both rows for that slot to the empty
		// picture with no name, tag or marks. The left and right marks of a slot do the same
		// thing.
		for (int i = 0; i < imgidx_all.length; i++) {
			ImageView imgv_X = (ImageView) mView.findViewById(imgidx_all[i]);
			imgv_X.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ConfigDAO configDAO = new ConfigDAO(
							getApplicationContext());

					switch (v.getId()) {
					case R.id.img_hometip_head1_x:
					case R.id.img_hometip_head1s_x:
						configDAO.deleteValueByKey(HOME_TIP_1);
						tv_hometip_name1.setVisibility(View.GONE);
						img_hometip_head1.setTag(null);
						img_hometip_head1
								.setBackgroundResource(R.drawable.hometip_head_selector);
						img_hometip_head1
								.setImageResource(R.drawable.hometip_head_no);
						mView.findViewById(imgidx[0]).setVisibility(View.GONE);
						
						tv_hometip_name1s.setVisibility(View.GONE);
						img_hometip_head1s.setTag(null);
						img_hometip_head1s
								.setBackgroundResource(R.drawable.hometip_head_selector);
						img_hometip_head1s
								.setImageResource(R.drawable.hometip_head_no);
						mView.findViewById(imgidx_r[0]).setVisibility(View.GONE);
						break;
					case R.id.img_hometip_head2_x:
					case R.id.img_hometip_head2s_x:
						configDAO.deleteValueByKey(HOME_TIP_2);
						tv_hometip_name2.setVisibility(View.GONE);
						img_hometip_head2.setTag(null);
						img_hometip_head2
								.setBackgroundResource(R.drawable.hometip_head_selector);
						img_hometip_head2
								.setImageResource(R.drawable.hometip_head_no);
						mView.findViewById(imgidx[1]).setVisibility(View.GONE);
						
						tv_hometip_name2s.setVisibility(View.GONE);
						img_hometip_head2s.setTag(null);
						img_hometip_head2s
								.setBackgroundResource(R.drawable.hometip_head_selector);
						img_hometip_head2s
								.setImageResource(R.drawable.hometip_head_no);
						mView.findViewById(imgidx_r[1]).setVisibility(View.GONE);
						break;
					case R.id.img_hometip_head3_x:
					case R.id.img_hometip_head3s_x:
						configDAO.deleteValueByKey(HOME_TIP_3);
						tv_hometip_name3.setVisibility(View.GONE);
						img_hometip_head3.setTag(null);
						img_hometip_head3
								.setBackgroundResource(R.drawable.hometip_head_selector);
						img_hometip_head3
								.setImageResource(R.drawable.hometip_head_no);
						mView.findViewById(imgidx[2]).setVisibility(View.GONE);
						
						tv_hometip_name3s.setVisibility(View.GONE);
						img_hometip_head3s.setTag(null);
						img_hometip_head3s
								.setBackgroundResource(R.drawable.hometip_head_selector);
						img_hometip_head3s
								.setImageResource(R.drawable.hometip_head_no);
						mView.findViewById(imgidx_r[2]).setVisibility(View.GONE);
						break;
					case R.id.img_hometip_head4_x:
					case R.id.img_hometip_head4s_x:
						configDAO.deleteValueByKey(HOME_TIP_4);
						tv_hometip_name4.setVisibility(View.GONE);
						img_hometip_head4.setTag(null);
						img_hometip_head4
								.setBackgroundResource(R.drawable.hometip_head_selector);
						img_hometip_head4
								.setImageResource(R.drawable.hometip_head_no);
						mView.findViewById(imgidx[3]).setVisibility(View.GONE);
						
						tv_hometip_name4s.setVisibility(View.GONE);
						img_hometip_head4s.setTag(null);
						img_hometip_head4s
								.setBackgroundResource(R.drawable.hometip_head_selector);
						img_hometip_head4s
								.setImageResource(R.drawable.hometip_head_no);
						mView.findViewById(imgidx_r[3]).setVisibility(View.GONE);
						break;
					}
				}
			});
		}

		// Each head view's click either deletes, calls, or starts picking a contact, checked in
		// that order.
		for (int i = 0; i < imgid.length; i++) {

			ImageView imgv = (ImageView) mView.findViewById(imgid[i]);

			imgv.setOnClickListener(new View.OnClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {

					ConfigDAO configDAO = new ConfigDAO(
							getApplicationContext());
					int vis;
					int vis_r;
					switch (v.getId()) {
					case R.id.img_hometip_head1:
					case R.id.img_hometip_head1s:
						// If a delete mark is showing for this slot on either row, the tap deletes
						// the slot and returns, so no call or pick starts.
						vis = mView.findViewById(imgidx[0]).getVisibility();
						vis_r = mView.findViewById(imgidx_r[0]).getVisibility();
						if (vis == View.VISIBLE || vis_r == View.VISIBLE) {
							configDAO.deleteValueByKey(HOME_TIP_1);
							tv_hometip_name1.setVisibility(View.GONE);
							img_hometip_head1.setTag(null);
							img_hometip_head1
									.setBackgroundResource(R.drawable.hometip_head_selector);
							img_hometip_head1
									.setImageResource(R.drawable.hometip_head_no);
							mView.findViewById(imgidx[0])
									.setVisibility(View.GONE);
							
							tv_hometip_name1s.setVisibility(View.GONE);
							img_hometip_head1s.setTag(null);
							img_hometip_head1s
									.setBackgroundResource(R.drawable.hometip_head_selector);
							img_hometip_head1s
									.setImageResource(R.drawable.hometip_head_no);
							mView.findViewById(imgidx_r[0])
									.setVisibility(View.GONE);
							return;
						}
						break;
					case R.id.img_hometip_head2:
					case R.id.img_hometip_head2s:
						vis = mView.findViewById(imgidx[1]).getVisibility();
						vis_r = mView.findViewById(imgidx_r[1]).getVisibility();
						if (vis == View.VISIBLE || vis_r == View.VISIBLE) {
							configDAO.deleteValueByKey(HOME_TIP_2);
							tv_hometip_name2.setVisibility(View.GONE);
							img_hometip_head2.setTag(null);
							img_hometip_head2
									.setBackgroundResource(R.drawable.hometip_head_selector);
							img_hometip_head2
									.setImageResource(R.drawable.hometip_head_no);
							mView.findViewById(imgidx[1])
									.setVisibility(View.GONE);
							
							tv_hometip_name2s.setVisibility(View.GONE);
							img_hometip_head2s.setTag(null);
							img_hometip_head2s
									.setBackgroundResource(R.drawable.hometip_head_selector);
							img_hometip_head2s
									.setImageResource(R.drawable.hometip_head_no);
							mView.findViewById(imgidx_r[1])
									.setVisibility(View.GONE);
							return;
						}
						break;
					case R.id.img_hometip_head3:
					case R.id.img_hometip_head3s:
						vis = mView.findViewById(imgidx[2]).getVisibility();
						vis_r = mView.findViewById(imgidx_r[2]).getVisibility();
						if (vis == View.VISIBLE || vis_r == View.VISIBLE) {
							configDAO.deleteValueByKey(HOME_TIP_3);
							tv_hometip_name3.setVisibility(View.GONE);
							img_hometip_head3.setTag(null);
							img_hometip_head3
									.setBackgroundResource(R.drawable.hometip_head_selector);
							img_hometip_head3
									.setImageResource(R.drawable.hometip_head_no);
							mView.findViewById(imgidx[2])
									.setVisibility(View.GONE);
							
							tv_hometip_name3s.setVisibility(View.GONE);
							img_hometip_head3s.setTag(null);
							img_hometip_head3s
									.setBackgroundResource(R.drawable.hometip_head_selector);
							img_hometip_head3s
									.setImageResource(R.drawable.hometip_head_no);
							mView.findViewById(imgidx_r[2])
									.setVisibility(View.GONE);
							return;
						}
						break;
					case R.id.img_hometip_head4:
					case R.id.img_hometip_head4s:
						vis = mView.findViewById(imgidx[3]).getVisibility();
						vis_r = mView.findViewById(imgidx_r[3]).getVisibility();
						if (vis == View.VISIBLE || vis_r == View.VISIBLE) {
							configDAO.deleteValueByKey(HOME_TIP_4);
							tv_hometip_name4.setVisibility(View.GONE);
							img_hometip_head4.setTag(null);
							img_hometip_head4
									.setBackgroundResource(R.drawable.hometip_head_selector);
							img_hometip_head4
									.setImageResource(R.drawable.hometip_head_no);
							mView.findViewById(imgidx[3])
									.setVisibility(View.GONE);
							
							tv_hometip_name4s.setVisibility(View.GONE);
							img_hometip_head4s.setTag(null);
							img_hometip_head4s
									.setBackgroundResource(R.drawable.hometip_head_selector);
							img_hometip_head4s
									.setImageResource(R.drawable.hometip_head_no);
							mView.findViewById(imgidx_r[3])
									.setVisibility(View.GONE);
							return;
						}
						break;
					}

					// The tag is the split array for a filled slot and null for a slot never
					// filled or already deleted.
					String[] strs = null;
					if (v.getTag() != null) {
						strs = (String[]) v.getTag();
					}

					// Filled slot: the panel closes, HOME_TIPS_FLAG is cleared, and
					// CallWaitingActivity gets the number as "key" and the name as "message".
					if (strs != null && strs.length >= 3) {
						setGone();
						ContactsActivity.HOME_TIPS_FLAG = "";
						Intent intent = new Intent(HomeTipService.this,
								CallWaitingActivity.class);
						intent.putExtra("key", strs[1]);
						intent.putExtra("message", strs[2]);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						switch (v.getId()) {
						case R.id.img_hometip_head1:
						case R.id.img_hometip_head1s:
							ContactsActivity.HOME_TIPS_FLAG = hometips[0];
							break;
						case R.id.img_hometip_head2:
						case R.id.img_hometip_head2s:
							ContactsActivity.HOME_TIPS_FLAG = hometips[1];
							break;
						case R.id.img_hometip_head3:
						case R.id.img_hometip_head3s:
							ContactsActivity.HOME_TIPS_FLAG = hometips[2];
							break;
						case R.id.img_hometip_head4:
						case R.id.img_hometip_head4s:
							ContactsActivity.HOME_TIPS_FLAG = hometips[3];
							break;
						}
						FrameManager manager = FrameManager.instance();
						if(manager != null){
							manager.showFrame(FrameManager.FRAME_CONTACTS, 1);
						}
						Intent intent = new Intent(HomeTipService.this,
								MainActivity.class);
						intent.putExtra("page", 1);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			});

			// Long press toggles the delete marks for a slot that has a non-empty stored value,
			// always on both rows together. Returning true consumes the press, so the click
			// handler does not also run.
			imgv.setOnLongClickListener(new View.OnLongClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public boolean onLongClick(View v) {
					ConfigDAO configDAO = new ConfigDAO(
							getApplicationContext());
					int vis;
					int vis_r;
					switch (v.getId()) {
					case R.id.img_hometip_head1:
					case R.id.img_hometip_head1s:
						if (!Tools.isEmpty(configDAO
								.getValueByKey(HOME_TIP_1))) {
							vis = mView.findViewById(imgidx[0]).getVisibility();
							vis_r = mView.findViewById(imgidx_r[0]).getVisibility();
							// Marks showing on either row count as shown, so one long press hides
							// both, and the next shows both.
							if (vis != View.VISIBLE && vis_r != View.VISIBLE) {
								mView.findViewById(imgidx[0]).setVisibility(
										View.VISIBLE);
								mView.findViewById(imgidx_r[0]).setVisibility(
										View.VISIBLE);
							} else {
								mView.findViewById(imgidx[0]).setVisibility(
										View.GONE);
								mView.findViewById(imgidx_r[0]).setVisibility(
										View.GONE);
							}
						}
						break;
					case R.id.img_hometip_head2:
					case R.id.img_hometip_head2s:
						if (!Tools.isEmpty(configDAO
								.getValueByKey(HOME_TIP_2))) {
							vis = mView.findViewById(imgidx[1]).getVisibility();
							vis_r = mView.findViewById(imgidx_r[1]).getVisibility();
							if (vis != View.VISIBLE && vis_r != View.VISIBLE) {
								mView.findViewById(imgidx[1]).setVisibility(
										View.VISIBLE);
								mView.findViewById(imgidx_r[1]).setVisibility(
										View.VISIBLE);
							} else {
								mView.findViewById(imgidx[1]).setVisibility(
										View.GONE);
								mView.findViewById(imgidx_r[1]).setVisibility(
										View.GONE);
							}
						}
						break;
					case R.id.img_hometip_head3:
					case R.id.img_hometip_head3s:
						if (!Tools.isEmpty(configDAO
								.getValueByKey(HOME_TIP_3))) {
							vis = mView.findViewById(imgidx[2]).getVisibility();
							vis_r = mView.findViewById(imgidx_r[2]).getVisibility();
							if (vis != View.VISIBLE && vis_r != View.VISIBLE) {
								mView.findViewById(imgidx[2]).setVisibility(
										View.VISIBLE);
								mView.findViewById(imgidx_r[2]).setVisibility(
										View.VISIBLE);
							} else {
								mView.findViewById(imgidx[2]).setVisibility(
										View.GONE);
								mView.findViewById(imgidx_r[2]).setVisibility(
										View.GONE);
							}
						}
						break;
					case R.id.img_hometip_head4:
					case R.id.img_hometip_head4s:
						if (!Tools.isEmpty(configDAO
								.getValueByKey(HOME_TIP_4))) {
							vis = mView.findViewById(imgidx[3]).getVisibility();
							vis_r = mView.findViewById(imgidx_r[3]).getVisibility();
							if (vis != View.VISIBLE && vis_r != View.VISIBLE) {
								mView.findViewById(imgidx[3]).setVisibility(
										View.VISIBLE);
								mView.findViewById(imgidx_r[3]).setVisibility(
										View.VISIBLE);
							} else {
								mView.findViewById(imgidx[3]).setVisibility(
										View.GONE);
								mView.findViewById(imgidx_r[3]).setVisibility(
										View.GONE);
							}
						}
						break;
					}

					return true;
				}
			});

		}
		// Anchors the button for the starting side before the first layout.
		setbtntips();
		// The windows go up at once; the polling begun by an OPERATION_SHOW start in onStart
		// removes them when no launcher is on top.
		wm.addView(mView, params);
		wm.addView(mView_m, params);
		isAdded = true;
	}

	/**
	 * Only starts the close animation; the animation listeners finish the collapse when it ends.
	 * isShow becomes false at once, and every delete mark is hidden so none reappear on the next
	 * open.
	 */
	private void setGone() {
		if (isRight) {
			ll_hometips_r.startAnimation(anim_off_r);
		} else {
			ll_hometips.startAnimation(anim_off);
		}
		isShow = false;
		
		for (int i = 0; i < imgidx_all.length; i++) {
			mView.findViewById(imgidx_all[i]).setVisibility(View.GONE);
		}
	}

	/**
	 * Anchors the panel's button to the left edge while dragging or docked left, and to the right
	 * edge when docked right, always vertically centered.
	 */
	private void setbtntips() {

		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (isMove) {
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlparams.addRule(RelativeLayout.CENTER_VERTICAL);
		} else if (isRight) {
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlparams.addRule(RelativeLayout.CENTER_VERTICAL);
		} else {
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlparams.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		btn_hometips.setLayoutParams(rlparams);
	}

	// 获得属于桌面的应用的应用包名称
	private List<String> getHomes() {
		// Lists every activity that answers ACTION_MAIN with CATEGORY_HOME, with
		// MATCH_DEFAULT_ONLY; a package with several such activities appears more than once, which
		// contains() does not mind.
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}

	public boolean isHome() {
		if (mActivityManager == null) {
			mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		}
		// Only the top running task is read, and it is treated as a launcher when its package is
		// in homeList. An empty task list counts as no launcher in front.
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		return !rti.isEmpty() && homeList.contains(rti.get(0).topActivity.getPackageName());
	}

	@Override
	public void onDestroy() {
		// Polling stops and the windows come down when the service ends, so no overlay or posted
		// check outlives it.
		super.onDestroy();
		hideTips();
	}

	/** Stops polling and takes the windows off the screen: on OPERATION_HIDE and on destroy. */
	private void hideTips() {
		mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
		// The flag check matters because WindowManager.removeView throws IllegalArgumentException
		// for a view that is not attached.
		if (isAdded) {
			wm.removeView(mView_m);
			wm.removeView(mView);
			isAdded = false;
		}
	}
}
