/*
 * Fetches the activity list from the server in the background and mirrors it into the local
 * NewsDAO store. onPreExecute shows the optional dialog. doInBackground reads the last stored id,
 * posts it with the phone number to the activity URL, and on HTTP OK with ret 0 replaces the
 * stored rows with the returned list; network failures become a message string in result.
 * onPostExecute dismisses the dialog and sends empty message 0 to the handler whatever the
 * outcome, without passing result on.
 */
package com.talrivel.call.net.background;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.talrivel.call.base.NetConstant;
import com.talrivel.call.db.NewsDAO;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.IOCancelledException;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.utils.FeixunDialog;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UserInfoTools;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 异步线程从服务端获取活动信息
 * 
 */
public class FavorTask extends AsyncTask<String, Integer, Object> {

	/**
	 * Optional; null skips the show, the dismiss and the net handler hand-off.
	 */
	private FeixunDialog dialog;
	private Context context;
	/**
	 * Optional; when set it receives what 0 after every run.
	 */
	private Handler handler;

	public FavorTask(Context context, FeixunDialog dialog, Handler handler) {
		this.dialog = dialog;
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected Object doInBackground(String... arg0) {
		// Holds the JSON on success or a message string on failure; a non-IO exception leaves it
		// null.
		Object result = null;
		try {

			INetHandler netHandler = NetHandlerFactory.createGetToJson(context);
			NetPacket pk = new NetPacket();
			ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("Phone", UserInfoTools
					.getPhoneNumber(context)));
			// getLasterId falls back to 0 when opening or querying the DAO throws.
			int lastId = getLasterId();
			list.add(new BasicNameValuePair("Id", String.valueOf(lastId)));
			pk.setParams(list);
			// The dialog receives the net handler before the post starts.
			if (dialog != null)
				dialog.setNetHandler(netHandler);
			pk = netHandler.doPost(pk, NetConstant.URL_ACTIVE);

			if (pk != null) {
				int responseCode = pk.getResponseCode();
				if (responseCode == NetConstant.HTTP_OK) {
					result = pk.getResponseData();
					// Storing runs here on the worker thread, so the rows are written before
					// onPostExecute notifies the handler.
					handlerResult(result);
				} else {
					result = netHandler.getCause(responseCode);
				}
			} else {
				result = "网络无响应，请求失败，请稍候重试";
			}
		} catch (UnknownHostException e) {
			// UnknownHostException is an IOException, so this branch takes it before the general
			// IOException branch.
			Log.e(getClass(), e);
			result = "无法连接，请确认网络正常（错误代码：0003）";
		} catch (ClientProtocolException se) {
			Log.e(getClass(), se);
			result = NetConstant.CLIENT_PROTOCOL;
		} catch (IOCancelledException oe) {
			Log.v("you canceled this request.");
			result = "您已取消请求操作。";
		} catch (IOException ie) {
			// Timeouts get code 0005; every other IO failure gets code 0004.
			Log.e(getClass(), ie);
			if (ie instanceof SocketTimeoutException
					|| ie instanceof ConnectTimeoutException) {
				result = "连接超时，请确认网络正常（错误代码：0005）";
			} else {
				result = "无法连接，请确认网络正常（错误代码：0004）";
			}
		} catch (Exception ex) {
			Log.e(getClass(), ex);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (dialog != null) {
			dialog.dismiss();
		}
		if (handler != null) {

			// Sent on success and failure alike, so the receiver has to reread the store to see
			// what changed.
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onPreExecute() {
		if (dialog != null) {
			dialog.show();
		}
	}

	private void handlerResult(Object result) {

		// Only a JSONObject with ret parsing to 0 is stored; a missing ret throws JSONException,
		// which is logged and nothing is stored.
		if (result instanceof JSONObject) {
			try {
				JSONObject json = (JSONObject) result;
				String ret = json.getString("ret");

				int retCode = Tools.parseInt(ret);
				if (retCode == 0) {
					storeActiveList(json);
				}
			} catch (Exception e) {
				Log.e(getClass(), e);

			}
		}
	}

	/**
	 * 存储活动列表
	 */
	private void storeActiveList(JSONObject json) {
		NewsDAO nDao = null;
		try {
			nDao = new NewsDAO(context);
			// A missing "c" key throws here, which is caught below, so the existing rows stay.
			JSONArray array = json.getJSONArray("c");
			if (array != null) {
				int count = array.length();
				int[] ids = null;
				String[] titles = null;
				String[] contents = null;
				if (count > 0) {
					ids = new int[count];
					titles = new String[count];
					contents = new String[count];
				}
				// deleteAll runs once, just before the first insert. An empty array leaves the old
				// rows, while an array of 3 gives one delete and then 3 inserts; an exception
				// midway stops the loop with the rows inserted so far.
				boolean oldRowsDeleted = false;
				for (int i = 0; i < count; i++) {
					// A non-object element fails the cast, and the ClassCastException is caught
					// below.
					JSONObject tempObj = (JSONObject) array.opt(i);
					ids[i] = tempObj.getInt("id");
					titles[i] = tempObj.getString("title");
					contents[i] = tempObj.getString("content");

					if (!oldRowsDeleted) {
						nDao.deleteAll();
						oldRowsDeleted = true;
					}

					Log.d(ids[i] + "------NewsList------>" + titles[i]);
					nDao.insertTitle(ids[i], titles[i], contents[i]);
				}
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			// Closing in finally releases the DAO on both success and failure.
			if (nDao != null) {
				nDao.close();
			}
		}

	}

	/**
	 * 获取最后一次返回的活动ID
	 */
	private int getLasterId() {
		int id = 0;
		NewsDAO nDao = null;
		try {
			nDao = new NewsDAO(context);
			id = nDao.getLasterId();
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			if (nDao != null) {
				nDao.close();
			}
		}
		return id;
	}

}
