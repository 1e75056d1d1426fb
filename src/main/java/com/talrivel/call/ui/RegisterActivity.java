/*
 * Takes an 11-digit phone number, posts it with the SIM identifier and device details on a
 * background task, and turns the reply into either a plain alert or a dialog that leads to the
 * login screen. onClick checks the input, cancels any earlier task and starts a new one. The task
 * picks its endpoint from a mode number and reduces the HTTP and JSON reply to "OK" or a message
 * string. onPostExecute sends the recognised outcomes to regHandler. The number is kept in a field
 * so the handler can pass it on to login.
 */
package com.talrivel.call.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.MyApplication;
import com.talrivel.call.R;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.IOCancelledException;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.utils.FeixunDialog;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
    /**
     * This is read once in onCreate. An unavailable IMSI becomes an empty string, so it can still
     * be sent as a request parameter.
     */
    private String imsi;
    private Button btnReg;
    private EditText etRegName;
    private GetSdRisgerTask task;
    /**
     * Holds the last submitted number. regHandler reads it when it forwards to LoginActivity.
     */
    private String  phoneNumStr= "";
    /**
     * The mode is fixed at 7 here. It adds the device parameters in onClick, selects URL_GET_PWD
     * in the task, and is the only mode for which onPostExecute shows the success dialog.
     */
    private int opSilge = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.string.button_reg,-1);
        setContentView(R.layout.register);
      
        etRegName = (EditText) findViewById(R.id.et_reg_name);
        btnReg = (Button) findViewById(R.id.btn_reg); 
        btnReg.setOnClickListener(this);
  
        imsi = Tools.getSIMIMSI(getSystemService(Context.TELEPHONY_SERVICE)); 
        if(imsi==null)imsi = "";
        
        // The right header button opens LoginActivity without a bundle, so no number is handed
        // over on this path.
        Button btn = getRightBtn();
        btn.setVisibility(View.VISIBLE);
        btn.setText("登录");
        getRightLine().setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                UiTools.forwardTargetActivity(RegisterActivity.this,LoginActivity.class,null,false);
            }   
        });   
        MyApplication.addActivity(this);
    }   

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_reg:
        	UiTools.hideKeyboard(this);
        	
            // Trimming stops surrounding spaces from failing the length check.
            phoneNumStr = etRegName.getText().toString().trim();//注册手机号码

            // 判断号码是否正确
            if (Tools.isEmpty(phoneNumStr) || 11 != phoneNumStr.length()) {
                // Empty input, or any length other than 11 (for example a 10-digit "1380013800"),
                // clears the field, shows a toast and plays the edittx_shape animation. It returns
                // before the button is disabled, so the user can retry at once.
                etRegName.setText("");
                etRegName.setFocusable(true);
                Toast.makeText(this, "请输入正确的11位手机号码！", Toast.LENGTH_SHORT).show();
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.edittx_shape);
                etRegName.startAnimation(animation);
                return;
            }
            // The button stays disabled until onPostExecute re-enables it, which blocks double
            // submission while the request runs.
            btnReg.setEnabled(false);
           
            if (task != null) {
                // Cancelling with interrupt means the old task gets onCancelled instead of
                // onPostExecute, so only the newest request reports back.
                task.cancel(true);
                task = null;
            }
            NetPacket np = new NetPacket();
            np.setData(phoneNumStr);
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("Phone", phoneNumStr));
            // Device and SIM fields are only attached in mode 7. Other modes would send just the
            // phone number.
            if (7==opSilge) {
                params.add(new BasicNameValuePair("SIM", imsi));
                params.add(new BasicNameValuePair("SDK", Build.VERSION.SDK));
                params.add(new BasicNameValuePair("MODEL", Build.MODEL));
                params.add(new BasicNameValuePair("BRAND", Build.BRAND));
                params.add(new BasicNameValuePair("RELEASE", Build.VERSION.RELEASE));
                params.add(new BasicNameValuePair("AT", "1"));
            }
            np.setParams(params);
            task = new GetSdRisgerTask(this,opSilge);
            task.execute(np);
            break;
   
        default:
            break;
        }
    }

    class GetSdRisgerTask extends AsyncTask<NetPacket, Integer, String> {
        private FeixunDialog dialog;
        private int requestSilge = -1;
        
        /**
         * This runs on the UI thread when the task is created and shows a cancelable spinner
         * before execute is called. onPostExecute dismisses it.
         */
        public GetSdRisgerTask(Context context,int silge) {
            Log.d("=====================> GetSdRisgerTask " + silge);
            requestSilge = silge;
            dialog = new FeixunDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("正在注册...");
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected String doInBackground(NetPacket... params) {
            // The result stays empty if params or params[0] is null, if the request is cancelled
            // (IOCancelledException), or if an unexpected exception is caught.
            String result = "";
            if(params != null){
                try{
                    if(params[0] != null){
                    INetHandler handler = NetHandlerFactory.createGetToJson(RegisterActivity.this,30000,30000);
                    NetPacket np; 
                    // The mode picks the endpoint: 7 gets a password, 8 resets it, 9 requests an
                    // activation code, and any other value checks an activation code.
                    if(7==requestSilge)
                        np = handler.doPost(params[0], NetConstant.URL_GET_PWD);
                    else if(8==requestSilge)
                        np = handler.doPost(params[0], NetConstant.URL_RESET_PWD);
                    else if(9==requestSilge)
                        np = handler.doPost(params[0], NetConstant.URL_GETACTIVECODE);
                    else
                        np = handler.doPost(params[0], NetConstant.URL_CHECK_ACTIVECODE);
                    
                    // A null packet gets the same message as a missing JSON body.
                    if(np==null){
                        result = "网络无响应，请求失败，请稍候重试";
                    }else
                    {
                        // Only HTTP OK with JSON "ret" equal to 0 gives "OK". A missing "ret"
                        // defaults to -1 and is looked up like any other failure code. A non-OK
                        // HTTP status is turned into text by the handler's getCause.
                        int rc = np.getResponseCode();
                        if (rc == NetConstant.HTTP_OK) {
                            JSONObject json = np.getResponseData();
                            if(json!=null){
                                int retCode = json.optInt("ret", -1);
                                if (retCode == 0) {
                                    result = "OK";
                                }else{
                                    result = Tools.getResponseMessage(json, retCode);
                                }
                            }else{
                                result = "网络无响应，请求失败，请稍候重试";
                            }
                        }else{
                           result = handler.getCause(rc);
                        }    
                    }
                    }
                }catch (UnknownHostException e) {
                    // UnknownHostException and ClientProtocolException are subclasses of
                    // IOException, so they must be caught before the IOException clause to keep
                    // their own messages.
                    Log.e(this.getClass(), e);
                    result = "无法连接，请确认网络正常（错误代码：0003）";
                } catch (ClientProtocolException e) {
                    Log.e(this.getClass(), e);
                    result = NetConstant.CLIENT_PROTOCOL;
                }catch(IOCancelledException se){
                    Log.e(this.getClass(), se);
                }
                catch (IOException e) {
                    Log.e(this.getClass(), e);
                    // Socket and connect timeouts get a timeout message. Every other I/O failure
                    // gets the generic connection message.
                    if (e instanceof SocketTimeoutException
                            || e instanceof ConnectTimeoutException)
                        result = "连接超时，请确认网络正常（错误代码：0005）";
                    else
                        result = "无法连接，请确认网络正常（错误代码：0004）";
                } catch (Exception e) {
                    Log.e(this.getClass(), e);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // This runs on the UI thread, so the button and dialog can be touched directly.
            btnReg.setEnabled(true);
            dialog.dismiss();
            Message msg=new Message();
            
            Log.d("GetSdRisgerTask==========================> onPostExecute " + requestSilge);
            // "OK" only produces a dialog in mode 7, where it sends what=7 with the success
            // string. Other modes drop a successful result silently.
            if("OK".equals(result)){//注册成功
            	msg.what = 7;
            	if(requestSilge == 7){
            		msg.obj  = getResources().getString(R.string.reg_risger_tx);
            		regHandler.sendMessage(msg);
            	}
            }else if(Tools.getResponseMessage(null, 16).equals(result)){
            	msg.what = 16;
            	msg.obj = result;
            	regHandler.sendMessage(msg);
            }
            else if(Tools.getResponseMessage(null, 7).equals(result)){
            	msg.what = 7;
            	msg.obj = result;
            	regHandler.sendMessage(msg);
            }
            else{
                UiTools.alertMessage(RegisterActivity.this, result);
            }
        }
    }
     
    /**
     * This is created as a field during construction on the main thread, so handleMessage runs on
     * the UI thread.
     */
    private Handler regHandler =new Handler(){
    	private int count = 300;

    	@Override
    	public void handleMessage(final Message msg){
    		// what is copied to a final local so the listeners below can read it after
    		// handleMessage returns.
    		final int  handlerS = msg.what;
    		switch (handlerS) {
			case 7:
			case 8:
			case 16:
				final MyDialog dialog = new MyDialog(RegisterActivity.this);
				dialog.setMessage(msg.obj.toString());
				// Dismissing through cancel (such as the back key) finishes the activity only for
				// code 8.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (handlerS == 8) {
							finish();
						}
					}
				});
				// The cancel button is hidden, so confirm is the only button shown.
				dialog.setCancelOnClickListener("取消", false,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				// Code 7 gets a log-in-now label. Codes 8 and 16 get a plain OK label.
				dialog.setConfirmOnClickListener(handlerS==7?"马上登录":"确定", true,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								if (handlerS == 8) {
									finish();
								}else{
									// For codes 7 and 16, the submitted number and the code are
									// handed to LoginActivity under curr_phone and curr_sigle.
									Bundle bundle = new Bundle();
									bundle.putString("curr_phone", phoneNumStr);
									bundle.putInt("curr_sigle", handlerS);
									UiTools.forwardTargetActivity(RegisterActivity.this,LoginActivity.class,bundle,true);
								}
							}
						});
				dialog.show();
				break;

			default:
				break;
			}
    	}
    };
    
}
