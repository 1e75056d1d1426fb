/*
 * Posts the user's phone number to the members endpoint and walks the numbers that come back. A
 * number already in t_members has its status set to 1. Otherwise a row with status 1 is inserted,
 * tied to the local contact that holds the number; numbers with no local contact are skipped. The
 * contact-update broadcast goes out once after the loop, even if no row changed, but only when the
 * reply had ret 0 and a non-null c.
 */
package com.talrivel.call.net.background;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.talrivel.call.base.NetConstant;
import com.talrivel.call.db.MembersDAO;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.utils.LocalContactsTools;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UserInfoTools;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拉取新开通的好友
 * Asks URL_MEMBERS which contacts have opened the service and marks their numbers as members
 * (status 1) in t_members, then broadcasts JX_APP_UPDATE_CONTACT.
 */
public class PullNewMembersThread extends Thread {
	private ContentResolver cr;
	private Context context;

	public PullNewMembersThread(ContentResolver cr, Context context) {
		this.cr = cr;
		this.context = context;
	}

	public void run() {
		Log.d("PullNewMembersThread is running.");
		INetHandler netHandler = null;
		MembersDAO memberDao = null;
		try {
			NetPacket packet = new NetPacket();
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("Phone", UserInfoTools.getPhoneNumber(context)));
			packet.setParams(params);
			netHandler = NetHandlerFactory.createGetToJson(context);
			NetPacket rsPacket = netHandler.doPost(packet, NetConstant.URL_MEMBERS);
			if (rsPacket != null && rsPacket.getResponseCode() == NetConstant.HTTP_OK) {
				JSONObject json = rsPacket.getResponseData();
				// isNull is true both for a missing c and for a JSON null, so an empty reply skips
				// the DAO and the broadcast.
				if (json != null && json.optInt("ret", -1) == 0 && !json.isNull("c")) {
					// "c" is an array of numbers, or a single number as a string.
					JSONArray array = json.optJSONArray("c");
					// When c is not an array, its value is wrapped as a one-element array; for
					// example {"c":"123"} is handled as ["123"].
					if (array == null) {
						array = new JSONArray();
						array.put(json.getString("c"));
					}
					memberDao = new MembersDAO(context);
					for (int i = 0; i < array.length(); i++) {
						String pn = array.getString(i);
						// Empty entries are skipped, so they never reach the count, update or
						// insert.
						if (Tools.isEmpty(pn)) {
							continue;
						}
						// A count above zero means the number is already stored, so only its
						// status changes and no second row is added.
						if (memberDao.getTotalByNumber(pn) > 0) {
							memberDao.updateStatusByPhoneNumber(pn, 1);
						} else {
							// Looks the number up in the phone's contacts through cr; if no
							// contact holds it, no row is created for it.
							String id = LocalContactsTools.getContactIdByPhoneNumber(pn, cr);
							if (!Tools.isEmpty(id)) {
								memberDao.insert(id, pn, 1);
							}
						}
					}
					Intent it = new Intent();
					it.setAction("android.intent.action.JX_APP_UPDATE_CONTACT");
					context.sendBroadcast(it);
				}
			}
		} catch (Exception ex) {
			Log.e(this.getClass(), ex);
		} finally {
			if (memberDao != null) {
				memberDao.close();
			}
			if (netHandler != null) {
				netHandler.shutdown();
			}
		}
		Log.d("PullNewMembersThread is finished.");
	}
}
