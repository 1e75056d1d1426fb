/*
 * Sends a request as a form-encoded HTTP POST and returns the parsed NetPacket. doPost adds the
 * fixed Flag, Btype and Ver fields and any session data to the request's parameters, then sends
 * them through getResponse. It shuts the client down in a finally block, so one instance serves a
 * single request. cancelConnection aborts a post in flight and sets isCancel, so the
 * SocketException that follows is rethrown as IOCancelledException.
 */
package com.talrivel.call.net;

import android.content.Context;

import com.talrivel.call.base.NetConstant;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http Post处理实现
 */
public class HTTPBothHandlerImpl extends INetHandler {
	/**
	 * Kept as a field so cancelConnection can abort the request that doPost is running.
	 */
	private HttpPost httpPost;// 请求方式
	private DefaultHttpClient httpClient;
	
	public HTTPBothHandlerImpl(final Context context) {
		super(context);
		httpClient = makeHttpClient(NetConstant.CONNECTION_TIME_OUT, NetConstant.SO_TIME_OUT);
	}
	
	public HTTPBothHandlerImpl(final Context context, int connectionTimeout, int soTimeout) {
		super(context);
		httpClient = makeHttpClient(connectionTimeout, soTimeout);
	}

	@Override
	public NetPacket doPost(final NetPacket request, final String url) throws UnknownHostException,
			ClientProtocolException, IOCancelledException,
			IOException, JSONException {
		try {
			NetPacket data = null;
			try {
				final String tempUrl = Tools.getUrl(url);
				httpPost = new HttpPost(tempUrl);
				ArrayList<BasicNameValuePair> cacheParams = null;
				if(request != null) {
					cacheParams = request.getParams();
				}
				if(cacheParams == null) {
					cacheParams = new ArrayList<BasicNameValuePair>(1);
				}
				cacheParams.add(new BasicNameValuePair("Flag", "100001"));
				cacheParams.add(new BasicNameValuePair("Btype", "18"));
				cacheParams.add(new BasicNameValuePair("Ver", Tools.getVerCode(context) + ""));
				// Runs before the entity is built, so anything setSession adds to cacheParams is
				// encoded into the body. A null URL buffer is passed here, unlike in the GET
				// handler.
				setSession(context, request, cacheParams, null);
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(cacheParams);
				httpPost.setEntity(entity);
				int doType = 0;
				int repeatTime = 0;
				// With repeatTime at 0 the loop makes one attempt. Setting i to repeatTime ends
				// it, and doType becomes 1 only for a later attempt after getResponse returned
				// null.
				for (int i = 0; i < repeatTime + 1; i++) {
					data = getResponse(doType, httpClient, httpPost);
					if(data != null) {
						final JSONObject json = data.getResponseData();
						// A response is kept only when its code is below 500 and its JSON is
						// absent or has a ret other than "21". For example, code 200 with ret "21"
						// sets data to null, so doPost returns null.
						if ((data.getResponseCode() < 500)
								&& ((json == null) || 
								(!json.optString("ret").equals("21")))) {
							i = repeatTime;
						} else {
							data = null;
						}
					} else {
						doType = 1;
					}
				}
			} catch (SocketException se) {
				// isCancel is set by cancelConnection, so a socket error caused by an abort is
				// reported as IOCancelledException, while any other socket error is rethrown
				// unchanged.
				if (isCancel) {
					throw new IOCancelledException(se);
				} else {
					throw se;
				}
			}
			return data;
		} finally {
			shutdown();
		}
		
	}

	/**
	 * 建立连接对象
	 * @param connectionTimeout
	 * @param soTimeout
	 * @return
	 */
	private DefaultHttpClient makeHttpClient(int connectionTimeout, int soTimeout) {
		BasicHttpParams httpParams = new BasicHttpParams();
		// 一定的容错能力：timeout
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, soTimeout);// 超时设置
		HttpConnectionParams.setSocketBufferSize(httpParams, BUFFER_SIZE);// 设置Socket缓冲区大小
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		return httpClient;
	}
	
	@Override
	public void shutdown() {
		Log.d("HTTPBothHandlerImpl shutdown");
		try {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
				// Nulling the client lets a later shutdown or cancelConnection skip it instead of
				// shutting it down twice.
				httpClient = null;
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		}
	}
	
	@Override
	public void cancelConnection() {
		try {
			if (httpClient != null) {
				Log.d("HTTPBothHandlerImpl cancelConnection");
				isCancel = true;
				if ((httpPost != null) && (!httpPost.isAborted())) {
					httpPost.abort();
					httpPost = null;
				}
				// Idle connections are closed at once, then the manager is shut down. After this,
				// the finally block in doPost finds httpClient null and does nothing.
				httpClient.getConnectionManager().closeIdleConnections(0,
						TimeUnit.SECONDS);
				httpClient.getConnectionManager().shutdown();
				httpClient = null;
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		}
	}
	
}
