/*
 * Base class for the app's HTTP handlers. It holds the context, the SIM type and the proxy state,
 * and gives subclasses three shared steps for doPost: setSession to add the Hamc value, setProxy
 * to choose a route, and getResponse to execute a request and wrap the reply. The SIM type is
 * worked out once in the constructor from the IMSI prefix and later picks the built-in proxy
 * address. The static isConnected and proxyConnected are shared by all handlers. A successful
 * execute records the proxy it used so later mobile-data requests reuse it, and an IOException
 * clears both. Subclasses supply doPost, shutdown and cancelConnection.
 */
package com.talrivel.call.net;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.talrivel.call.base.NetConstant;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class INetHandler {

    /**
     * Matched against the start of the IMSI in getSimType. MOBILE_0, MOBILE_2 and MOBILE_7 give
     * SIM_TYPE_MOBILE, CT_3 gives SIM_TYPE_CT, and UMTS_1 gives SIM_TYPE_UMTS.
     */
    public static final String  CT_3                     = "46003";
    public static final String  UMTS_1                   = "46001";
    public static final String  MOBILE_0                   = "46000";
    public static final String  MOBILE_2                   = "46002";
    public static final String  MOBILE_7                   = "46007";
    
    public static final int     SIM_TYPE_MOBILE          = 1;
    public static final int     SIM_TYPE_CT              = 2;
    public static final int     SIM_TYPE_UMTS            = 3;

    /**
     * Written to networkTypeForFirstTimes by setProxy.
     */
    public static final int     NETWORK_TYPE_MOBILE      = 1;
    public static final int     NETWORK_TYPE_WIFI        = 2;
    
    /**
     * 没应答
     */
    public static final int     HTTP_NO_RESPOND          = -200;

    public static final int     BUFFER_SIZE              = 8192;

    /**
     * At 1, doPost's attempt loop runs once, and getResponse rethrows an IOException on attempt 0
     * because 0+1 >= 1.
     */
    public static final int     ATTEMPT_TIMES            = 1;

    /**
     * Set to true by cancelConnection; doPost reads it to decide whether a SocketException becomes
     * IOCancelledException.
     */
    protected boolean isCancel;

    protected boolean isResponse;

	protected Context	context;

	/**
	 * The proxy this instance picked on mobile data while no request had yet succeeded; copied
	 * into proxyConnected once execute returns.
	 */
	protected HttpHost	proxy;
	
	/**
	 * Static, so they are shared by every handler. They are set after any HTTP reply and cleared
	 * on an IOException.
	 */
	public static boolean	isConnected = false;
	public static HttpHost	proxyConnected = null;
	
	/**
	 * One of the SIM_TYPE_ values, or -1 when no IMSI could be read; it is fixed at construction.
	 */
	protected int simType;
	protected int networkTypeForFirstTimes;
	
	public static final char TOKEN = '&';
    public static final char EQUAL = '=';


    public INetHandler(Context context) {
        this.context = context;
		// getSimType may also fill AccountInfo.IMSI as a side effect.
		this.simType = this.getSimType();		
    }

    public boolean isCanceled() {
        return isCancel;
    }

    public boolean isResponsed() {
        return isResponse;
    }

    /**
     * attempts only affects two things: setProxy (0 uses the APN proxy, anything else the built-in
     * address) and whether an IOException is rethrown. A JSONException is never passed on; it
     * becomes a packet with HTTP_NO_RESPOND. Null is returned only when an IOException is
     * swallowed on an attempt that is not the last.
     */
    protected NetPacket getResponse(int attempts, DefaultHttpClient httpClient,
			HttpUriRequest request) throws IOException {
		HttpResponse response = null;
		NetPacket result = null;
		try {
			Log.d("HTTPGetHandlerImpl doPost\t" + attempts );
            
			setProxy(httpClient, attempts);            
			response = httpClient.execute(request);
			// Set before the status is checked, so any reply, even a 500, marks the network as
			// connected and fixes proxyConnected for later requests.
			isConnected = true;
			proxyConnected = proxy;
			int responseCode = response.getStatusLine().getStatusCode();
			result = new NetPacket();
			result.setResponseCode(responseCode);
			// Only a 200 body is read. Other statuses return a packet holding just the code, so
			// getResponseData() is null for them.
			if (responseCode == NetConstant.HTTP_OK) {
				HttpEntity resultEntity = response.getEntity();
				if (resultEntity == null) {
					// 服务器没有应答，无法连接
					result.setAlertMessage("无法连接，请确认网络正常 （错误代码：0001）");
				} else {
					// Tools.unicodeToString turns escaped characters in the body into text before
					// the JSON parse; the parsed object is then passed to Tools.storeSession.
					String tmpResult = Tools.unicodeToString(
							EntityUtils.toString(response.getEntity()));
					if (!Tools.isEmpty(tmpResult)) {
						result.setData(tmpResult);
						JSONObject json = new JSONObject(tmpResult);
						result.setResponseData(json);
						Tools.storeSession(context, json);
					}else{
						// An empty body with status 200 is reported the same way as unparseable
						// JSON.
						result.setResponseCode(HTTP_NO_RESPOND);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(e.getClass(), e);
			result = new NetPacket();
			result.setResponseCode(HTTP_NO_RESPOND);
		} catch (IOException e) {
			Log.e(getClass(), e);
			isConnected = false;
			proxyConnected = null;
			// 最后一次尝试失败时抛出异常
			if (attempts+1 >= INetHandler.ATTEMPT_TIMES){
				throw e;
			}
		}
		return result;
	}

	/**
	 * Works out the Hamc value. A cached AccountInfo.HAMC is reused. Otherwise, when a session id
	 * is available in memory or under "sesId" in the config store, Tools.sesIdToMD5 derives it
	 * from a phone number: the request's data, or else the value of a "Phone" parameter. With
	 * neither HAMC nor a session, hamc stays null and nothing is added. request must be non-null
	 * whenever a Hamc value results, because both paths call methods on it.
	 */
	protected void setSession(Context context, NetPacket request,
			ArrayList<BasicNameValuePair> params, StringBuffer url) {
		String hamc = null;
		Log.d("setSession-----------------");
		getSessionId(context);
		if (Tools.isEmpty(AccountInfo.HAMC)) {
			if (!Tools.isEmpty(AccountInfo.SESSION)) {
				String pn = request.getData();
				if (Tools.isEmpty(pn)) {
					BasicNameValuePair pair = null;
					String tmpStr = null;
					String name = null;
					int length = params.size();
					for (int i = 0; i < length; i++) {
						pair = params.get(i);
						if (pair != null) {
							name = pair.getName();
							// If several "Phone" pairs have values, the last one wins.
							if ("Phone".equals(name)) {
								tmpStr = pair.getValue();
								if (!Tools.isEmpty(tmpStr)) {
									pn = tmpStr;
								}
							}
						}
						request.setData(tmpStr);
					}
				}
				Log.d("setSession(PN)----------------->" + pn);

				hamc = Tools.sesIdToMD5(context, pn);
			}
		} else {
			hamc = AccountInfo.HAMC;
		}
		setSession(request, hamc, params, url);
	}

	/**
	 * Loads "sesId" into the static AccountInfo.SESSION only while it is empty; an empty stored
	 * value leaves it empty, and any error is logged and ignored.
	 */
	private void getSessionId(Context context) {
		if (Tools.isEmpty(AccountInfo.SESSION)) {
			try {
				String ses = new ConfigDAO(context).getValueByKey("sesId");
				Log.d("Ses------------->"+ses);
				if (!Tools.isEmpty(ses)){
					AccountInfo.SESSION = ses;
				}
			} catch (Exception e) {
				Log.e(Tools.class, e);
			}
		}
	}

	private void setSession(NetPacket request, String hamc,
			ArrayList<BasicNameValuePair> params, StringBuffer url) {
		Log.d("setSession----------------->" + hamc);

		// The Hamc value is added both as a pair and to the URL; a null params or url is skipped.
		if (!Tools.isEmpty(hamc)) {
			if (params != null) {
				Log.d("setSession----------------->BasicNameValuePair");
				params.add(new BasicNameValuePair("Hamc", hamc));
			}

			if (url != null) {
				Log.d("setSession----------------->append");
				url.append(TOKEN).append("Hamc").append(EQUAL).append(hamc);
			}

			// For command 8 the new value is cached in AccountInfo.HAMC, so later requests reuse
			// it instead of deriving it again.
			if (request.getCommand() == 8) {
				//先把登陆之前的HAMC清空
				AccountInfo.HAMC = null;
				//更新HAMC
				AccountInfo.HAMC = hamc;
			}
		}
	}

	/**
	 * 设置HTTP代理
	 * 
	 * @param connectTimes
	 *            尝试连接次数
	 * @throws IOException
	 */
	protected void setProxy(DefaultHttpClient http, int connectTimes)
			throws IOException {
		// Returns without changing the client when either the client or the context is missing.
		if (http == null || context == null) {
			return;
		}

		Cursor mCursor = null;
		try {
			String proxyIP = null;

			// 当手机没有连接到wifi网络时 执行下面的代码 否则不执行
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// When Wi-Fi is associating, associated or completed, the method returns before any
			// proxy is set. A proxy already set on this client stays in place.
			if (wifiManager != null && wifiManager.isWifiEnabled()) {// 查看指定的wifi网络是否开启
				WifiInfo wi = wifiManager.getConnectionInfo();
				if (wi != null) {
					// 正在连接
					SupplicantState ss = wi.getSupplicantState();
					if (ss != null) {
						if (ss == SupplicantState.ASSOCIATED
								|| ss == SupplicantState.ASSOCIATING
								|| ss == SupplicantState.COMPLETED) {
							Log.v("the network(WM) is on WIFI! ");
							networkTypeForFirstTimes = NETWORK_TYPE_WIFI;
							return;
						}
					}
				}
			}
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] infos = null;
			if(cm!=null){
				infos = cm.getAllNetworkInfo();
			}
			if(infos == null){
				Log.v("the networks is unavailable!");
			}
			NetworkInfo info = null;
			NetworkInfo.State infoState = null;
			// Takes the first network that is CONNECTED or CONNECTING; if none is found, info ends
			// up null and the mobile-data path below runs.
			for(NetworkInfo tmpInfo:infos){
				if (tmpInfo == null) {
					continue;
				}
				info = tmpInfo;
				Log.d("NetworkInfo2:" + info.getExtraInfo()
						+ " type:" + info.getType() + " type name:"
						+ info.getTypeName());
				infoState = info.getState();
				if (infoState != null) {							
					if (infoState == NetworkInfo.State.CONNECTED || infoState == NetworkInfo.State.CONNECTING) {
						Log.d("State---------->" + infoState);
						break;
					}
				}
				info = null;
			}

			if (info == null) {
				Log.v("can't found an available network.");
			}else{
				String tn = info.getTypeName();
				int t = info.getType();
				// A Wi-Fi network, recognised by its type or its type name, also returns without a
				// proxy.
				if (t == ConnectivityManager.TYPE_WIFI
						|| (tn != null && tn
								.equalsIgnoreCase("wifi"))) {
					Log.v("the network is on WIFI!");
					networkTypeForFirstTimes = NETWORK_TYPE_WIFI;
					return;
				}
			}
			
			// Mobile-data path. After any earlier successful request, the recorded proxyConnected
			// is reused; if it is null, no proxy is set.
			if(isConnected){
				Log.d("-------------> Network default");
				if(proxyConnected!=null){
					Log.d("Default Proxy------------>"+proxyConnected.getHostName());
					http.getParams().setParameter("http.route.default-proxy", proxyConnected);
				}
			} else {
				// An instance without a proxy picks one. An instance that already has one clears
				// the field, so its next call picks again.
				if(proxy==null){
					if (connectTimes == 0) {
						// 首次尝试从接入点信息中获取代理信息
						proxyIP = getProxyIP(mCursor);
					} else {
						// 非第一次尝试，从硬编码中获取代理信息
						proxyIP = getProxyIP();
					}
					Log.d(connectTimes + "\tProxyIP:------------->" + proxyIP);
					if (!Tools.isEmpty(proxyIP)) {
						// The port is always 80, even when the APN row lists another port.
						proxy = new HttpHost(proxyIP, 80);
						http.getParams().setParameter("http.route.default-proxy", proxy);
					}
				}else{
					proxy = null;
				}
			}
			networkTypeForFirstTimes = NETWORK_TYPE_MOBILE;

		} catch (Exception e) {
			if(e instanceof IOException){
				String msg  = e.getMessage();
				if(Tools.isEmpty(msg)){
					throw (IOException)e ;
				}				
			}
			Log.e(getClass(), e);
		} finally {
			if (mCursor != null) {
				try {
					mCursor.close();
				} catch (Exception e) {
				}
			}

		}
	}

	private String getProxyIP(Cursor mCursor) {
		String proxyIP = null;
		mCursor = context.getContentResolver().query(SystemConfig.APN_URI,
				null, null, null, null);
		if (mCursor != null && mCursor.moveToNext()) {
			proxyIP = mCursor.getString(mCursor
					.getColumnIndex("proxy"));

			int proxyPort = mCursor.getInt(mCursor
					.getColumnIndex("port"));
			Log.v("Read: " + "the network proxy:" + proxyIP + "\tPort:"
					+ proxyPort);

			if (!Tools.isEmpty(proxyIP) && proxyPort > 0) {
				String tmp = getProxyIP();
				if (tmp != null) {
					proxyIP = tmp;
				}
			}
		}
		if (mCursor != null) {
			mCursor.close();
		}

		return proxyIP;
	}

	private String getProxyIP() {
		String proxyIp = null;
		// Returns null for a SIM type of -1, which leaves the route without a proxy.
		switch (simType) {
		case SIM_TYPE_MOBILE:
		case SIM_TYPE_UMTS:
			proxyIp = "10.0.0.172";
			break;
		case SIM_TYPE_CT:
			proxyIp = "10.0.0.200";
			break;
		}
		return proxyIp;
	}

    public String getCause(int statusCode) {
        String cause = null;
        // Turns a status from a NetPacket into a user message. Codes not listed fall to the
        // default with the code inserted; for example, 504 gives the general failure text ending
        // in "504".
        switch (statusCode) {
        case HTTP_NO_RESPOND:
            cause = "请求失败，服务器返回异常数据，请稍候重试。";
            break;
        case 400:
            cause = "请求失败，请稍候重试（错误代码：400）";
            break;
        case 401:
            cause = "请求失败，请稍候重试（错误代码：401）";
            break;
        case 403:
            cause = "请求失败，请稍候重试（错误代码：403）";
            break;
        case 404:
            cause = "请求失败，请稍候重试（错误代码：404）";
            break;
        case 406:
            cause = "请求失败，请稍候重试（错误代码：406）";
            break;
        case 500:
            cause = "请求失败，请稍候重试（错误代码：500）";
            break;
        case 502:
            cause = "服务器正在维护中，请稍候重试（错误代码：502）";
            break;
        case 503:
            cause = "服务器正在维护中，请稍候重试（错误代码：503）";
            break;
        default:
            cause = "请求失败，请稍候重试（错误代码：" + statusCode + "）";
            break;
        }
        return cause;
    }

    public abstract void shutdown();

    public abstract void cancelConnection();

    /**
     * Sends params to urlStr. The Api3 version above shuts its client down before returning, so
     * that handler cannot be reused.
     */
    public abstract NetPacket doPost(NetPacket params, String urlStr)
            throws UnknownHostException, ClientProtocolException,
            IOCancelledException, IOException, JSONException;

    /**
     * 获得客户所在的区域
     * 
     * @return<ul>
     *             <li>1：移动SIM卡
     *             <li>2：电信SIM卡
     *             <li>3: 联通SIM卡
     *             <li>-1：SIM卡还未加入未知
     *             </ul>
     */
    public int getSimType() {
        // The IMSI is cached in static AccountInfo.IMSI and read from the telephony service only
        // while it is empty. Matching is by prefix, so an IMSI starting "46002" gives 1.
        int type = -1;
        Log.d("getSimType1-------------------->" + AccountInfo.IMSI);
        if (Tools.isEmpty(AccountInfo.IMSI)) {
            AccountInfo.IMSI = Tools.getSIMIMSI(context
                    .getSystemService(Context.TELEPHONY_SERVICE));
            Log.d("getSimType2-------------------->" + AccountInfo.IMSI);
            if (Tools.isEmpty(AccountInfo.IMSI)) {
                return type;
            }
        }
        if (AccountInfo.IMSI.startsWith(MOBILE_0) || AccountInfo.IMSI.startsWith(MOBILE_2) 
        		|| AccountInfo.IMSI.startsWith(MOBILE_7)) {
            type = SIM_TYPE_MOBILE;
        } else if (AccountInfo.IMSI.startsWith(CT_3)) {
            type = SIM_TYPE_CT;
        } else if (AccountInfo.IMSI.startsWith(UMTS_1)) {
            type = SIM_TYPE_UMTS;
        }        
        return type;
    }

}
