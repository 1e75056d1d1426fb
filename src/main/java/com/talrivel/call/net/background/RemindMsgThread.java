/*
 * Posts the user's phone number and the requested kind, as Itype, to the reminder endpoint through
 * the API3 JSON handler. When the reply has HTTP OK and ret 0, it copies the data array into a
 * String[] and sends it to the handler. The message's what is the itype, so one handler can tell
 * apart replies for different kinds. The net handler is shut down in finally.
 */
package com.talrivel.call.net.background;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talrivel.call.base.NetConstant;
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
 * 获取提醒消息
 * Fetches the reminder texts of one kind from URL_REMINDMSG. On success the handler gets a
 * Message whose obj is the String[] of texts; on failure nothing is sent.
 */
public class RemindMsgThread extends Thread {
	/** 去电显号规则问题 */
	public static final int MSG_ITYPE_1 = 1;
	/** 喜欢提醒 */
	public static final int MSG_ITYPE_3 = 3;

	private Context context;
	private Handler handler;
	private int itype;

	public RemindMsgThread(Context context, Handler handler, int itype) {
		this.context = context;
		this.handler = handler;
		this.itype = itype;
	}

	public void run() {
		INetHandler netHandler = null;
		try {
			NetPacket packet = new NetPacket();
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("Phone", UserInfoTools.getPhoneNumber(context)));
			// Itype is sent as decimal text; for example MSG_ITYPE_3 becomes "3".
			params.add(new BasicNameValuePair("Itype", String.valueOf(itype)));
			packet.setParams(params);
			netHandler = NetHandlerFactory.createAPI3GetToJson(context);
			NetPacket rsPacket = netHandler.doPost(packet, NetConstant.URL_REMINDMSG);
			if (rsPacket != null && rsPacket.getResponseCode() == NetConstant.HTTP_OK) {
				JSONObject json = rsPacket.getResponseData();
				if (json != null && json.optInt("ret", -1) == 0) {
					// getJSONArray throws if data is missing or is not an array; the catch then
					// logs it and no message is sent.
					JSONArray array = json.getJSONArray("data");
					String[] msgs = new String[array.length()];
					for (int i = 0; i < msgs.length; i++) {
						// getString turns non-string elements into their text, so numbers in data
						// arrive as strings.
						msgs[i] = array.getString(i);
					}
					// An empty data array still sends a message, carrying a zero-length array.
					Message msg = handler.obtainMessage(itype, msgs);
					handler.sendMessage(msg);
				}
			}
		} catch (Exception ex) {
			Log.e(this.getClass(), ex);
		} finally {
			if (netHandler != null) {
				netHandler.shutdown();
			}
		}
	}
}
