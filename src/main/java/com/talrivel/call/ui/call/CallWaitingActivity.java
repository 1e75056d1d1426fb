/*
 * Asks a server to call the user back for the dialled number, counts down on screen while waiting,
 * answers the callback automatically and writes a call-log entry. onCreate normalises the number,
 * rejects the account's own number and special numbers, builds waitHandler and the chronometer
 * countdown, then calls makeCall. makeCall starts a RequestMakeCallThread whose single result
 * message comes back to waitHandler on the UI thread; the worker also sets the shared fields
 * responsed and netHandler. On success PhoneStateListenerImpl may watch call state, answer a ring
 * within AUTO_ACCPT ms, and finish the screen when the line goes idle.
 */
package com.talrivel.call.ui.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.db.CallLogDAO;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.db.MembersDAO;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.IOCancelledException;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.ui.FrameManager;
import com.talrivel.call.ui.MyDialog;
import com.talrivel.call.ui.WelcomeActivity;
import com.talrivel.call.utils.CallLogUtil;
import com.talrivel.call.utils.LocalContactsTools;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CallWaitingActivity extends Activity {

	/**
	 * Created in initHandler on the UI thread, so result messages and the delayed answer check run
	 * there; it must exist before makeCall starts the worker.
	 */
	private Handler waitHandler;

	private String phoneNumber;
	private String name;
	/**
	 * Set once recordingCallLog has run, even if it failed, so onResume does not write a second
	 * entry.
	 */
	private boolean recording;

	private RequestMakeCallThread rmct;
	/**
	 * Wall-clock time of the first ring after the request; 0 means no ring seen yet, which decides
	 * between the exit dialog and going home in onKeyDown.
	 */
	private long answerDate;

	private static ArrayList<Long> callHistroy = new ArrayList<Long>(20);

	/**
	 * Set on the worker thread as soon as doPost returns, whatever the outcome, and read by the
	 * countdown, onResume and onKeyDown on the UI thread.
	 */
	private boolean responsed;
	/**
	 * Starts the countdown and sets the auto-answer window through AUTO_ACCPT.
	 */
	private static int DELINE = 20; // 秒数
	/**
	 * Static, so the ringing number survives until finishForResult hands it on and clears it.
	 */
	private static String numberlog = ""; // 来电号码
	private int widthPixels;
	/**
	 * Kept so the back button and onDestroy can cancel a request still in flight.
	 */
	private INetHandler netHandler;
	private TextView tv;
	/**
	 * True after a ring, so only the next idle state closes the screen.
	 */
	private boolean incoming; // 判断是否来电
	private PhoneStateListenerImpl phoneStateListener;
	private WindowManager wm;
	/**
	 * Start of the auto-answer window, set when call-state listening begins.
	 */
	private long outgoingStart;

	private Button btnBack;
	private TextView tvWaitMsg;
	private TextView tvpn;
	private Chronometer chronometer;
	private ImageView userImage;
	/**
	 * 1000 * 20 = 20,000 ms; also passed as both int arguments of createGetToJson.
	 */
	private static long AUTO_ACCPT = 1000 * DELINE;// DELINE 秒之内自动接听

	/**
	 * Posted two seconds after an answer attempt to retry if the phone still rings.
	 */
	private CheckPhoneStateThread cpst = new CheckPhoneStateThread();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiTools.hideTitle(this);
		setContentView(R.layout.callwaiting);

		recording = false;
		// Callers normally pass the number under "key" and a display name under "message".
		Bundle data = getIntent().getExtras();
		if (data != null) {
			phoneNumber = data.getString("key");
			name = data.getString("message");
		}

		if (phoneNumber == null && name == null) {
			// Without those extras the number is taken from the intent data; a "tel:12345" URI
			// leaves "12345".
			phoneNumber = this.getIntent().getDataString();
			if (phoneNumber != null && phoneNumber.indexOf("tel:") != -1)
				phoneNumber = phoneNumber.substring(4);
		}

		btnBack = (Button) this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (netHandler != null) {
					netHandler.cancelConnection();
				}
				CallWaitingActivity.this.finish();
			}
		});

		Log.d("Call --------------->" + phoneNumber);
		// An empty number, or a user with no stored account number, is sent to the welcome screen
		// instead.
		if (!Tools.isEmpty(phoneNumber)) {
			String accountMobile = UserInfoTools
					.getPhoneNumber(CallWaitingActivity.this);

			if (Tools.isEmpty(accountMobile)) {
				UiTools.forwardTargetActivity(this, WelcomeActivity.class, null,
						true);
			} else {
				phoneNumber = filterNumber(phoneNumber);
				// Compared after filtering, so "+86" plus the account number also matches.
				if (phoneNumber.equals(accountMobile)) {
					Toast.makeText(CallWaitingActivity.this, "您正在拨打的号码为您的账号手机号码。",
							Toast.LENGTH_SHORT).show();
					finish();
				} else if (Tools.isSpecialNum(phoneNumber)) {
					Toast.makeText(CallWaitingActivity.this,
							"冀信暂不支持特殊号码通话，请选择手机拨打。", Toast.LENGTH_SHORT).show();
					UiTools.makeCallByLocal(CallWaitingActivity.this,
							phoneNumber);
					finish();
				} else {
					tvpn = (TextView) this.findViewById(R.id.tv_pn);
					tvWaitMsg = (TextView) this.findViewById(R.id.waitmsg);
					chronometer = (Chronometer) this
							.findViewById(R.id.ch_countdown);

					// 显示名字或手机号
					if (Tools.isEmpty(name) || "null".equals(name)) {
						tvpn.setText(phoneNumber);
					} else {
						tvpn.setText(name);
					}

					// 自动匹配手机DPI
					userImage = (ImageView) this.findViewById(R.id.iv_userimage);
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					widthPixels = dm.widthPixels;
					// Small screens (width 240 px or less) get a 60 x 60 avatar.
					if (widthPixels <= 240) {
						userImage.getLayoutParams().width = 60;
						userImage.getLayoutParams().height = 60;
					}

					// Must precede makeCall, which hands waitHandler to the worker thread.
					initHandler();
					String id = getContactId(phoneNumber);
					Log.d(id + "------CallWaitingActivity----->" + phoneNumber);
					
					updateTotalCalls();

					// Runs once per chronometer tick, showing a remaining count and deciding when
					// to give up.
					chronometer
							.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
								// Starts at DELINE + 1 = 21; each tick shows the count then lowers
								// it.
								private int count = DELINE + 1;
								private boolean isResponsed = false;

								@Override
								public void onChronometerTick(Chronometer ch) {
									// At zero the countdown stops and resets to DELINE; the retry
									// dialog appears only if the server has answered, otherwise
									// the screen just stops counting.
									if (count <= 0) {
										stopChronometer();
										count = DELINE;
										if (responsed) {
											againCall();
										}

									} else {
										if (responsed) {
											// The first tick after a server response lifts the
											// count to 60 once, giving the callback about a
											// minute; isResponsed keeps this from repeating on
											// later retries.
											if (!isResponsed) {
												isResponsed = true;
												count = 60;
											}
											tvWaitMsg
													.setText(Html
															.fromHtml("冀信正在回拨，请注意接听("
																	+ count
																	+ ")"));
										} else {
											tvWaitMsg
													.setText(Html
															.fromHtml("冀信正在发起请求("
																	+ count
																	+ ")"));
										}

										count--;
									}
								}
							});
					makeCall();
				}
			}
		} else {
			UiTools.forwardTargetActivity(this, WelcomeActivity.class, null,
					true);
		}
	}

	/**
	 * 再次请求呼叫
	 */
	private void againCall() {
		// Retrying reuses makeCall, which restarts the chronometer from its current count.
		MyDialog dialog = new MyDialog(this);
		dialog.setMessage("系统回拨失败,是否重试?");
		dialog.setConfirmOnClickListener("重试", true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				makeCall();
			}
		});
		dialog.setCancelOnClickListener("取消", true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

		dialog.show();
	}

	private String filterNumber(String num) {
		// Example: "+86 12345" does not start with "86", loses "+86" to give " 12345", then the
		// space is stripped, leaving "12345"; "%2B8612345" loses "%2B86" and also yields "12345".
		String filteredNum = num;

		if (num.startsWith("86")) {
			filteredNum = num.substring(2);
		}
		if (filteredNum.startsWith("+86")) {
			filteredNum = filteredNum.substring(3);
		}
		// "%2B86" is checked before "%2B" so the country code goes with the encoded plus sign.
		if (filteredNum.startsWith("%2B86")) {
			filteredNum = filteredNum.substring(5);
		}
		if (filteredNum.startsWith("%2B")) {
			filteredNum = filteredNum.substring(3);
		}

		// Removes URL-encoded spaces before every remaining non-digit is dropped.
		filteredNum = filteredNum.replaceAll("\\%20", "");
		String regEx = "[^0-9]"; // 非数字字符

		Pattern p = Pattern.compile(regEx);
		return p.matcher(filteredNum).replaceAll("").trim();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("CallWaitingActivity------->onResume");

		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int cs = mTelephonyMgr.getCallState();
		Log.d("CallState--------------------->" + cs);

		// Returning here with the line idle after the server has answered means the call is over:
		// log it if not yet logged and a ring was seen, then close.
		if (cs == TelephonyManager.CALL_STATE_IDLE && responsed) {
			if (!recording && answerDate > 0) {
				recordingCallLog();
			}

			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("CallWaitingActivity-------->onDestroy");
		// Cancelling makes the worker end through IOCancelledException, which sends a failure with
		// no text, so no dialog appears.
		if (netHandler != null) {
			netHandler.cancelConnection();
		}
		if (map != null) {
			map.recycle();
			map = null;
		}
		if (chronometer != null) {
			chronometer.stop();
			chronometer = null;
		}
		removePhoneListements();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown = false;
		// Before the server answers these keys are swallowed here and never reach the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
			if (responsed) {
				// With no ring yet the user is asked before leaving; after a ring the home screen
				// is opened and this activity is left running.
				if (answerDate <= 0) {
					exitAlert();
				} else {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_HOME);
					this.startActivity(intent);
					onKeyDown = true;
				}
			}
		} else {
			onKeyDown = super.onKeyDown(keyCode, event);
		}
		return onKeyDown;
	}

	private void removePhoneListements() {
		if (phoneStateListener != null) {
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// LISTEN_NONE unregisters the listener; the field is cleared so connectioned can
			// register a new one.
			mTelephonyMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener = null;
		}
	}

	private String getContactId(String phoneNumber) {
		return LocalContactsTools.getContactIdByPhoneNumber(phoneNumber, this.getContentResolver());
	}

	/**
	 * Bumps the stored call count for the number; any error is only logged and the DAO is always
	 * closed.
	 */
	private void updateTotalCalls() {
		MembersDAO dao = null;
		try {
			dao = new MembersDAO(this);
			dao.updateTotalCallsByPhoneNumber(phoneNumber);
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			if (dao != null) {
				dao.close();
			}
		}
	}

	private Bitmap map;

	private void displayImage(String id) {
		byte[] images = LocalContactsTools.getPhotoById(id, this.getContentResolver());

		if (images != null) {
			Bitmap tmpMap = BitmapFactory.decodeByteArray(images, 0, images.length);
			if (tmpMap != null) {
				map = Tools.getRoundedCornerBitmap(tmpMap, 15);
				if (map != null) {
					userImage.setImageBitmap(map);

					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userImage.getLayoutParams();
					if (widthPixels <= 240) {
						lp.width = 60;
						lp.height = 60;
					} else if (widthPixels == 320) {
						lp.width = 120;
						lp.height = 120;
					} else {
						lp.width = 200;
						lp.height = 200;
						lp.topMargin = 80;
					}
				}
				tmpMap.recycle();
			}
		}
	}

	private void makeCall() {
		tvWaitMsg.setVisibility(View.VISIBLE);
		// The message shows the fixed DELINE value, not the live count.
		tvWaitMsg.setText(Html.fromHtml("正在回拨您的电话<br>请注意系统会自动接听来电(" + DELINE + ")"));

		NetPacket packet = new NetPacket();
		packet.setVersion(1);
		packet.setCommand(1);
		Log.d(AccountInfo.MOBILE + "<===============>" + phoneNumber);

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("caller", UserInfoTools.getPhoneNumber(this)));

		ConfigDAO configDAO = new ConfigDAO(this);
		String qx = configDAO.getValueByKey("qx");
		String qc = configDAO.getValueByKey("qc");

		// With config "qx" set to "1" the callee is sent with "88" in front, e.g. "12345" becomes
		// "8812345".
		if (qx.equals("1")) {
			params.add(new BasicNameValuePair("callees", "88" + phoneNumber));
		} else {
			params.add(new BasicNameValuePair("callees", phoneNumber));
		}

		// Config "qc" chooses calltype "1" or "0".
		if (qc.equals("1")) {
			params.add(new BasicNameValuePair("calltype", "1"));
		} else {
			params.add(new BasicNameValuePair("calltype", "0"));
		}
		params.add(new BasicNameValuePair("pin", UserInfoTools.getPin(this)));
		params.add(new BasicNameValuePair("password", UserInfoTools.getPassword(this)));
		// Current time in whole seconds, passed through Tools.SelfEncoder.
		params.add(new BasicNameValuePair("time_sign", Tools.SelfEncoder(String.valueOf(System.currentTimeMillis() / 1000))));

		packet.setParams(params);

		rmct = null;
		// A new worker is created for each attempt; it reports once to waitHandler.
		rmct = new RequestMakeCallThread(packet, waitHandler);
		rmct.start();

		chronometer.setFormat(null);
		// Resetting the base to now restarts the visible timer for this attempt.
		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.start();
	}

	private void initHandler() {
		waitHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// WHAT_FAILED is failure. The text in obj wins over the bundle's "moreMsg". If both are
				// empty, the chronometer stops and no dialog is shown.
				if (msg.what == NetConstant.WHAT_FAILED) {
					stopChronometer();

					String declineText = "";
					Log.d("CallWaitingActivity------------------>WHAT_FAILED");
					if (msg.obj != null) {
						declineText = msg.obj.toString();
						alertMessageAndAttempt(declineText);
					} else {
						Bundle data = msg.getData();
						if (data != null) {
							declineText = data.getString("moreMsg");
							Log.d("CallWaitingActivity------------------>" + declineText);
							if (!Tools.isEmpty(declineText)) {
								alertMessageAndAttempt(declineText);
							}
						}
					}
				} else if (msg.what == NetConstant.WHAT_OK) {
					Log.d("CallWaitingActivity------------------>WHAT_OK");
					int ret = msg.arg1;
					// RequestMakeCallThread sends WHAT_OK only with arg1 = 0.
					if (ret == 0) {
						// Logs immediately with answerDate still 0, giving a zero-length entry and
						// marking recording true.
						recordingCallLog();

						ConfigDAO daoC = new ConfigDAO(CallWaitingActivity.this);
						String acVal = daoC.getValueByKey("ac");
						// Config "ac" equal to "1" selects automatic answering; any other value
						// only tells the user to answer.
						if (acVal.equals("1")) {
							connectioned();
						} else {
							autoconnectioned();
						}
					} else {
						stopChronometer();
						alertMessageAndExit("呼叫失败，请稍后重试！");

					}
				}
			}
		};
	}

	/**
	 * 开始监听来电状态，以便自动接听系统回拨
	 */
	private void connectioned() {
		TextView tv = (TextView) this.findViewById(R.id.waitmsg);
		outgoingStart = System.currentTimeMillis();
		Log.d("TelephonyManager --------------------------->listening");
		// The null check keeps a retry from registering a second listener, while outgoingStart is
		// still reset.
		if (phoneStateListener == null) {
			phoneStateListener = new PhoneStateListenerImpl();
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			mTelephonyMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	/**
	 * 提示用户注意接听系统回拨
	 */
	private void autoconnectioned() {
		TextView tv = (TextView) this.findViewById(R.id.waitmsg);
		if (tv != null) {
			// Both buttons of this dialog close the screen.
			alertMessageAndConnect("呼叫发起成功，请注意接听系统来电！");
		}
	}

	/**
	 * Hands the captured ringing number to the CallLogUtil singleton, then clears it so a later
	 * close does not pass it again.
	 */
	private void finishForResult() {
		if (numberlog != null) {
			CallLogUtil.getInstance().incomingNumber = new String(numberlog);
			numberlog = null;
		}
		finish();
	}

	private void exitAlert() {
		// Here the cancel button leaves and the confirm button keeps waiting.
		final MyDialog dialog = new MyDialog(CallWaitingActivity.this);
		dialog.setMessage("正在等待电话回拨，是否确认退出等待界面？");
		dialog.setCancelOnClickListener("我知道了", true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finishForResult();
			}
		});
		dialog.setConfirmOnClickListener("继续等待", true, new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		setOnCancelListener(dialog);
		dialog.show();
	}

	private void alertMessageAndAttempt(String declineText) {
		final MyDialog dialog = new MyDialog(this);
		dialog.setMessage(declineText);

		// The cancel button leaves; the confirm button sends the request again.
		dialog.setCancelOnClickListener("我知道了", true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finishForResult();
			}
		});
		dialog.setConfirmOnClickListener("再试一下", true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				makeCall();
			}
		});
		setOnCancelListener(dialog);

		dialog.show();
	}

	private void alertMessageAndExit(String declineText) {
		final MyDialog dialog = new MyDialog(this);
		dialog.setMessage(declineText);

		// The confirm button leaves; setmakeCallByLocal puts an ordinary-call button in the cancel
		// slot.
		dialog.setConfirmOnClickListener("我知道了", true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finishForResult();
			}
		});
		setmakeCallByLocal(dialog);
		setOnCancelListener(dialog);

		dialog.show();
	}

	private void alertMessageAndConnect(String declineText) {
		final MyDialog dialog = new MyDialog(this);
		dialog.setMessage(declineText);

		dialog.setCancelOnClickListener("关闭", true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finishForResult();
			}
		});
		dialog.setConfirmOnClickListener("我知道了", true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finishForResult();
			}
		});

		dialog.show();
	}

	private void alertMessageAndPrepaid(String declineText) {
		final MyDialog dialog = new MyDialog(this);
		dialog.setMessage(declineText);

		dialog.setConfirmOnClickListener("立即充值", true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				FrameManager fm = FrameManager.instance();
				if (fm != null) {
					fm.showFrame(FrameManager.FRAME_RECHAREGE, null);
				}
				finish();
			}
		});
		setmakeCallByLocal(dialog);
		setOnCancelListener(dialog);

		dialog.show();
	}

	private void setOnCancelListener(final MyDialog dialog) {
		// Cancelling the dialog by back or touching outside leaves the screen as well.
		dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finishForResult();
			}
		});
	}

	private void setmakeCallByLocal(final MyDialog dialog) {
		// Takes the cancel slot, so it replaces any cancel button set earlier on the same dialog.
		dialog.setCancelOnClickListener("普通电话呼叫", true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				UiTools.makeCallByLocal(CallWaitingActivity.this, phoneNumber);
				finishForResult();
			}
		});
	}

	private void setIKnow(AlertDialog.Builder builder) {
		builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finishForResult();
			}
		});
	}

	private void recordingCallLog() {
		CallLogDAO dao = null;
		Cursor cursor = null;
		try {
			long now = System.currentTimeMillis();
			// The entry is dated at the callback's ring and lasts from then until now; with no ring
			// seen yet it is dated one second before now and lasts 0. The duration is kept between
			// 0 and 6 h (21,600,000 ms).
			long date = answerDate > 0 ? answerDate : now - 1000;
			// Example: a ring at time t and now = t + 90,500 gives dur 90,500 ms in the app
			// database and 90 in the system log after integer division.
			long dur = answerDate > 0 ? now - answerDate : 0;

			if (dur < 0 || dur > (6 * 60 * 60 * 1000)) {
				dur = 0;
			}

			Log.d("recoredCallLog－－－－－> \tNOW" + now + "\tAD:" + answerDate + "\tdur:" + dur);

			dao = new CallLogDAO(this);
			// Written to the app's own table first, then to the system call log.
			dao.insert(name, phoneNumber, String.valueOf(date), String.valueOf(dur));

			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.CACHED_NAME, name);
			values.put(CallLog.Calls.NUMBER, phoneNumber);
			values.put(CallLog.Calls.DATE, date);
			values.put(CallLog.Calls.DURATION, dur / 1000); // the system call log counts seconds
			values.put(CallLog.Calls.TYPE, SystemConfig.CALL_TYPE);
			// NEW = 0 keeps the entry from showing as a new call.
			values.put(CallLog.Calls.NEW, 0);
			this.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);

		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception ignored) {
			}
			if (dao != null) {
				dao.close();
			}
			// In finally, so a failed write still counts as recorded.
			recording = true;
		}
	}

	private void stopChronometer() {
		// Guarded because onDestroy nulls the chronometer.
		if (chronometer != null) {
			chronometer.stop();
			chronometer.setVisibility(View.GONE);
		}
	}

	class PhoneStateListenerImpl extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			long cur = System.currentTimeMillis();
			long dt = cur - outgoingStart;

			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				Log.d("  手机铃声响了，来电号码:" + incomingNumber);
				// The ringing number is kept for finishForResult when the system supplies it.
				if (incomingNumber != null)
					numberlog = incomingNumber;

				wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
				params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				params.width = WindowManager.LayoutParams.WRAP_CONTENT;
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				params.format = PixelFormat.RGBA_8888;
				tv = new TextView(CallWaitingActivity.this);
				tv.setHeight(80);
				tv.setTextSize(20);
				tv.setText("来电号码：" + phoneNumber);

				// Only rings within 20,000 ms of the request are answered: a ring 15 s after
				// connectioned is picked up, one at 25 s is only logged.
				if (dt < AUTO_ACCPT) {
					answerPhoneAidl();
				} else {
					Log.d("---------------->已超过自动接听时间！");
				}
				// Only the first ring sets the start time, so later rings do not shorten the
				// logged duration.
				if (answerDate <= 0) {
					// 设置为已接听
					answerDate = System.currentTimeMillis();

					incoming = true;
				}

				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.d(" 电话被挂起了 ");
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				Log.d(" 手机空闲起来了  ");

				// Only an idle state following a ring closes the screen, and only once.
				if (incoming) {
					incoming = false;
					finishForResult();
				}
				break;
			}
		}
	}

	/**
	 * 通过 TelecomManager 自动接听来电，失败时改用模拟耳机按键
	 */
	private void answerPhoneAidl() {
		// Answers through TelecomManager. Any failure falls back to a simulated headset button.
		try {
			Log.d("answerPhoneAidl------------------>");
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			Log.d("CallState(before)--------------------->" + mTelephonyMgr.getCallState());
			TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
			telecomManager.silenceRinger();
			telecomManager.acceptRingingCall();
			Log.d("answerPhoneAidl------------------>End");
			Log.d("CallState(after)--------------------->" + mTelephonyMgr.getCallState());
			// Two seconds later checkPhoneState falls back to the headset press if the phone is
			// still ringing.
			waitHandler.postDelayed(cpst, 2000);

		} catch (Exception e) {
			Log.e(this.getClass(), e);
			answerPhoneHeadsethook(CallWaitingActivity.this);
		}
	}

	private void answerPhoneHeadsethook(Context context) {
		try {
			Log.d("answerPhoneHeadsethook------------------>");
			// Simulate a press of the headset button to pick up the call
			Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
			// A key-down followed by a key-up forms one press; the ordered broadcasts reach only
			// receivers holding CALL_PRIVILEGED.
			buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
			context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
			Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
			context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
			Log.d("answerPhoneHeadsethook------------------>End");
		} catch (Exception e) {
			Log.e(this.getClass(), e);
		}
	}

	/**
	 * 延时检查电话是否仍在响铃，若是则再次尝试接听
	 */
	class CheckPhoneStateThread implements Runnable {

		@Override
		public void run() {
			checkPhoneState();
		}

	}

	private void checkPhoneState() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int cs = mTelephonyMgr.getCallState();
		Log.d("checkPhoneState--------------------->" + cs);
		// The follow-up attempt uses only the headset press.
		if (cs == TelephonyManager.CALL_STATE_RINGING) {
			answerPhoneHeadsethook(CallWaitingActivity.this);
		}
	}

	class RequestMakeCallThread extends Thread {

		private NetPacket packet;
		private Handler handler;

		public RequestMakeCallThread(NetPacket packet, Handler handler) {
			this.packet = packet;
			this.handler = handler;
		}

		@Override
		public void run() {
			android.os.Message mge = new android.os.Message();
			// Defaults to failure; only a parsed "ret" of 0 turns it into success.
			mge.what = NetConstant.WHAT_FAILED; // 1000:失败, 1001:成功
			Bundle bundle = new Bundle();
			mge.setData(bundle);

			try {
				// Stored in the activity field so the back button and onDestroy can cancel this
				// request.
				netHandler = NetHandlerFactory.createGetToJson(
						CallWaitingActivity.this, (int) CallWaitingActivity.AUTO_ACCPT,
						(int) CallWaitingActivity.AUTO_ACCPT);
				NetPacket response = netHandler
						.doPost(packet, "user/createcall.html?");
				responsed = true;

				if (response == null) {
					Log.e(CallWaitingActivity.class, "网络无响应，请求失败，请稍候重试");
					mge.obj = "网络无响应，请求失败，请稍候重试";
				} else {
					int rc = response.getResponseCode();
					if (rc == NetConstant.HTTP_OK) {
						JSONObject json = response.getResponseData();
						if (json == null) {
							Log.e(RequestMakeCallThread.class,
									"无法连接，请确认网络正常 （错误代码：0001）");
							mge.obj = "无法连接，请确认网络正常 （错误代码：0001）";
						} else {
							String ret = json.getString("ret");

							// A "ret" of up to two characters is read as a code: "0" is success,
							// "7" shows the server's "msg"; a longer value is shown as the message
							// itself, and a non-numeric short one such as "ab" ends in the general
							// failure branch.
							if (ret.length() <= 2) {
								int order = Integer.parseInt(ret);
								if (order == 0) {
									mge.what = NetConstant.WHAT_OK;// 成功
									mge.arg1 = order;
								} else {
									String retMsg = json.getString("msg");
									mge.obj = retMsg;
								}
							} else {
								mge.obj = ret;
							}

						}
					} else {
						// A non-OK HTTP code maps to a text through getCause; extra server text
						// goes in the bundle, though the handler prefers obj when it is set.
						mge.obj = netHandler.getCause(rc);

						String moreMsg = response.getResponseMessage();
						Log.e("RequestMakeCallThread "
								+ response.getResponseCode());
						Log.e("RequestMakeCallThread(MoreMsg) "
								+ moreMsg);
						if (!Tools.isEmpty(moreMsg)) {
							bundle.putString("moreMsg", moreMsg);
						}
					}
				}
			} catch (UnknownHostException e) {
				Log.e(RequestMakeCallThread.class, e);
				mge.obj = "无法连接，请确认网络正常（错误代码：0003）";
			} catch (ClientProtocolException e) {
				Log.e(RequestMakeCallThread.class, e);
				mge.obj = NetConstant.CLIENT_PROTOCOL;
			} catch (IOCancelledException se) {
				// A cancelled request leaves obj empty so no dialog follows.
				Log.e(RequestMakeCallThread.class, se);
			} catch (IOException e) {
				Log.e(RequestMakeCallThread.class, e);
				if (e instanceof SocketTimeoutException
						|| e instanceof ConnectTimeoutException) {
					mge.obj = "连接超时，请确认网络正常（错误代码：0005）";
				} else {
					mge.obj = "无法连接，请确认网络正常（错误代码：0004）";
				}
			} catch (Exception e) {
				Log.e(RequestMakeCallThread.class, e);
				mge.obj = "请求失败，请稍候重试";
				bundle.putString("moreMsg", e.getMessage());
			} finally {
				// finally means every path, including cancellation, reports exactly one message.
				if (handler != null) {
					handler.sendMessage(mge);
				}
			}
		}
	}

}
