/*
 * Sends a request as an HTTP GET with every parameter in the query string and returns the parsed
 * NetPacket. doPost copies each non-empty request parameter onto the URL, lets setSession write
 * into the same buffer, then adds the fixed Flag, Btype, Ver, sim and date fields before calling
 * getResponse. As in the POST handler, the client is shut down in a finally block, so an instance
 * serves one request. cancelConnection aborts a request in flight and marks it as cancelled.
 */
package com.talrivel.call.net;

import android.content.Context;

import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;

import java.io.IOException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPGetHandlerImpl extends INetHandler {
	private HttpGet httpGet;// get请求方式
	private DefaultHttpClient httpClient;
	/**
	 * Separator put before every name=value pair, including the first pair added to the base URL.
	 */
	private static final char TOKEN = '&';
	private static final char EQUAL = '=';

	
	public HTTPGetHandlerImpl(final Context context) {
		super(context);
		httpClient = makeHttpClient(NetConstant.CONNECTION_TIME_OUT, NetConstant.SO_TIME_OUT);
	}

	public HTTPGetHandlerImpl(final Context context, int connectionTimeout, int soTimeout) {
		super(context);
		httpClient = makeHttpClient(connectionTimeout, soTimeout);
	}

	@Override
	public NetPacket doPost(final NetPacket request,final String url)throws UnknownHostException, ClientProtocolException,
			IOCancelledException, IOException, JSONException {
		try {
			NetPacket data = null;
			try {
				StringBuffer tempUrl = new StringBuffer(Tools.getUrl(url));
				ArrayList<BasicNameValuePair> cacheParams = null;
				if (request != null) {  
					cacheParams = request.getParams();
				}
				if (cacheParams == null) {
					cacheParams = new ArrayList<BasicNameValuePair>(1);
				}
				final int length = cacheParams.size();
				for (int i = 0; i < length; i++) {
					//把非空参数追加到url中
					final BasicNameValuePair basicNameValuePair = cacheParams.get(i);
					// Null entries and pairs whose value Tools.isEmpty reports as empty are
					// skipped. For a pair a=1 and a null entry, only "&a=1" is appended.
					if (basicNameValuePair != null) {
						final String tmpStr = basicNameValuePair.getValue();
						if (!Tools.isEmpty(tmpStr)) {
							tempUrl.append(TOKEN);
							tempUrl.append(basicNameValuePair.getName());
							tempUrl.append(EQUAL);
							// Only the value is URL-encoded; the name is appended as it is.
							tempUrl.append(URLEncoder.encode(tmpStr));
						}
					}
				}
				// setSession gets the URL buffer itself, so anything it appends lands after the
				// request parameters and before the fixed fields.
				setSession(context, request, cacheParams, tempUrl);
				tempUrl.append(TOKEN).append("Flag").append(EQUAL).append("100001");
				tempUrl.append(TOKEN).append("Btype").append(EQUAL).append("18");
				tempUrl.append(TOKEN).append("Ver").append(EQUAL).append(Tools.getVerCode(context));
				// Of the five fixed fields, sim and date are added only in this handler; the POST
				// handler adds just Flag, Btype and Ver.
				tempUrl.append(TOKEN).append("sim").append(EQUAL).append(AccountInfo.IMSI);
				tempUrl.append(TOKEN).append("date").append(EQUAL).append(Tools.getDate());
				httpGet = new HttpGet(tempUrl.toString());
				int doType = 0;
				int repeatTime = 0;
				// This is the same single-attempt loop as in the POST handler: repeatTime 0 means
				// one call. A code of 500 or more, or a ret of "21", turns the result into null.
				for (int i = 0; i < repeatTime + 1; i++) {
					data = getResponse(doType,httpClient, httpGet);
					if (data != null) {
						final JSONObject json = data.getResponseData();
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
				// The exception is logged first. It is then wrapped as IOCancelledException if
				// cancelConnection set isCancel, or rethrown as it is.
				Log.e(se.getClass(),se);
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
		Log.d("HTTPGetHandlerImpl shutdown");
		try {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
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
				Log.d("HTTPGetHandlerImpl cancelConnection");
				isCancel = true;
				// isCancel is set before the abort, so a SocketException caused by the abort
				// inside doPost is rethrown as IOCancelledException.
				if ((httpGet != null) && (!httpGet.isAborted())) {
					httpGet.abort();
					httpGet = null;
				}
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
