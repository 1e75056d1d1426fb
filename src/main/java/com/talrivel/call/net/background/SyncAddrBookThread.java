/*
 * Sends the contacts queued in PhoneNumberDAO to the server, and records in MembersDAO the numbers
 * the server returns. run takes a guard shared by the whole class and loads the pending entries.
 * getPending builds the upload string and marks each entry status 1. uploadAddrBook posts it, and
 * on success updateMemberState applies the reply before removePending deletes the batch. A failed
 * post resets the entries to status 0. Whatever the outcome, finally clears the guard, closes the
 * DAO and broadcasts the action that talrivelReceiver passes on to the contact screen.
 */
package com.talrivel.call.net.background;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.talrivel.call.base.NetConstant;
import com.talrivel.call.db.MembersDAO;
import com.talrivel.call.db.PhoneNumberBean;
import com.talrivel.call.db.PhoneNumberDAO;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.utils.LocalContactsTools;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UserInfoTools;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAddrBookThread extends Thread {
	/**
	 * The flag is static, so it is shared by every instance. It is checked and set under the class
	 * lock, so at most one sync runs at a time.
	 */
	private static volatile boolean running = false;
	private ContentResolver cr;
	private Context context;

	public SyncAddrBookThread(ContentResolver cr, Context context) {
		this.cr = cr;
		this.context = context;
	}

	public void run() {
		synchronized(SyncAddrBookThread.class) {
			if(running) {
				Log.d("SyncAddrBookThread was already running.");
				// This return happens before the try block, so the losing thread neither clears
				// the flag nor sends the update broadcast.
				return;
			}
			running = true;
		}
		Log.d("SyncAddrBookThread The addrbook is running.");
		PhoneNumberDAO numDao = null;
		try {
			numDao = new PhoneNumberDAO(context);
			final ArrayList<PhoneNumberBean> list = numDao.getPendingData();
			// A null or empty list uploads nothing, but the finally block still broadcasts the
			// contact update.
			if(list != null) {
				final int size = list.size();
				if(size > 0) {
					String uploadStr = getPending(list, numDao);
					if(!Tools.isEmpty(uploadStr)) {
						JSONObject tmpResult = uploadAddrBook(uploadStr);
						if(tmpResult != null) {
							int result = updateMemberState(tmpResult);
							Log.d("result----------------->"+result);
							// A result of -1 means the reply had no "c" value or processing
							// failed. In that case the batch is neither deleted nor reset and
							// stays at status 1.
							if(result >= 0) {
								removePending(list, numDao);
							}
						}else {
							// A failed upload leaves its entries pending for the next sync.
							for(int i=0; i < size; i++) {
								numDao.updateStatusByPhoneNumber(list.get(i).num, 0);
							}
						}
					}
					Log.d("SyncAddrBookThread The addrbook is finished.");
				}
			}
		}catch(Exception ex) {
			Log.e(this.getClass(), ex);
		}finally {
			// The flag is cleared in finally, so an exception cannot leave later syncs blocked.
			running = false;
			if(numDao != null) {
				numDao.close();
			}
			try {
				Intent it = new Intent();
				// This action string equals talrivelReceiver.ACTION_UPDATE_CONTACT, which that
				// receiver passes on as the screen action.
				it.setAction("android.intent.action.JX_APP_UPDATE_CONTACT");
				context.sendBroadcast(it);
			}catch(Exception ex) {
				Log.e(this.getClass(), ex);
			}
		}
	}

	/**
	 * Encodes each entry as name + ",," + number and joins the entries with ':'; for example
	 * ("Ann","111") and ("Bo","222") give "Ann,,111:Bo,,222". Each entry is marked status 1 as it
	 * is added. If an exception occurs, the loop stops and the partial string is returned.
	 */
	private String getPending(final ArrayList<PhoneNumberBean> list, final PhoneNumberDAO numDao) {
		final StringBuffer data = new StringBuffer();
		try {
			final int size = list.size();
			for(int i=0; i < size; i++) {
				final PhoneNumberBean bean = list.get(i);
				if(i != 0) {
					data.append(':');
				}
				data.append(bean.name).append(",,");
				data.append(bean.num);
				numDao.updateStatusByPhoneNumber(bean.num, 1);
			}
		}catch(Exception ex) {
			Log.e(this.getClass(), ex);
		}
		return data.toString();
	}

	/**
	 * If an exception occurs, the remaining deletions are skipped.
	 */
	private void removePending(final ArrayList<PhoneNumberBean> list, final PhoneNumberDAO numDao) {
		try {
			final int size = list.size();
			for(int i=0; i < size; i++) {
				final PhoneNumberBean bean = list.get(i);
				numDao.deleteByPhoneNumber(bean.num);
			}
		}catch(Exception ex) {
			Log.e(this.getClass(), ex);
		}
	}


	/**
	 * 上传通讯录
	 */
	private JSONObject uploadAddrBook(final String str) {
		// Returns the whole reply object only for HTTP OK with "ret" equal to "0", so the caller
		// can read its "c" member. Every other outcome, including a caught exception, returns
		// null.
		JSONObject dataObj = null;
		INetHandler netHandler = null;
		Log.d("SyncAddrBookThread uploadAddrBook running");
		Log.d("SyncAddrBookThread "+str);
		try {
			final NetPacket packet = new NetPacket();
			packet.setVersion(1);
			packet.setCommand(1);
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			final String phoneNumber = UserInfoTools.getPhoneNumber(context);
			final String pl = URLEncoder.encode(str);
			params.add(new BasicNameValuePair("Phone", phoneNumber));
			params.add(new BasicNameValuePair("PL", pl));
			packet.setParams(params);
			netHandler = NetHandlerFactory.createPostToJson(context);
			NetPacket rsPacket = netHandler.doPost(packet, NetConstant.URL_UPLOAD_ADDR);
			if(rsPacket != null && rsPacket.getResponseCode() == NetConstant.HTTP_OK) {
				final JSONObject tmpObj = rsPacket.getResponseData();
				if(tmpObj != null) {
					final String ret = tmpObj.getString("ret");
					if(!Tools.isEmpty(ret) && ret.equals("0")) {
						dataObj = tmpObj;
						return dataObj;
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
		Log.d("SyncAddrBookThread uploadAddrBook finished");
		return dataObj;
	}

	/**
	 * Accepts "c" as either an array of numbers or a single number string. Each number is marked
	 * as a member if a row already exists. Otherwise it is inserted with the local contact id, or
	 * skipped when no contact matches. Results: -1 for no "c", 1 for a single string, the array
	 * length if any array entry is non-empty, and 0 for an array with only empty entries.
	 */
	private int updateMemberState(final JSONObject jsonResult) {
		int result = -1;
		MembersDAO memberDao = null;
		try {
			memberDao = new MembersDAO(context);
			// isNull is true both when "c" is absent and when it holds JSON null, and either case
			// leaves the result at -1.
			if(!jsonResult.isNull("c")) {
				JSONArray array = null;
				try {
					array = jsonResult.getJSONArray("c");
				}catch (JSONException je) {
					// The single-string fallback runs only when the exception text contains this
					// phrase. Any other JSONException is swallowed, the array stays null and the
					// result stays -1.
					if((je.getMessage().indexOf("is not a JSONArray"))!=-1) {
						String cobj = jsonResult.getString("c");
						if(!Tools.isEmpty(cobj)) {
							Log.d("1----------------->"+cobj);
							result = 1;
							final int total = memberDao.getTotalByNumber(cobj);
							if(total > 0) {
								memberDao.updateStatusByPhoneNumber(cobj, 1);
							}else {
								final String id = LocalContactsTools.getContactIdByPhoneNumber(cobj, cr);
								if(Tools.isEmpty(id)) {
									Log.d("Not id----------------->"+cobj);
								}else {
									memberDao.insert(id, cobj, 1);
								}
							}
						}
					}
				}
				if(array != null) {
					final int size = array.length();
					for(int i=0; i < size; i++) {
						final String pn = array.getString(i);
						if(!Tools.isEmpty(pn)) {
							// The result is the full array length, not the count of non-empty
							// entries; for example ["111","","222"] gives 3.
							result = size;
							Log.d("2----------------->"+pn);
							final int total = memberDao.getTotalByNumber(pn);
							if(total > 0) {
								memberDao.updateStatusByPhoneNumber(pn, 1);
								Log.d("SyncAddrBookThread updateStatusByPhoneNumber"+pn);
							}else {
								final String id = LocalContactsTools.getContactIdByPhoneNumber(pn, cr);
								if(Tools.isEmpty(id)) {
									Log.d("Not id----------------->"+pn);
								}else {
									memberDao.insert(id, pn, 1);
									Log.d("insert"+pn);
								}
							}
						}
					}
					if(result == -1) {
						result = 0;
					}
				}
			}
		}catch (Exception ex) {
			Log.e(this.getClass(), ex);
		}finally {
			if(memberDao != null) {
				memberDao.close();
			}
		}
		return result;
	}
}
