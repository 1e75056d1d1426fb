/*
 * Runs a connectivity diagnosis by posting a fixed test request to the suggestion URL over the
 * route the phone seems to use: Wi-Fi, the APN proxy, or a direct connection. When the status code
 * is not HTTP_OK, it falls back to other routes. SubmitSuggestionTask makes the requests on a
 * background thread through HTTPBothHandlerImpl and reports each step with showMessage. The
 * handler built in onCreate appends these lines to the EditText transcript on the UI thread. The
 * hasDestroy flag, set in onDestroy, stops further requests and drops late messages, and the
 * options menu reruns the test or copies the transcript.
 */
package com.talrivel.call.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.IOCancelledException;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;

/**
 * 网络检测
 */
public class TestNetworkActivity extends BaseActivity {

	/**
	 * Transcript view: doTest resets it, the handler appends each message to it, and the copy menu
	 * item reads it.
	 */
	EditText et;
	private Handler handler;
	/**
	 * Set in onDestroy; once it is true, doPost skips its requests and the handler ignores
	 * incoming messages.
	 */
	private boolean hasDestroy;


	/**
	 * 支持代理的HTTP请求，返回响应码
	 */
	private final class HTTPBothHandlerImpl extends INetHandler {

		/**
		 * Rebuilt on every doPost call and released by shutdown, so each request uses its own
		 * client.
		 */
		private DefaultHttpClient httpClient;
		private HttpPost httpPost;
		private Context context;

		public HTTPBothHandlerImpl(Context context) {
			super(context);

		}

		/**
		 * Posts the request's parameters plus a Flag entry, optionally through an HTTP proxy, and
		 * returns the raw status code. Network errors propagate to the caller, and the client is
		 * shut down in finally whether or not the call succeeds.
		 */
		public int doPost(NetPacket request, String url, String proxyIP, int port) throws Exception {
			try {

				// Timeouts come from NetConstant; the progress text sent below tells the user the
				// request can take around 20 seconds.
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, NetConstant.CONNECTION_TIME_OUT);
				HttpConnectionParams.setSoTimeout(httpParams, NetConstant.SO_TIME_OUT);
				HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
				httpClient = null;
				httpClient = new DefaultHttpClient(httpParams);
				Log.d("1");
				httpPost = new HttpPost(Tools.getUrl(url));

				ArrayList<BasicNameValuePair> params = null;
				if (request != null) {
					params = request.getParams();
				}
				if (params == null) {
					params = new ArrayList<BasicNameValuePair>(2);
				}
				params.add(new BasicNameValuePair("Flag", "100001"));
				
				// The proxy route is set only for a non-empty address and a positive port, so
				// passing null and 0 sends the request directly.
				if(!Tools.isEmpty(proxyIP) && port > 0) {
					HttpHost proxy = new HttpHost(proxyIP, port);
					httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
				
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
				httpPost.setEntity(entity);
				
				Log.d("HTTPBothHandlerImpl doPost");
				
				// Sent before the blocking execute call so the transcript shows progress while the
				// request waits.
				Message mge = new Message();
				mge.obj = "正在请求中，请稍候(大概20秒)...";
				handler.sendMessage(mge);

				HttpResponse response = httpClient.execute(httpPost);
				return response.getStatusLine().getStatusCode();

		
			} finally {
				shutdown();
			}
		}

		/**
		 * Releases the client's connections and clears the field, so a second call does nothing;
		 * failures are only logged.
		 */
		@Override
		public void shutdown() {
			Log.d("HTTPBothHandlerImpl shutdown");
			try {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
					httpClient = null;
				}
			} catch (Exception e) {
				Log.e(getClass(), e);
			}
		}

		/**
		 * Returns null; the diagnosis only calls the four-argument doPost.
		 */
		@Override
		public NetPacket doPost(NetPacket request, String url)
				throws UnknownHostException, ClientProtocolException,
				IOCancelledException, IOException, JSONException {
			return null;
		}

		@Override
		public void cancelConnection() {
		}
	}

	/**
	 * Runs the diagnosis off the UI thread; params[0] is the request built in doTest and is reused
	 * for every attempt.
	 */
	class SubmitSuggestionTask extends AsyncTask<NetPacket, Integer, String> {

		@Override
		protected String doInBackground(NetPacket... params) {
			String result = null;
			int rc;
			HTTPBothHandlerImpl http = new HTTPBothHandlerImpl(TestNetworkActivity.this);
			
			
			showMessage("=========================");
			// Wi-Fi is tested once, directly. Without Wi-Fi, the proxy returned by getProxy
			// decides whether the first attempt goes through that proxy or direct.
			if(isWifi()){
				showMessage("网络类型：Wifi");
				rc = doPost(http, params[0], null, 0);
				if(rc == NetConstant.HTTP_OK){
					// On success the status code is passed as what, and on failure 100 is passed.
					// The handler shows the line as a final verdict only when what is 200 or 100.
					showMessage("您使用的Wifi网络是正常的", rc);
				}else{
					showMessage("您使用的Wifi网络是不正常的", 100);
				}
			}else{
				Object[] proxy = getProxy();
				if(proxy != null){ //wap网络
					String ip = proxy[0].toString();
					int port = (Integer)proxy[1];
					showMessage("网络类型：WAP");
					showMessage("代理地址："+ip+":"+port);
					rc = doPost(http, params[0], ip, port);
					if(rc == NetConstant.HTTP_OK){
						String msg;
						if(port == 80){
							msg = "您使用的WAP网络是正常的";
						}else{
							msg = "您使用的WAP网络是正常的，但代理端口为"+port+"，可能致某些软件无法正常联网，您试试切换Net网络或把端口改为80";
						}
						showMessage(msg, rc);
					}else{ // wap网络不可用转Net尝试
						showMessage("=========================");
						showMessage("WAP网络无法连接，尝试Net网络");
						showMessage("网络类型：Net");
						showMessage("代理地址：无");
						rc = doPost(http, params[0], null, 0);
						if(rc == NetConstant.HTTP_OK){
							showMessage("您默认WAP网络是不正常的，但您手机可以使用Net网络，请切换网络到Net或重启手机", rc);
						}else{
							//Net网络不可用，转尝试所有wap
							if(port != 80){
								showMessage("=========================");
								showMessage("Net网络也无法连接，尝试其他WAP网络");
								showMessage("网络类型：WAP");
								showMessage("代理地址："+ip+":80");
								rc = doPost(http, params[0], ip, 80);
								if(rc == NetConstant.HTTP_OK){
									showMessage("您默认的WAP网络是不正常的，但可以使用代理端口为80联网成功，您需要切换Net网络或把WAP网络的端口改为80", rc);
								}else{
									showMessage("您的手机网络好像有点问题哟，请切换网络或重启手机", 100);
								}
							}else{
								showMessage("您的手机网络好像有点问题哟，请切换网络或重启手机", 100);
							}
						}
					}
				}else{ //net网络
					showMessage("网络类型：Net");
					showMessage("代理地址：无");
					rc = doPost(http, params[0], null, 0);
					// When the direct attempt fails, a fixed proxy address is picked from the SIM
					// type. Types 1 and 3 share one address and type 2 uses another. Any other
					// value leaves proxyIp null, and the SIM type is reported as unknown.
					if(rc != NetConstant.HTTP_OK){
						String proxyIp = null;
						switch(http.getSimType()){
							case 1:
							case 3:
								proxyIp = "10.0.0.172";
								break;
							case 2:
								proxyIp = "10.0.0.200";
								break;
						}
						
						if(Tools.isEmpty(proxyIp)){
							showMessage("=======================");
							showMessage("代理地址：无法判断SIM卡类型");
							showMessage("IMSI地址："+AccountInfo.IMSI);
							showMessage("无法获取您手机的SIM卡信息，请插入SIM卡或重启手机", 100);
						}else{
							showMessage("========================");
							showMessage("Net网络无法连接，尝试WAP网络");
							showMessage("网络类型：WAP");
							showMessage("代理地址："+proxyIp+":80");
							rc = doPost(http, params[0], proxyIp, 80);
							if(rc == NetConstant.HTTP_OK){
								showMessage("您默认Net网络是不正常的，但您手机可以使用WAP网络，请切换网络到WAP或重启手机", rc);
							}else{
								showMessage("您的手机网络好像有点问题哟，请切换网络或重启手机", 100);
							}
						}
					}else{
						showMessage("您使用的Net网络是正常的", rc);
					}
				}
			}
			// Always null; results reach the user only through showMessage.
			return result;
		}
		
		/**
		 * Wraps a single attempt. It returns the status code, or 0 if the activity was already
		 * destroyed or the request threw. It reports the outcome, or the exception text, as a
		 * transcript line instead of propagating it.
		 */
		private int doPost(HTTPBothHandlerImpl http, NetPacket np, String proxy, int port){
			int result = 0;
			try {
				if(!hasDestroy){
					result = http.doPost(np,
							NetConstant.URL_SUGGESTION, proxy, port);
					showMessage("测试结果："+(result==NetConstant.HTTP_OK ? "连网成功" : "连网失败,错误码："+result));
				}
			} catch (Exception e) {
				String s = e==null ? "Error" : e.toString(); 
				showMessage("测试结果：连网失败，失败详情："+ s);
				Log.e(getClass(), e);
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_setting, 1);

		setContentView(R.layout.network);

		et = (EditText) findViewById(R.id.editText1);
		
		hasDestroy = false;
		
		// Created on the UI thread in onCreate, so messages posted by the background task are
		// handled there and may safely update et.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String msgStr = msg.obj.toString();
				if(!Tools.isEmpty(msgStr) && !hasDestroy){
					// A what of 100 or 200 marks a verdict, which pops up an alert and is appended
					// under a separator. A what of 0, from the one-argument showMessage, is
					// appended as a plain progress line.
					if(msg.what == 200 || msg.what == 100){
						UiTools.alertMessage(TestNetworkActivity.this, msgStr);
						et.setText(et.getText()+"\n=========================\n检测结果："+msgStr);
					}else{
						et.setText(et.getText()+"\n"+msgStr);
					}
				}
			}
		};
		doTest();
	}

	/** 
     * {@inheritDoc} 
     */  
    @Override  
    public void onDestroy() {  
    	hasDestroy = true;
        super.onDestroy();  
    }  
	
	/**
	 * Returns the last non-loopback address across all interfaces, or null if there is none. On
	 * failure it returns the exception message, which doTest then shows as the IP.
	 */
	private String getIPAddress(){
		String ip = null;
		try {
			Enumeration<NetworkInterface> en;
			en = NetworkInterface.getNetworkInterfaces();
			
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						ip = inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Exception ex) {
			ip = (ex==null ? "Err" : ex.getMessage()); 
		}
		return ip;
	}
	
	/**
	 * Resets the transcript with the device IP, or a placeholder when it is empty. It then builds
	 * the fixed test parameters and starts a new SubmitSuggestionTask; the rerun menu item calls
	 * it again.
	 */
	private void doTest(){
		String ip = getIPAddress();
		if(Tools.isEmpty(ip)){
			ip = "无";
		}
		
		et.setText("开始检测网络...\nIP地址："+ip);
		
		NetPacket request = new NetPacket();
		ArrayList<BasicNameValuePair> paramList =  new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("PN",  "10000000000"));
		paramList.add(new BasicNameValuePair("C",
					URLEncoder.encode("TestNetwork")));
		request.setParams(paramList);

		SubmitSuggestionTask task = new SubmitSuggestionTask();

		task.execute(request);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, 300, 10, "重新检测").setIcon(android.R.drawable.ic_menu_directions);
		menu.add(0, 301, 10, "复制内容").setIcon(android.R.drawable.ic_menu_set_as);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==300){
			doTest();
		}else if(item.getItemId()==301 && et!=null){
			String msg = et.getText().toString();
			if(!Tools.isEmpty(msg)){
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			    clipboard.setText(msg);
			    
			    Toast toast = Toast.makeText(getApplicationContext(),
			            "内容已复制", Toast.LENGTH_LONG);
			    toast.setGravity(Gravity.CENTER, 0, 0);
			    toast.show();
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * First checks WifiManager: Wi-Fi must be enabled and the supplicant associating, associated
	 * or completed. Otherwise it scans all networks from ConnectivityManager for a connected or
	 * connecting one whose type is TYPE_WIFI or whose type name is wifi.
	 */
	private boolean isWifi(){
		boolean result = false;
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		if (wifiManager != null && wifiManager.isWifiEnabled()) {
			WifiInfo wi = wifiManager.getConnectionInfo();
			if(wi != null){
				SupplicantState ss = wi.getSupplicantState();
				if (ss != null && (ss == SupplicantState.ASSOCIATED
							|| ss == SupplicantState.ASSOCIATING || ss == SupplicantState.COMPLETED)) {
					result = true;
				}
			}
		}
		
		if(!result){
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] infos = (cm != null ? cm.getAllNetworkInfo() : null);
			for (NetworkInfo info : infos) {
				if (info != null) {
					Log.d("NetworkInfo2:" + info.getExtraInfo() + " type:"
							+ info.getType() + " type name:" + info.getTypeName());
					NetworkInfo.State infoState = info.getState();
					if (infoState == NetworkInfo.State.CONNECTED
							|| infoState == NetworkInfo.State.CONNECTING) {
						String tn = info.getTypeName();
						int t = info.getType();
						if (t == android.net.ConnectivityManager.TYPE_WIFI
								|| (tn != null && tn
										.equalsIgnoreCase("wifi"))) {
							result = true;
							break;
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Reads only the first row of the APN query and returns {proxy address String, port Integer}
	 * when both are usable. It returns null when the row, the address or a positive port is
	 * missing, or when the query throws. The cursor is closed in finally.
	 */
	private Object[] getProxy(){
		  Object[] result = null;
		  Cursor mCursor = null;
		  try {
		        mCursor = this.getContentResolver().query(SystemConfig.APN_URI, null, null, null, null);
		        if (mCursor != null && mCursor.moveToNext()) {
		        	String proxyIP = mCursor.getString(mCursor.getColumnIndex("proxy"));
			        int proxyPort = mCursor.getInt(mCursor.getColumnIndex("port"));
		        	if(!Tools.isEmpty(proxyIP) && proxyPort > 0){
		        		result = new Object[]{proxyIP, proxyPort};
		        	}
		        }
		  } catch (Exception e) {
		      Log.e(this.getClass(), e);
		  }finally{
		      if(mCursor!= null){
		          try{
		        	  mCursor.close();
		          }catch(Exception e){}
		      }
		  }
		  
		  return result;
	}
	
	/**
	 * Leaves what at 0, so the handler appends the text as a progress line.
	 */
	private void showMessage(String msg){
		Message mge = new Message();
		mge.obj = msg;
		handler.sendMessage(mge);
	}
	private void showMessage(String msg,int what){
		Message mge = new Message();
		mge.what  = what;
		mge.obj = msg;
		handler.sendMessage(mge);
	}
}
