/*
 * Static helpers that the app's screens call to move between activities, show toasts and dialogs,
 * place calls, start invites, and use the system contacts, network and keyboard services. Moves to
 * the app's own activities go through the forwardTargetActivity and forwardTargetActivityForResult
 * methods, which build an explicit Intent, attach an optional Bundle, and log failures rather than
 * rethrow them. The call, invite and login helpers fill their Bundle keys and then hand off to
 * those methods. The dialog helpers wrap a message string or string resource in a MyDialog or
 * AlertDialog, with buttons that dismiss and sometimes finish the caller or open MainActivity. The
 * static firstLoginMsg is shared state: parseLoginToast fills it from a login reply and the
 * showDialog close button clears it.
 */
package com.talrivel.call.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.call.R;
import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.db.MembersDAO;
import com.talrivel.call.db.UserInfoBean;
import com.talrivel.call.db.UserInfoDAO;
import com.talrivel.call.net.background.DebugService;
import com.talrivel.call.net.background.talrivelService;
import com.talrivel.call.ui.LoginActivity;
import com.talrivel.call.ui.MainActivity;
import com.talrivel.call.ui.MyDialog;
import com.talrivel.call.ui.call.CallLogDetailActivity;
import com.talrivel.call.ui.call.CallWaitingActivity;
import com.talrivel.call.ui.contact.ChoiceInviteUserAcitvity;
import com.talrivel.call.ui.contact.ContactItem;
import com.talrivel.call.ui.contact.ContactsDetailActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UiTools {
	/**
	 * Each label carries a leading and a trailing space. getPhoneTypeName indexes into this array
	 * out of order, so its switch and this order must change together.
	 */
	private static final String[] TYPE = new String[] { " 手机 ", " 住宅 ", " 单位 "," 其他 ", };

	/**
	 * Reads the saved user through UserInfoDAO and counts the user as logged in only when a record
	 * with a non-null phone number comes back. A read failure is printed and leaves bean null, so
	 * it takes the logged-out path: a toast, a jump to LoginActivity, and a false return. The DAO
	 * is closed in finally whether or not the read threw.
	 */
	public static boolean isLogin(Context context) {
		boolean isLogin = false;
		UserInfoDAO dao = null;
		UserInfoBean bean = null;
		try {
			dao = new UserInfoDAO(context);
			bean = dao.getUserShortInfo();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dao != null) {
				dao.close();
			}
		}
		if (bean == null || bean.getPhoneNumber() == null) {
			showMessage(context, "您还未登录,请先登录!");
			forwardTargetActivity(context, LoginActivity.class, null);
		} else {
			isLogin = true;
		}
		return isLogin;
	}

	/**
	 * The animation is loaded before the toast is shown, so if loading throws, neither the toast
	 * nor the shake happens and the exception is only logged.
	 */
	public static void showEditViewError(Context context, View view,
			String message) {
		try {
			Animation shake = AnimationUtils.loadAnimation(context,
					R.anim.edittx_shape);
			showMessage(context, message);
			view.startAnimation(shake);
		} catch (Exception e) {
			Log.e(e.getClass(), e);
		}
	}

	/**
	 * 日志回传
	 * 
	 * @param log
	 * @param context
	 */
	public static void uploadError(final String log, final Context context,
			final DebugService.OnUploadListerner listen) {
		// Each call starts its own thread, so the upload never runs on the caller's thread. An
		// empty log still starts the thread but does nothing. The listener is passed to
		// DebugService as given.
		new Thread() {
			public void run() {
				if (!Tools.isEmpty(log)) {
					DebugService debugService = new DebugService(context);
					debugService.uploadingDebug(log, listen);
				}
			}
		}.start();
	}

	/**
	 * Uses the window token of whichever view holds focus; if no view has focus, the keyboard is
	 * left alone.
	 */
	public static void hideKeyboard(Activity act) {
		try {
			InputMethodManager imm = (InputMethodManager) act
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = act.getCurrentFocus();
			if (view != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the Activity form but keyed to the given view's window token, so it works from a
	 * plain Context; a null view does nothing.
	 */
	public static void hideKeyboard(Context context, View edittext) {
		try {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (edittext != null) {
				imm.hideSoftInputFromWindow(edittext.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks which of a contact's numbers to invite. No numbers shows an alert, one number goes
	 * straight to the invite screen, and several open a chooser list. Callers whose argument is
	 * statically an ArrayList bind to the ArrayList overload further down, not to this one.
	 */
	public static void inviteUser(final Activity curr,
			final List<ContactItem> phoneList, final String name) {
		if (phoneList != null) {
			int size = phoneList.size();
			if (size == 0) {
				alertMessage(curr, name + ":此联系人没有电话号码!");
			} else if (size == 1) {
				ContactItem item = phoneList.get(0);
				// With a single number, the item's own name is passed rather than the name
				// argument.
				forwardInviteActivity(curr, item.phoneNumber, item.name);
			} else {
				ArrayList<HashMap<String, Object>> tmpList = new ArrayList<HashMap<String, Object>>(
						size);
				for (int i = 0; i < size; i++) {
					ContactItem item = phoneList.get(i);
					HashMap<String, Object> tmpMap = new HashMap<String, Object>(
							2);
					// Only the number is mapped, to tv_number; unlike the ArrayList overload, no
					// type icon is set.
					tmpMap.put("message", item.phoneNumber);
					tmpList.add(tmpMap);
				}
				SimpleAdapter listItemAdapter = new SimpleAdapter(curr, tmpList,
						R.layout.choosenumberitem, new String[] {
								"message" }, new int[] {
								R.id.tv_number });
				AlertDialog.Builder builder = new AlertDialog.Builder(curr)
						.setTitle("选择邀请号码")
						.setIcon(R.drawable.dialogicon).setAdapter(
								listItemAdapter,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										// which is the row position, and rows were built in list
										// order, so it indexes phoneList directly.
										ContactItem item = phoneList
												.get(which);
										forwardInviteActivity(curr,
												item.phoneNumber, name, -1);
										// Detail screens are closed after the pick, so going back
										// from the invite screen skips them.
										if (curr instanceof ContactsDetailActivity
												|| curr instanceof CallLogDetailActivity) {
											curr.finish();
										}
									}
								});
				builder.create().show();
			}
		}
	}

	/**
	 * Wraps the single number and name in one-element lists under keys "n" and "p", then opens
	 * ChoiceInviteUserAcitvity while keeping curr alive.
	 */
	public static void forwardInviteActivity(Activity curr, String number,
			String name, int userType) {
		Bundle data = new Bundle();
		ArrayList<String> names = new ArrayList<String>();
		names.add(name);
		ArrayList<String> pns = new ArrayList<String>();
		pns.add(number);
		data.putStringArrayList("n", names);
		data.putStringArrayList("p", pns);
		UiTools.forwardTargetActivity(curr, ChoiceInviteUserAcitvity.class,
				data, false);
	}

	/**
	 * Flag 0 asks for the keyboard without SHOW_IMPLICIT or SHOW_FORCED.
	 */
	public static void diaplyKeyboard(Context context, View edittext) {
		try {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(edittext, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 使用拨号程序拨号
	 * 
	 * @param act
	 * @param phoneNumber
	 */
	public static void makeCallByLocal(Activity act, String phoneNumber) {
		try {
			// Everything from the first '(' onward is dropped and the rest is trimmed:
			// "13800000000 (mobile)" becomes "13800000000". A number with no '(' is used as is.
			int index = phoneNumber.indexOf('(');
			String tmpPN = null;
			if (index != -1) {
				tmpPN = phoneNumber.substring(0, index).trim();
			} else {
				tmpPN = phoneNumber;
			}
			// ACTION_CALL dials at once without showing the dialer, which needs the CALL_PHONE
			// permission. A refusal or a null number ends in the catch and is only printed.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ tmpPN));
			act.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a ContactsContract phone type to its label; any type other than home, mobile or work,
	 * such as TYPE_FAX, gets the " 其他 " label.
	 */
	public static String getPhoneTypeName(int type) {
		String typeName = "";
		switch (type) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			typeName = TYPE[1];
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			typeName = TYPE[0];
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			typeName = TYPE[2];
			break;
		default:
			typeName = TYPE[3];
			break;
		}
		return typeName;
	}

	/**
	 * 拨打电话
	 * 
	 * @param number
	 * @param act
	 */
	public static void makeCall(String number, String name, Activity act) {
		// Uses the same '(' trimming as makeCallByLocal, then starts the in-app call screen for a
		// result under request code 114, so act's onActivityResult must check for 114. "moreMsg"
		// carries the start time in epoch milliseconds.
		String pn = number;
		try {
			int index = pn.indexOf('(');
			if (index != -1) {
				pn = pn.substring(0, index).trim();
			}
			Bundle data = new Bundle();
			data.putString("key", pn);
			data.putString("message", name);
			data.putLong("moreMsg", System.currentTimeMillis());
			UiTools.forwardTargetActivityForResult(act,
					CallWaitingActivity.class, data, false,
					114);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Pending login reminder, set by parseLoginToast when a reply carries "remind" and cleared
	 * only by the close button of showDialog. Because it is static, it lasts for the process and
	 * is shared by every screen.
	 */
	public static String firstLoginMsg;

	/**
	 * Asks for confirmation in a bottom-anchored dialog before calling. The confirm button opens
	 * CallWaitingActivity with the same "key" and "message" extras as the Activity overload, but
	 * with no "moreMsg" and no request code.
	 */
	public static void makeCall(final Context context, final String pn,
			final String name) {
		final Dialog dialog = new Dialog(context,
				R.style.dialog_call);
		dialog.getWindow().setGravity(Gravity.BOTTOM); //此处可以设置dialog显示的位置  
		dialog.setContentView(R.layout.dialog_call);
		TextView tvPhoneNum = (TextView) dialog
				.findViewById(R.id.tv_call_phone_num);
		// The literal text "null" counts as no name, so the number is shown instead.
		if (Tools.isEmpty(name) || "null".equals(name)) {
			tvPhoneNum.setText("呼叫: " + pn);
		} else {
			tvPhoneNum.setText("呼叫: " + name);
		}
		Button btn_call_on = (Button) dialog.findViewById(R.id.btn_call_on);
		Button btn_call_off = (Button) dialog.findViewById(R.id.btn_call_off);
		btn_call_on.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("makeCall:phoneNum="+pn);
				Bundle data = new Bundle();
				data.putString("key", pn);
				data.putString("message", name);
				UiTools.forwardTargetActivity(context, CallWaitingActivity.class, data);
				// Both buttons dismiss, so the dialog does not stay open once a choice is made.
				dialog.dismiss(); 
			}
		});
		btn_call_off.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss(); 
			}
		});
		
		dialog.show();
	} 
	

	/**
	 * Lets the system pick any app for the URL; with no such app or a bad URL, the exception is
	 * printed and nothing opens.
	 */
	public static void openBrowesr(Activity act, String url) {
		try {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_uri_browsers = Uri.parse(url);
			intent.setData(content_uri_browsers);
			act.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void hideTitle(Activity act) {
		try {
			// Must run before the activity's setContentView; a later call makes the platform
			// throw, which is caught here and leaves the title bar in place.
			act.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showPassword(EditText txt, boolean isChecked) {
		if (txt != null) {
			// Unchecked gives class text with the password variation, so input is masked. Checked
			// gives class text with the visible-password variation.
			txt.setInputType(!isChecked ? InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD
					: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}

	/**
	 * 生成ProgressDialog
	 * 
	 * @param activity
	 *            处理消息的activity
	 * @param message
	 *            自定义消息
	 * @return ProgressDialog
	 */
	public static ProgressDialog makeProgressDialog(Activity activity,
			String message) {
		// Spinner style and cancelable with back. The dialog is returned unshown, so the caller
		// decides when to show and dismiss it.
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * 跳转Activity
	 * 
	 * @param curr
	 *            当前Context
	 * @param targetActivity
	 *            目标Activity
	 * @param data
	 *            携带的Bundle参数
	 */
	public static void forwardTargetActivity(Context curr,
			Class targetActivity, Bundle data) {
		// Works from any Context. Failures, such as a target that is not registered, are logged
		// against curr's class instead of thrown.
		try {
			Intent intent = new Intent();
			intent.setClass(curr, targetActivity);
			if (data != null) {
				intent.putExtras(data);
			}
			curr.startActivity(intent);
		} catch (Exception e) {
			Log.e(curr.getClass(), e);
		}
	}

	/**
	 * 跳转Activity
	 * 
	 * @param curr
	 *            当前Activity
	 * @param targetActivity
	 *            目标Activity
	 * @param data
	 *            携带的Bundle参数
	 * @param finish
	 *            是否终止curr
	 */
	public static void forwardTargetActivity(Activity curr,
			Class targetActivity, Bundle data, boolean finish) {
		try {
			Intent intent = new Intent();
			intent.setClass(curr, targetActivity);
			if (data != null) {
				intent.putExtras(data);
			}
			curr.startActivity(intent);
			// finish runs after startActivity, so curr leaves the back stack once the target has
			// been launched.
			if (finish) {
				curr.finish();
			}
		} catch (Exception e) {
			Log.e(curr.getClass(), e);
		}
	}

	/**
	 * 跳转Activity 需要Result
	 * 
	 * @param curr
	 *            当前Activity
	 * @param targetActivity
	 *            目标Activity
	 * @param data
	 *            携带的Bundle参数
	 * @param finish
	 *            是否终止curr
	 */
	public static void forwardTargetActivityForResult(Activity curr,
			Class targetActivity, Bundle data, boolean finish, int requestCode) {
		try {
			Intent intent = new Intent();
			intent.setClass(curr, targetActivity);
			if (data != null) {
				intent.putExtras(data);
			}
			// The requestCode comes back in curr's onActivityResult; makeCall uses 114.
			curr.startActivityForResult(intent, requestCode);
			if (finish) {
				curr.finish();
			}
		} catch (Exception e) {
			Log.e(curr.getClass(), e);
		}
	}

	/**
	 * 弹窗通知
	 * 
	 * @param curr
	 * @param message
	 *            消息实体
	 */
	public static MyDialog alertMessage(final Activity curr, int message) {
		// Both buttons only dismiss. The dialog is returned so the caller can keep a handle, and
		// it is filled and shown only when curr is non-null.
		final MyDialog dialog = new MyDialog(curr);
		if (curr != null) {
			// The int is a string resource id, looked up for the text. The same holds for the
			// other int overloads below.
			dialog.setMessage(curr.getString(message));
			dialog.setCancelOnClickListener("取消", false, new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setConfirmOnClickListener("确定", true, new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		return dialog;
	}

	/**
	 * 弹窗通知
	 * 
	 * @param curr
	 * @param message
	 *            消息实体
	 */
	public static MyDialog alertMessage(final Context curr, String message) {

		// Context form taking literal text instead of a resource id; both buttons only dismiss.
		final MyDialog dialog = new MyDialog(curr);
		if (curr != null) {
			dialog.setMessage(message);
			dialog.setCancelOnClickListener("取消", false, new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setConfirmOnClickListener("确定", true, new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		return dialog;
	}

	/**
	 * Confirm dismisses and then opens MainActivity through the Context overload of
	 * forwardTargetActivity; cancel only dismisses.
	 */
	public static MyDialog alertMessageTomain(final Context curr, String message) {

		final MyDialog dialog = new MyDialog(curr);
		if (curr != null) {
			dialog.setMessage(message);
			dialog.setCancelOnClickListener("取消", false, new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setConfirmOnClickListener("确定", true, new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					UiTools.forwardTargetActivity(curr, MainActivity.class,
							null);
				}
			});
			dialog.show();
		}
		return dialog;
	}

	/**
	 * Both buttons dismiss and finish curr, so the screen closes whichever one is pressed.
	 * String.valueOf turns a null message into the text "null".
	 */
	public static MyDialog alertMessageOrFinish(final Activity curr,
			String message) {

		final MyDialog dialog = new MyDialog(curr);
		if (curr != null) {
			dialog.setMessage(String.valueOf(message));
			dialog.setCancelOnClickListener("取消", true, new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					curr.finish();
				}
			});
			dialog.setConfirmOnClickListener("确定", true, new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					curr.finish();
				}
			});
			dialog.show();
		}
		return dialog;
	}

	/**
	 * Unlike the String overload, only confirm finishes curr; cancel just dismisses.
	 */
	public static MyDialog alertMessageOrFinish(final Activity curr, int message) {

		final MyDialog dialog = new MyDialog(curr);
		if (curr != null) {
			dialog.setMessage(curr.getString(message));
			dialog.setCancelOnClickListener("取消", false, new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setConfirmOnClickListener("确定", true, new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					curr.finish();
				}
			});
			dialog.show();
		}
		return dialog;
	}

	/**
	 * Behaves like alertMessage with a string resource id: it shows only when curr is non-null,
	 * and both buttons only dismiss.
	 */
	public static MyDialog alertMessageById(Activity curr, int message) {

		final MyDialog dialog = new MyDialog(curr);
		if (curr != null) {
			dialog.setMessage(curr.getString(message));
			dialog.setCancelOnClickListener("取消", false, new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setConfirmOnClickListener("确定", true, new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		return dialog;
	}

	/**
	 * Returns a builder preset with title, message and the app icon, but with no buttons and not
	 * yet shown; callers add buttons and call show. Here both ints are string resource ids.
	 */
	public static AlertDialog.Builder BuildAlertDialog(Activity curr, int titleId,
			int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(curr).setTitle(titleId)
				.setMessage(messageId).setIcon(R.drawable.dialogicon);
		return builder;
	}

	public static AlertDialog.Builder BuildAlertDialog(Activity curr, String title,
			int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(curr).setTitle(title)
				.setMessage(message).setIcon(R.drawable.dialogicon);
		return builder;
	}

	public static AlertDialog.Builder BuildAlertDialog(Activity curr, String title,
			String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(curr).setTitle(title)
				.setMessage(message).setIcon(R.drawable.dialogicon);
		return builder;
	}

	public static void forwardBrowser(Activity curr, String url) {
		Intent it = new Intent("android.intent.action.VIEW", Uri.parse(url));
		// 强制打开native browser; a device without it opens the link in its own browser.
		it.setClassName("com.android.browser",
				"com.android.browser.BrowserActivity");
		try {
			curr.startActivity(it);
		} catch (ActivityNotFoundException e) {
			// Clearing the explicit component turns the intent back into an implicit VIEW. If no
			// app handles that either, the ActivityNotFoundException from this second call reaches
			// the caller.
			it.setComponent(null);
			curr.startActivity(it);
		}
	}

	/**
	 * ArrayList overload of the chooser. Its rows also show a type icon, a pick does not finish
	 * curr, and the single-number path passes the name argument rather than the item's name.
	 */
	public static void inviteUser(final Activity curr,
			final ArrayList<ContactItem> phoneList, final String name) {
		if (phoneList != null) {
			int size = phoneList.size();
			if (size == 0) {
				alertMessage(curr, name + ":此联系人没有电话号码!");
			} else if (size == 1) {
				ContactItem item = phoneList.get(0);
				forwardInviteActivity(curr, item.phoneNumber, name);
			} else {
				ArrayList<HashMap<String, Object>> tmpList = new ArrayList<HashMap<String, Object>>(
						size);
				for (int i = 0; i < size; i++) {
					ContactItem item = phoneList.get(i);
					HashMap<String, Object> tmpMap = new HashMap<String, Object>(
							2);
					// Paired with "message" and bound to iv_type and tv_number, in the same order
					// as the from and to arrays below.
					tmpMap.put("key", getImageIdByType(item.numberType));
					tmpMap.put("message", item.phoneNumber);
					tmpList.add(tmpMap);
				}
				SimpleAdapter listItemAdapter = new SimpleAdapter(curr, tmpList,
						R.layout.choosenumberitem, new String[] { "key",
								"message" }, new int[] { R.id.iv_type,
								R.id.tv_number });
				AlertDialog.Builder builder = new AlertDialog.Builder(curr)
						.setTitle("选择邀请号码")
						.setIcon(R.drawable.dialogicon).setAdapter(
								listItemAdapter,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										ContactItem item = phoneList
												.get(which);
										forwardInviteActivity(curr,
												item.phoneNumber, name);
									}
								});
				builder.create().show();
			}
		}
	}

	/**
	 * Returns the same drawable for every type; the argument is not read.
	 */
	public static int getImageIdByType(int type) {
		return R.drawable.newslist;
	}

	public static void forwardInviteActivity(Activity curr, String number,
			String name) {
		Bundle data = new Bundle();
		ArrayList<String> names = new ArrayList<String>();
		names.add(name);
		ArrayList<String> pns = new ArrayList<String>();
		pns.add(number);
		data.putStringArrayList("n", names);
		data.putStringArrayList("p", pns);
		UiTools.forwardTargetActivity(curr, ChoiceInviteUserAcitvity.class,
				data, false);
	}

	/**
	 * Starts the address-book upload in the app's background service when there is no local
	 * address book yet, or when the saved init state is anything other than "2". For example,
	 * total 150 with state "1" starts it, total 150 with state "2" skips it, and total 0 starts it
	 * without reading the state.
	 */
	public static void startSyncAddrBook(Context curr) {
		MembersDAO dao = null;
		ConfigDAO cdao = null;
		try {
			Log.d("startSyncAddrBook------------------>");
			dao = new MembersDAO(curr);
			int total = dao.getAddrBookTotal();
			Log.d("startSyncAddrBook(total)------------------>" + total);
			boolean isStartService = false;
			if (total <= 0) {
				isStartService = true;
			} else {
				cdao = new ConfigDAO(curr);
				String tmpState = cdao.getValueByKey("addrbookinitstate");
				Log.d("startSyncAddrBook(tmpState)------------------>"
						+ tmpState);
				// 只有状态为"2"时不再同步
				if (tmpState == null || !tmpState.equals("2")) {
					isStartService = true;
				}
			}
			Log.d("isStartService------------------>" + isStartService);
			if (isStartService) {
				// setPackage limits the action to this app's own service, which newer Android
				// versions require for service intents.
				Intent intent = new Intent(talrivelService.SERVICE_NAME).setPackage(curr.getPackageName());
				intent.putExtra("key", talrivelService.DO_UPLOAD_ADDR_BOOK);
				curr.startService(intent);
			}
		} catch (Exception e) {
			Log.e(curr.getClass(), e);
		} finally {
			// The config DAO exists only when total was positive, so both closes are null-guarded.
			if (cdao != null) {
				cdao.close();
			}
			if (dao != null) {
				dao.close();
			}
		}
	}

	/**
	 * Expects the downloaded file at path/talrivel.apk; for example, path "/sdcard/dl" gives
	 * "/sdcard/dl/talrivel.apk".
	 */
	public static void update(Context context, String path, int version) {
		String fileName = path + "/" + "talrivel.apk";
		chmod("644", fileName);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + fileName),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	public static void chmod(String permission, String path) {
		try {
			// exec starts chmod as a separate process and returns without waiting for it to
			// finish.
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void stopApp(Context contex) {
		// On API 7 and below, restartPackage stops the app's package. Later versions send the user
		// to the home screen and then System.exit ends the process.
		if (SystemConfig.SDK_VERSION <= Build.VERSION_CODES.ECLAIR_MR1) {
			ActivityManager am = (ActivityManager) contex
					.getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage(contex.getPackageName());
		} else {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			// NEW_TASK is needed because contex may not be an Activity.
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			contex.startActivity(startMain);
			System.exit(0);
		}
	}

	/**
	 * Refreshes a displayed call-time column. For each row with a positive timestamp under key,
	 * Tools.getdays renders it and the text is stored under callTime. Each non-null row must hold
	 * a Long under key.
	 */
	public static void resetCallDate(
			ArrayList<HashMap<String, Object>> listItem, String callTime,
			String key, SimpleAdapter listItemAdapter) {
		if (listItem != null) {
			for (int i = listItem.size() - 1; i >= 0; i--) {
				HashMap<String, Object> tmpMap = listItem.get(i);
				if (tmpMap != null) {
					long date = (Long) tmpMap.get(key);
					if (date > 0) {
						String dateStr = Tools.getdays(date);
						tmpMap.put(callTime, dateStr);
					}
				}
			}
			// Called once after the loop rather than once per row, so the list redraws a single
			// time.
			listItemAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 检查网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Returns true as soon as any network reports CONNECTED. A missing ConnectivityManager
		// shows a toast and falls through to false, as does an empty or null network list.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) {
			Toast.makeText(context, "无法获取网络状态！", Toast.LENGTH_SHORT)
					.show();
		} else {
			NetworkInfo[] info = cm.getAllNetworkInfo();

			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * @param context
	 * @param msg 信息实体
	 */
	public static void showDialog(Context context, String msg) {
		// Nothing is shown for an empty message.
		if (!Tools.isEmpty(msg)) {
			final MyDialog dialog = new MyDialog(context);

			if (context != null) {
				dialog.setMessage(msg);
				dialog.setCancelOnClickListener("取消", false,new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setConfirmOnClickListener("关闭", true,new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						// Closing clears the shared reminder, so it is consumed once dismissed;
						// cancel leaves it set.
						firstLoginMsg = null;
					}
				});
				dialog.show();
			}
		}
	}
	
	/**
	 * @param json
	 */
	public static void parseLoginToast(JSONObject json){
		try {
			if(json!=null){
				// Without "remind", firstLoginMsg keeps whatever value it already had.
				if(json.has("remind")){
					firstLoginMsg = json.getString("remind");					
					Log.e("firstLoginMsg-------->"+firstLoginMsg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Inflates the my_toast layout into a custom toast, centered with a vertical offset of
	 * SystemConfig.NAVIGATE_BAR_Y. A null context shows nothing, and inflate failures are logged.
	 */
	public static void showMessage(Context context, String message) {
		if (context != null) {
			try {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout tmp = (LinearLayout) inflater.inflate(
						R.layout.my_toast, null);
				TextView tvMessage = (TextView) tmp
						.findViewById(R.id.tvMessage);
				tvMessage.setText(message);
				Toast myToast = new Toast(context);
				myToast.setDuration(Toast.LENGTH_SHORT);
				myToast.setGravity(Gravity.CENTER, 0,
						SystemConfig.NAVIGATE_BAR_Y);
				myToast.setView(tmp);
				myToast.show();
			} catch (Exception e) {
				Log.e(context.getClass(), e);
			}
		}
	}

	/**
	 * 更新 /联系人
	 * 
	 * @param phoneNumber
	 * @param raw_contact_id
	 * @return
	 */
	public static boolean updateContact(Context context, String phoneNumber,
			String raw_contact_id) {
		// Adds phoneNumber as a new mobile-number row on the raw contact and leaves existing
		// numbers unchanged. Returns true only if applyBatch returns without throwing.
		boolean isOk = false;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ContentProviderOperation.Builder builder;
			// 生成联系人电话号码数据,关联到原始联系人
			builder = ContentProviderOperation
					.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
			// 关联到原始联系人数据的Id
			builder.withValue(
					android.provider.ContactsContract.Data.RAW_CONTACT_ID,
					raw_contact_id);
			// 指定数据的MimeType也就是类型：电话号码
			builder.withValue(
					android.provider.ContactsContract.Data.MIMETYPE,
					android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			// 电话号码
			builder.withValue(
					android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
					phoneNumber);
			// 类型为手机
			builder.withValue(
					android.provider.ContactsContract.CommonDataKinds.Phone.TYPE,
					android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			ops.add(builder.build());
			// 执行提交
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					ops);
			isOk = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOk;
	}

	/**
	 * Opens the contacts insert screen with the number prefilled as mobile and with empty name,
	 * email and company. The result comes back to context under request code 1.
	 */
	public static void addContact(Activity context, String pn) {
		Intent it = new Intent("android.intent.action.INSERT");
		it.setType("vnd.android.cursor.dir/person");
		it.putExtra("name", "");
		it.putExtra("phone", pn);
		it.putExtra("phone_type", android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		it.putExtra("email", "");
		it.putExtra("company", "");
		context.startActivityForResult(it, 1);
	}

	/**
	 * Uses ContactsContract's insert action with a single-contact type, prefills only the phone
	 * extra, and expects no result.
	 */
	public static void addContactOld(Activity context, String pn) {
		Intent intent = new Intent(
				android.provider.ContactsContract.Intents.Insert.ACTION);

		intent.setType("vnd.android.cursor.item/contact");
		// 在Extra字段添加要增加的手机号
		intent.putExtra("phone", pn);

		context.startActivity(intent);
	}
}
