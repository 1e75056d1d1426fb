/*
 * Runs once per start, on its own thread. It posts the user's phone number to the notice endpoint;
 * when the reply has HTTP OK and ret 0, it walks the array c. Each item whose id is not yet in
 * t_advertise is inserted and broadcast. The DAO and the net handler are released in finally,
 * however the run ends.
 */
package com.talrivel.call.net.background;

import android.content.Context;
import android.content.Intent;

import com.talrivel.call.base.NetConstant;
import com.talrivel.call.db.AdvertiseDAO;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.UserInfoTools;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拉取推送公告
 * Stores the pushes from URL_ADVERTISE that are not stored yet, and broadcasts each new one as
 * JX_PULL_ADVER with its title and content (PullAderReceiver shows the content).
 */
public class PullAdvertiseThread extends Thread {
	private Context context;

	public PullAdvertiseThread(Context context) {
		this.context = context;
	}

	public void run() {
		Log.d("PullAdvertiseThread is running.");
		INetHandler netHandler = null;
		AdvertiseDAO dao = null;
		try {
			NetPacket packet = new NetPacket();
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("Phone", UserInfoTools.getPhoneNumber(context)));
			packet.setParams(params);
			netHandler = NetHandlerFactory.createGetToJson(context);
			// doPost returns a new packet with the reply; the request packet is not read again.
			NetPacket rsPacket = netHandler.doPost(packet, NetConstant.URL_ADVERTISE);
			if (rsPacket != null && rsPacket.getResponseCode() == NetConstant.HTTP_OK) {
				JSONObject json = rsPacket.getResponseData();
				// optInt with a -1 default treats a missing or non-numeric ret as failure, so
				// nothing is stored or broadcast.
				if (json != null && json.optInt("ret", -1) == 0) {
					JSONArray array = json.optJSONArray("c");
					if (array != null) {
						dao = new AdvertiseDAO(context);
						for (int i = 0; i < array.length(); i++) {
							// getJSONObject and getString throw on a malformed item or a missing
							// id. The catch below then ends the whole loop, so later items in the
							// same reply are skipped.
							JSONObject item = array.getJSONObject(i);
							String id = item.getString("id");
							// optString gives "" for a missing title or content, so those are
							// stored and broadcast as empty text rather than null.
							String title = item.optString("title");
							String content = item.optString("content");
							// Only pushes not stored yet are inserted and shown.
							if (dao.getAdvertiseById(id) == null) {
								dao.insert(id, title, content);
								// One broadcast per new notice; for example, three unseen items in
								// one reply give three broadcasts.
								Intent it = new Intent("android.intent.action.JX_PULL_ADVER");
								it.putExtra("title", title);
								it.putExtra("content", content);
								context.sendBroadcast(it);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e(this.getClass(), ex);
		} finally {
			// Each resource is non-null only if the run got far enough to create it, so an early
			// failure skips its cleanup.
			if (dao != null) {
				dao.close();
			}
			if (netHandler != null) {
				netHandler.shutdown();
			}
		}
		Log.d("PullAdvertiseThread is finished.");
	}
}
