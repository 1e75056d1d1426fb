/*
 * Uploads the invited phone numbers stored in InviteUserDAO to the server in batches, and deletes
 * each batch once the server accepts it. run reads every stored number, joins them with getData,
 * posts the string with uploadInvitedUser, and repeats until the store is empty, an upload fails
 * or an exception occurs. On failure an alarm restarts the work through talrivelService. The
 * static counter talrivelService.UPLOAD_COUNT_INVITED outlives each thread: the first failure
 * retries after 10 seconds, and the second retries after a day and resets the counter to 0.
 */
package com.talrivel.call.net.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talrivel.call.base.NetConstant;
import com.talrivel.call.db.InviteUserDAO;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UserInfoTools;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SubmitInvitedUserThread extends Thread {
	private Context context;

	public SubmitInvitedUserThread(Context context) {
		this.context = context;
	}

	public void run() {
		InviteUserDAO inviteDao = null;
		boolean upload = true;
		try {
			Log.d("SubmitInvitedUserThread is running."+ talrivelService.UPLOAD_COUNT_INVITED);
			inviteDao = new InviteUserDAO(context);
			// After a successful upload the loop queries the DAO again, so numbers stored while
			// the upload ran go out in the next batch.
			while(upload) {
				final ArrayList<String> list = inviteDao.getIntivedUsers();
				final int size = list.size();
				if(size == 0) {
					Log.d("SubmitInvitedUserThread It's not found phonenumber.");
					break;
				}
				final String data = getData(list, size);
				// Joined strings of 10 characters or fewer are deleted without being sent; for
				// example a lone "1234567890" (10 chars) is dropped, while "12345678901" (11
				// chars) is uploaded.
				if(data.length() > 10) {
					if(uploadInvitedUser(data)) {
						deleteInvitedUser(list, inviteDao);
						continue;
					}else {
						Intent it = new Intent(context, talrivelService.class);
						it.putExtra("key", talrivelService.DO_UPLOAD_INVITED_USER);
						// Request code 0 and the same target intent yield the same PendingIntent
						// every time, so cancel followed by set replaces any retry alarm that is
						// still pending instead of adding a second one.
						PendingIntent pIntent = PendingIntent.getService(context, 0, it, 0);
						AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
						long time = 0;
						talrivelService.UPLOAD_COUNT_INVITED++;
						// Trace: counter 0 becomes 1 and retries in 10 s; a further failure makes
						// it 2, which schedules a retry one day later and resets it to 0.
						if(talrivelService.UPLOAD_COUNT_INVITED >= 2) {
							Log.d("SubmitInvitedUserThread change to RTC(Tomorrow).");
							time = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
							talrivelService.UPLOAD_COUNT_INVITED = 0;
							am.cancel(pIntent);
						}else {
							Log.d("SubmitInvitedUserThread change to RTC. 10000MS after");
							time = System.currentTimeMillis() + 10000;
							am.cancel(pIntent);
						}
						// An RTC alarm does not wake the device; it fires the next time the device
						// is awake after the chosen time.
						am.set(AlarmManager.RTC, time, pIntent);
						upload = false;
					}
				}else {
					deleteInvitedUser(list, inviteDao);
				}
			}
		}catch(Exception ex) {
			Log.e(this.getClass(),ex);
		}finally {
			// The DAO is closed on every exit path, including the break on an empty store and
			// exceptions.
			if(inviteDao != null) {
				inviteDao.close();
			}
			Log.d("SubmitInvitedUserThread is finished. " + talrivelService.UPLOAD_COUNT_INVITED);
		}
	}

	/**
	 * Joins the numbers with ':' and no trailing separator; for example ["111","222"] becomes
	 * "111:222".
	 */
	private String getData(final ArrayList<String> list, final int size) {
		final StringBuffer data = new StringBuffer();
		for(int i=0; i < size; i++) {
			final String pn = list.get(i);
			if(i != 0) {
				data.append(':');
			}
			data.append(pn);
		}
		return data.toString();
	}

	/**
	 * Deletes only the numbers in this batch, so numbers stored after the batch was read stay
	 * queued.
	 */
	private void deleteInvitedUser(final ArrayList<String> list, final InviteUserDAO dao) {
		final int size = list.size();
		for(int i=0; i < size; i++) {
			final String pn = list.get(i);
			dao.deleteByPhoneNumber(pn);
		}
	}

	/**
	 * Returns true only for an HTTP OK reply whose "ret" is "0" or "18". A null packet, a missing
	 * body, a missing "ret" (getString throws and the exception is caught) or any other code gives
	 * false. The early return still runs finally, so the handler is always shut down.
	 */
	private boolean uploadInvitedUser(final String data) {
		boolean result = false;
		INetHandler netHandler = null;
		Log.d("SubmitInvitedUserThread uploadInvitedUser running");
		try {
			final NetPacket packet = new NetPacket();
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("Phone", UserInfoTools.getPhoneNumber(context)));
			params.add(new BasicNameValuePair("Invite", URLEncoder.encode(data)));
			packet.setParams(params);
			netHandler = NetHandlerFactory.createPostToJson(context);
			NetPacket rsPacket = netHandler.doPost(packet, NetConstant.URL_UPLOAD_INVITED);
			if(rsPacket != null && rsPacket.getResponseCode() == NetConstant.HTTP_OK) {
				final JSONObject tmpObj = rsPacket.getResponseData();
				if(tmpObj != null) {
					final String ret = tmpObj.getString("ret");
					if(!Tools.isEmpty(ret) && (ret.equals("0") || ret.equals("18"))) {
						result = true;
						return result;
					}
				}
			}
		}catch(Exception ex){
			Log.e(this.getClass(),ex);
		}finally {
			if(netHandler != null) {
				netHandler.shutdown();
			}
		}
		Log.d("SubmitInvitedUserThread uploadInvitedUser finished");
		return result;
	}
}
