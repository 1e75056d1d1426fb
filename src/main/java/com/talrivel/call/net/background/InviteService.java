/*
 * Sends invitation SMS messages to a list of phone numbers and reports the numbers it sent to a
 * server. inviting first checks for a SIM and a network connection, showing a dialog that explains
 * whichever is missing; otherwise showDialog builds a cancellable progress dialog and sendSMS
 * sends one message per valid number, listens for the sent result, and starts SubmitIntiveDataTask
 * with the numbers joined by ':'. If the server accepts the upload, startPlanService schedules a
 * follow-up service alarm. If it does not, the numbers are saved through InviteUserDAO and a
 * service is started to upload them later. In both cases sumbited shows the success dialog. The
 * receiver field is shared between sendSMS and the receiver, which unregisters itself.
 */
package com.talrivel.call.net.background;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.gsm.SmsManager;
import android.view.View;

import com.talrivel.call.base.NetConstant;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.db.InviteUserDAO;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.ui.MyDialog;
import com.talrivel.call.utils.FeixunDialog;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InviteService {
	/**
	 * Action strings for the sent and delivered PendingIntents; only the sent action has a
	 * receiver registered here.
	 */
	public static final String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	public static final String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
	/**
	 * Hosts every dialog and is finished by the success dialog's exit button.
	 */
	private Activity context;
	private PendingIntent pendingIntent;
	/**
	 * Receiver for the current send batch; null once unregistered.
	 */
	private SMSBroadcastReceiver receiver;

	public InviteService(Activity context) {
		this.context = context;
	}

	public void inviting(final List<String> pns, final String sendMsg) {
		// An empty IMSI is treated as having no usable SIM, so nothing is sent.
		String currentIMSI = Tools.getSIMIMSI(context.getSystemService(Context.TELEPHONY_SERVICE));
		if (Tools.isEmpty(currentIMSI)) {
			String message = null;
			// The airplane-mode setting is read with default 0, and only the value 1 selects the
			// airplane-mode message; any other value falls through to the insert-SIM message.
			if (android.provider.Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
				message = "要进行发送短信，请先关闭飞行模式!";
			}
			if (message == null) {
				message = "要进行发送短信，请先插入SIM卡!";
			}
			final MyDialog dialog = new MyDialog(context);
			dialog.setMessage(message);
			dialog.setCancelOnClickListener("取消", false, new android.view.View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.setConfirmOnClickListener("我知道了", true, new android.view.View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			// The network is checked only once a SIM is present, because the server upload follows
			// the SMS sending.
			if (!UiTools.isNetworkAvailable(context)) {
				final MyDialog diag = new MyDialog(context);
				diag.setMessage("当前没有网络连接支持，请您确认是否已开启GPRS或WIFI网络连接？");
				diag.setCancelOnClickListener("取消", true, new android.view.View.OnClickListener() {
					public void onClick(View v) {
						diag.dismiss();
					}
				});
				diag.setConfirmOnClickListener("确定", true, new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						diag.dismiss();
						// Opens the system wireless settings screen through an explicit component;
						// the invite is not resumed when the user returns.
						Intent mIntent = new Intent("/");
						ComponentName comp = new ComponentName("com.android.settings",
								"com.android.settings.WirelessSettings");
						mIntent.setComponent(comp);
						mIntent.setAction("android.intent.action.VIEW");
						context.startActivity(mIntent);
					}
				});
				diag.show();
			} else {
				showDialog(pns, sendMsg);
			}
		}
	}

	private void showDialog(final List<String> pns, final String sendMsg) {
		// cancel closes at once when no handler is set. While the handler has not responded, it
		// asks for confirmation first. Once the handler has responded, cancel does nothing.
		// netHandler belongs to FeixunDialog and is set by sendSMS.
		final FeixunDialog feixunDialog = new FeixunDialog(context) {
			@Override
			public void cancel() {
				if (netHandler == null) {
					super.cancel();
				} else {
					if (!netHandler.isResponsed()) {
						final MyDialog dialog = new MyDialog(InviteService.this.context);
						dialog.setMessage("您将取消同步请求，系统无法向您赠送时长，确定要取消吗？");
						dialog.setCancelOnClickListener("取消", true,
								new android.view.View.OnClickListener() {
									public void onClick(View v) {
										dialog.dismiss();
									}
								});

						dialog.setConfirmOnClickListener("确定", true,
								new android.view.View.OnClickListener() {
									public void onClick(View v) {
										dialog.dismiss();
										needCancel();
									}

								});
						dialog.show();
					}
				}
			}

			// Closes the dialog, aborts the connection and clears the handler, so a later cancel
			// goes straight to super.cancel().
			private void needCancel() {
				super.cancel();
				if (netHandler != null) {
					netHandler.cancelConnection();
					netHandler = null;
				}
			}
		};
		feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		feixunDialog.setMessage("邀请短信正在发送中...");
		feixunDialog.setCancelable(true);
		// The dialog is not shown here; sendSMS shows it only when at least one number was
		// accepted.
		sendSMS(pns, sendMsg, feixunDialog);
	}

	private void sendSMS(List<String> pns, final String message, final FeixunDialog dialog) {
		// One handler is shared by the dialog, for cancelling, and by the task, for posting.
		final INetHandler netHandler = NetHandlerFactory.createPostToJson(context);
		dialog.setNetHandler(netHandler);
		final SmsManager sms = SmsManager.getDefault();
		// Both PendingIntents use request code 0, so every message in the batch reports through
		// the same intents.
		final PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(
				SENT_SMS_ACTION), 0);
		final PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0, new Intent(
				DELIVERED_SMS_ACTION), 0);
		// The receiver is registered before any message is sent. It unregisters on its first
		// broadcast, so it handles only one sent result per batch.
		receiver = new SMSBroadcastReceiver(netHandler, dialog);
		context.registerReceiver(receiver, new IntentFilter(SENT_SMS_ACTION));
		StringBuffer allPn = new StringBuffer();
		// Empty numbers, and numbers that fail isGlobalPhoneNumber after filtering, are skipped
		// silently. Accepted numbers A and B become "A:B".
		for (int i = 0, l = pns.size(); i < l; i++) {
			String tmpPn = pns.get(i);
			if (!Tools.isEmpty(tmpPn)) {
				tmpPn = Tools.filterNumber(tmpPn);
				if (PhoneNumberUtils.isGlobalPhoneNumber(tmpPn)) {
					Log.d(new StringBuilder(tmpPn).append("------------>").append(message)
							.toString());
					sms.sendTextMessage(tmpPn, null, message, sentPI, deliverPI);
					if (allPn.length() > 0) {
						allPn.append(':');
					}
					allPn.append(tmpPn);
				}
			}
		}
		// With no accepted number, neither the dialog nor the upload task starts.
		if (allPn.length() > 0) {
			dialog.show();
			// The numbers reach the task twice: doInBackground reads the execute parameter and
			// onPostExecute reads the constructor field.
			SubmitIntiveDataTask task = new SubmitIntiveDataTask(dialog, netHandler, allPn);
			task.execute(allPn);
		}
	}

	/**
	 * Shown after a confirmed upload and after the local fallback; the cancel button keeps the
	 * activity open, and exit finishes it.
	 */
	private void sumbited() {
		final MyDialog dialog = new MyDialog(context);
		dialog.setMessage("邀请成功！对方通话或充值您可以获得更多赠送时长！");
		dialog.setCancelOnClickListener("取消", false, new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setConfirmOnClickListener("退出", true, new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				context.finish();
			}
		});
		dialog.show();
	}

	private void startInviteService() {
		// Targets the service by its action within this app's package and asks it to upload the
		// invited users stored by InviteUserDAO.
		Intent tmp = new Intent(talrivelService.SERVICE_NAME).setPackage(context.getPackageName());
		tmp.putExtra("key", talrivelService.DO_UPLOAD_INVITED_USER);
		context.startService(tmp);
	}

	/**
	 * On RESULT_OK the progress dialog is left to the upload task; every error code shows an alert
	 * and dismisses the dialog.
	 */
	class SMSBroadcastReceiver extends BroadcastReceiver {
		private INetHandler netHandler;
		private FeixunDialog dialog;

		public SMSBroadcastReceiver(INetHandler netHandler, final FeixunDialog dialog) {
			this.netHandler = netHandler;
			this.dialog = dialog;
		}

		@Override
		public void onReceive(Context _context, Intent _intent) {
			Log.d("------------------->" + "onReceive");
			// Unregistering first makes this receiver handle a single broadcast.
			InviteService.this.unregisterReceiver();
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				Log.d("SMS sent success actions");
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				UiTools.alertMessage(context, "抱歉，您手机的移动信号已关闭，请打开！");
				dialog.dismiss();
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				UiTools.alertMessage(context, "抱歉，短信在发送过程中发生PDU错误，请稍候重试！");
				dialog.dismiss();
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				UiTools.alertMessage(context, "抱歉，无法获取发送短信的服务，请稍候重试！");
				dialog.dismiss();
				break;
			default:
				UiTools.alertMessage(context, "抱歉，短信发送失败，请稍候重试！");
				dialog.dismiss();
				break;
			}
		}
	}

	/**
	 * Posts the invited numbers with the user's own phone number. The Boolean result chooses
	 * between the success path and the local save.
	 */
	class SubmitIntiveDataTask extends AsyncTask<StringBuffer, Integer, Boolean> {
		private FeixunDialog dialog;
		private INetHandler netHandler;
		private StringBuffer data;

		public SubmitIntiveDataTask(FeixunDialog dialog, INetHandler netHandler, StringBuffer data) {
			this.dialog = dialog;
			this.netHandler = netHandler;
			this.data = data;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(StringBuffer... params) {
			boolean result = false;
			try {
				NetPacket request = new NetPacket();
				List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
				// "Invite" carries the colon-joined numbers, and "Phone" carries the user's number
				// from UserInfoTools.
				paramList.add(new BasicNameValuePair("Invite", params[0].toString()));
				Log.d("upload------------->" + params[0].toString());
				paramList.add(new BasicNameValuePair("Phone", UserInfoTools
						.getPhoneNumber(context)));
				request.setParams(paramList);
				NetPacket response = netHandler.doPost(request, NetConstant.URL_UPLOAD_INVITED);
				// A null response, a non-200 status, a null body or an error "ret" all leave
				// result false, which triggers the local save.
				if (response == null) {
					// 网络无响应，请求失败，请稍候重试
					Log.d("网络无响应，请求失败，请稍候重试");
				} else {
					int responseCode = response.getResponseCode();
					if (responseCode == HttpStatus.SC_OK) {
						JSONObject responseData = response.getResponseData();
						if (responseData == null) {
							// 无法连接，请确认网络是否正常
							Log.d("无法连接，请确认网络正常 （错误代码：0001）");
						} else {
							String temp = responseData.getString("ret");
							Log.v(temp);
							// "ret" is parsed only when it is at most two characters long, and
							// only 0 or 18 count as success. A longer value leaves result false,
							// and a short non-numeric value throws, is caught below, and also
							// yields false.
							if (temp.length() <= 2) {
								int responseCodeJson = Integer.parseInt(temp);
								if (responseCodeJson == 0 || responseCodeJson == 18) {
									// 同步成功
									result = true;
									// Called from the worker thread, and only after a successful
									// upload.
									startPlanService();
								} else {
									// 解析json中返回的错误代码
									String message = Tools
											.getResponseMessage(responseData, responseCodeJson);
									Log.d(message);
								}
							}
						}
					} else {
						String cause = netHandler.getCause(responseCode);
						// 请求失败，请稍候重试--->错误描述
						Log.d(cause);
					}
				}
			} catch (Exception ex) {
				Log.e(context.getClass(), ex);
			} finally {
				// The finally block closes the progress dialog even when the request throws;
				// onPostExecute dismisses it again.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (result) {
				sumbited();
			} else {
				// 保存数据
				try {
					InviteUserDAO dao = new InviteUserDAO(context);
					if (data != null) {
						// Splitting on ':' rebuilds the list. Deleting before inserting keeps one
						// row per number even if it was already pending.
						String[] pns = data.toString().split("\\:");
						if (pns != null) {
							for (int i = 0, l = pns.length; i < l; i++) {
								Log.d("DB 2------------->" + pns[i]);
								dao.deleteByPhoneNumber(pns[i]);
								dao.insert(pns[i]);
							}
						}
					}
					// 开启服务进行上传同步
					startInviteService();
					sumbited();
				} catch (Exception ex) {
					// A database error replaces the success dialog with an error alert.
					Log.e(InviteService.this.context.getClass(), ex);
					UiTools.alertMessage(context, "抱歉，在存储邀请数据时发生错误，请稍候重试！");
				}
			}
		}
	}

	/**
	 * Sets a one-shot RTC alarm 10 minutes ahead (1000*60*10 = 600000 ms) that starts
	 * talrivelService with DO_PULL_NEW_MEMBERS. The earlier cancel replaces any alarm with request
	 * code 2. Afterwards the "alerm" config key is deleted, and the DAO is closed in finally.
	 */
	private void startPlanService() {
		ConfigDAO dao = null;
		try {
			// start Plan Service
			Log.d("startPlanService----->");
			Intent intent = new Intent(InviteService.this.context, talrivelService.class);
			intent.putExtra("key", talrivelService.DO_PULL_NEW_MEMBERS);
			pendingIntent = PendingIntent.getService(context, 2, intent, 1);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			long firstWake = System.currentTimeMillis() + 1000 * 60 * 10;
			alarmManager.set(AlarmManager.RTC, firstWake, pendingIntent);

			dao = new ConfigDAO(context);
			dao.deleteValueByKey("alerm");
		} catch (Exception ex) {
			Log.e(context.getClass(), ex);
		} finally {
			if (dao != null) {
				dao.close();
			}
		}
	}

	/**
	 * Exceptions from unregistering are swallowed, and nulling the field turns repeated calls into
	 * no-ops.
	 */
	private void unregisterReceiver() {
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception ex) {
			}
			receiver = null;
		}
	}
}
