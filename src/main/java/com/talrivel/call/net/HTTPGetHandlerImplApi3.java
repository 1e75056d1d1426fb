/*
 * Sends a request to the API3 server as one HTTP GET and returns the reply as a NetPacket. doPost
 * builds the URL from the caller's URL with the server base swapped, then adds the request's
 * non-empty parameters, the Hamc value from setSession and a fixed set of client fields, and runs
 * it through INetHandler.getResponse. The client is held in httpClient and doPost always shuts it
 * down in its finally block, so one instance serves one request. cancelConnection aborts the
 * httpGet field and sets isCancel, which turns a resulting SocketException into
 * IOCancelledException.
 */
package com.talrivel.call.net;

import android.content.Context;

import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.db.ConfigDAO;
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

public class HTTPGetHandlerImplApi3 extends INetHandler {

    /**
     * Created once in the constructor; shutdown and cancelConnection release it and set it to
     * null, and nothing here creates it again.
     */
    private DefaultHttpClient	httpClient;
    /**
     * Kept as a field rather than a local so cancelConnection can abort the request that doPost is
     * executing.
     */
    private HttpGet	            httpGet;
    
    private static final char TOKEN = '&';
    private static final char EQUAL = '=';

    public HTTPGetHandlerImplApi3(Context context) {
        super(context);
        // Uses NetConstant's default connect and read timeouts.
        httpClient = makeHttpClient(NetConstant.CONNECTION_TIME_OUT, NetConstant.SO_TIME_OUT);
    }

    public HTTPGetHandlerImplApi3(Context context, int connectionTimeout, int soTimeout) {
        super(context);
        httpClient = makeHttpClient(connectionTimeout, soTimeout);
    }

    @Override
    public NetPacket doPost(NetPacket request, String url)
            throws UnknownHostException, ClientProtocolException,
            IOCancelledException, IOException, JSONException {
        try {
            NetPacket result = null;
            try {
                // Swapping SERVER_URL for SERVER_URL_API3 lets callers pass the ordinary server
                // URL and still reach the API3 host; parameters are then added with '&' directly.
                StringBuffer tmpUrl = new StringBuffer(Tools.getUrl(url).replace(NetConstant.SERVER_URL, NetConstant.SERVER_URL_API3));

                ArrayList<BasicNameValuePair> params = null;
                if (request != null) {
                    params = request.getParams();
                }
                // A null request or parameter list becomes an empty list, so the loop and
                // setSession always have a list; setSession may add a Hamc pair to it.
                if (params == null) {
                    params = new ArrayList<BasicNameValuePair>(1);
                }
                BasicNameValuePair pair = null;
                String tmpStr = null;
                int length = params.size();
                for (int i = 0; i < length; i++) {
                    pair = params.get(i);
                    if (pair != null) {
                        tmpStr = pair.getValue();
                        // Pairs with a null or empty value are left out of the URL. Values are
                        // URL-encoded and names are not, so a Phone value of "138 1" becomes
                        // "&Phone=138+1".
                        if (!Tools.isEmpty(tmpStr)) {
                            tmpUrl.append(TOKEN);
                            tmpUrl.append(pair.getName());
                            tmpUrl.append(EQUAL);
                            tmpUrl.append(URLEncoder.encode(tmpStr));
                        }
                    }
                }

                // Runs after the loop, so the Hamc pair that setSession adds to params is not
                // appended a second time; setSession appends it to the URL itself.
                setSession(context, request, params, tmpUrl);
                // SKEY is cached in static AccountInfo, so the config store is read only while it
                // is empty, and the value is shared by all handlers.
                if (Tools.isEmpty(AccountInfo.SKEY)) {
                    ConfigDAO dao = new ConfigDAO(context);
                    AccountInfo.SKEY = dao.getValueByKey("skey");
                    dao.close();
                }
                // Skey and sim are appended without encoding; sim is the IMSI that getSimType may
                // have filled in when this handler was constructed.
                tmpUrl.append(TOKEN).append("Skey").append(EQUAL).append(AccountInfo.SKEY);
                tmpUrl.append(TOKEN).append("Flag").append(EQUAL).append("100001");
                tmpUrl.append(TOKEN).append("Btype").append(EQUAL).append("18");
                tmpUrl.append(TOKEN).append("Ver").append(EQUAL).append(Tools.getVerCode(context));
                tmpUrl.append(TOKEN).append("sim").append(EQUAL).append(AccountInfo.IMSI);
                tmpUrl.append(TOKEN).append("date").append(EQUAL).append(Tools.getDate());

                
            	httpGet = new HttpGet(tmpUrl.toString());

                // Passed to getResponse as its attempts value. A 0 lets setProxy read the APN
                // proxy, and a 1, used after a null result, makes it use the built-in address
                // instead.
                int doType = 0;
                for (int i = 0; i < ATTEMPT_TIMES; i++) {
                    result = getResponse(doType, httpClient, httpGet);
                    if (result != null) {
                        JSONObject tmp = result.getResponseData();
                        // A reply is kept when its status is below 500 and its JSON "ret" is not
                        // "21". A 200 carrying {"ret":"21"} or any 5xx sets result to null, and
                        // because ATTEMPT_TIMES is 1 doPost then returns null. A 404 is returned
                        // with code 404 and no data.
                        if (result.getResponseCode() < 500
                                && (tmp == null || !tmp.optString("ret").equals("21"))) {

                            break;
                        } else {
                            result = null;
                        }
                    } else {
                        doType = 1;
                    }
                }
            } catch (SocketException se) {
                // isCancel is set only by cancelConnection, so this tells a user cancel apart from
                // a real socket failure and reports it as IOCancelledException.
                if (isCancel) {
                    throw new IOCancelledException(se);
                } else {
                    throw se;
                }
            }
            return result;
        } finally {
            // Runs on every exit, including exceptions, so the connection manager is always
            // released; httpClient is null afterwards.
            shutdown();
        }

    }

    /**
     * HttpConnectionParams takes both timeouts in milliseconds; the socket buffer is set to
     * BUFFER_SIZE, 8192 bytes.
     */
    private DefaultHttpClient makeHttpClient(int connectionTimeout, int soTimeout) {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
        HttpConnectionParams.setSocketBufferSize(httpParams, BUFFER_SIZE);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

        return httpClient;
    }

    /**
     * 释放连接
     */
    @Override
    public void shutdown() {
        Log.d("HTTPGetHandlerImpl shutdown");
        try {
            // Nulling the client makes repeated calls harmless: after cancelConnection, the
            // finally block in doPost only logs. Errors from shutdown are logged and not thrown.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
                httpClient = null;
            }
        } catch (Exception ex) {
            Log.e(getClass(), ex);
        }

    }

    /**
     * 终止连接
     */
    @Override
    public void cancelConnection() {
        try {
            // Does nothing once the client is gone, so a cancel after doPost has finished leaves
            // isCancel false.
            if (httpClient != null) {
                Log.d("HTTPGetHandlerImpl cancelConnection");
                isCancel = true;
                // The running request is aborted first so execute stops. Idle connections are then
                // closed and the manager shut down.
                if (httpGet != null && !httpGet.isAborted()) {
                    httpGet.abort();
                    httpGet = null;
                }
                httpClient.getConnectionManager().closeIdleConnections(0,
                        TimeUnit.SECONDS);
                httpClient.getConnectionManager().shutdown();
                httpClient = null;
            }
        } catch (Exception ex) {
            Log.e(getClass(), ex);
        }
    }
}
