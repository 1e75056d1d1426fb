/*
 * Collects free-text feedback, posts it with the user's phone number and reports the outcome.
 * onClick rejects empty text; otherwise it shows a cancellable spinner, builds the request
 * parameters and runs SubmitSuggestionTask. The task reduces every outcome to one string, either
 * the reply's ret field or an error message, and handlerResult interprets that string on the UI
 * thread. A ret of "0" opens a thank-you dialog whose confirm button closes the screen.
 */
package com.talrivel.call.ui.setting;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.IOCancelledException;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.ui.MyDialog;
import com.talrivel.call.utils.FeixunDialog;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SuggestionActivity extends BaseActivity implements View.OnClickListener
{

    private EditText etSuggestion;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.string.m_setting_yjfk, 1);
        Log.d("SuggestionActivity------------------>onCreate");
        setContentView(R.layout.suggestion);

        setupViews();
    }

    private void setupViews()
    {
        etSuggestion = (EditText) findViewById(R.id.et_suggestion);
        Button btSubmit = (Button) findViewById(R.id.bt_submit);
        btSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        String text = etSuggestion.getText().toString();
        // Empty input shows a toast, plays an animation on the field and moves focus to it; no
        // request is sent.
        if (Tools.isEmpty(text))
        {
            Toast.makeText(this, R.string.suggestion, Toast.LENGTH_SHORT).show();
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.edittx_shape);
            etSuggestion.startAnimation(animation);
            etSuggestion.requestFocus();
        }
        else
        {
            FeixunDialog feixunDialog = new FeixunDialog(this, true);
            feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            feixunDialog.setCancelable(true);
            feixunDialog.setMessage("正在提交中...");
            feixunDialog.show();

            NetPacket request = new NetPacket();
            ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
            paramList.add(new BasicNameValuePair("Phone", UserInfoTools.getPhoneNumber(this)));
            // The text is URL-encoded before it goes into the parameters, using the
            // single-argument encode, which relies on the platform default charset.
            paramList.add(new BasicNameValuePair("Content", URLEncoder.encode(text)));
            request.setParams(paramList);

            SubmitSuggestionTask task = new SubmitSuggestionTask(feixunDialog);
            // The prepared packet is the task's only parameter and reaches doInBackground as
            // params[0].
            task.execute(request);
        }
    }

    private void handlerResult(String output)
    {
        // Null comes from a null packet or an unexpected exception in the task.
        if (Tools.isEmpty(output))
        {
            UiTools.alertMessage(this, "抱歉，没有获取到服务器响应的结果，请稍候重试！");
        }
        else if (output.length() <= 2)
        {
            int retInt = Tools.parseInt(output);
            if (retInt == -1)
            {
                UiTools.alertMessage(this, output);
            }
            else if (retInt == 0)
            {
                // Cancel only closes the dialog; confirm closes it and also finishes the activity.
                final MyDialog dialog = new MyDialog(this);
                dialog.setMessage("谢谢您的反馈");
                dialog.setCancelOnClickListener("取消", false, new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
                dialog.setConfirmOnClickListener("确定", true, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.show();
            }
            else
            {
                // No JSON object is available here, so the message is looked up from the code
                // alone.
                UiTools.alertMessage(this, Tools.getResponseMessage(null, retInt));
            }
        }
        else
        {
            UiTools.alertMessage(this, output);
        }
    }

    class SubmitSuggestionTask extends AsyncTask<NetPacket, Integer, String>
    {
        private FeixunDialog dialog;

        public SubmitSuggestionTask(FeixunDialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        protected String doInBackground(NetPacket... params)
        {
            String output = null;
            // A null parameter array or a null first packet returns null, which handlerResult
            // answers with its generic alert.
            if (params == null)
            {
                return output;
            }
            try
            {
                if (params[0] == null)
                {
                    return output;
                }
                INetHandler netHandler = NetHandlerFactory.createPostToJson(SuggestionActivity.this);
                // Handing the handler to the dialog before the blocking call lets a cancel on the
                // dialog act on this request.
                dialog.setNetHandler(netHandler);
                NetPacket response = netHandler.doPost(params[0], NetConstant.URL_SUGGESTION);
                if (response == null)
                {
                    output = "网络无响应，请求失败，请稍候重试";
                }
                else
                {
                    int rc = response.getResponseCode();
                    if (rc == NetConstant.HTTP_OK)
                    {
                        JSONObject jb = response.getResponseData();
                        if (jb == null)
                        {
                            // An OK status with no JSON body still yields an error message.
                            output = "无法连接，请确认网络正常 （错误代码：0001）";
                        }
                        else
                        {
                            // A missing ret key throws; the generic catch then leaves output null.
                            output = jb.getString("ret");
                        }
                    }
                    else
                    {
                        output = netHandler.getCause(rc);
                    }
                }
            }
            catch (UnknownHostException e)
            {
                Log.e(getClass(), e);
                output = "无法连接，请确认网络正常（错误代码：0003）";
            }
            catch (ClientProtocolException e)
            {
                Log.e(getClass(), e);
                output = NetConstant.CLIENT_PROTOCOL;
            }
            catch (IOCancelledException e)
            {
                Log.v("you canceled this request.");
                // Unlike StatisticsActivity, cancellation here becomes a visible message, since it
                // exceeds two characters and handlerResult shows it.
                output = "您已取消请求操作。";
            }
            catch (IOException e)
            {
                Log.e(getClass(), e);
                if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException)
                {
                    output = "连接超时，请确认网络正常（错误代码：0005）";
                }
                else
                {
                    output = "无法连接，请确认网络正常（错误代码：0004）";
                }
            }
            catch (Exception e)
            {
                Log.e(getClass(), e);
            }
            return output;
        }

        @Override
        protected void onPostExecute(String output)
        {
            // Runs on the UI thread, so handlerResult can show dialogs and call finish.
            dialog.dismiss();
            handlerResult(output);
        }
    }
}
