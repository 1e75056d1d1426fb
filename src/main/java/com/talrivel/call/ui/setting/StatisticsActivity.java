/*
 * Shows the user's account screen: the stored PIN and phone number first, then balance, remaining
 * minutes and expiry dates fetched from the server, plus a package list built from a second
 * request. onCreate binds the views, fills the local fields and starts RequestAccountTask, whose
 * result reaches handlerResult on the UI thread and fills the summary TextViews. The package list
 * is requested through query, which only the refresh menu item calls, and that item also reruns
 * the account request. RequestAccountListTask passes a JSON reply to handlerJson, which clears
 * lyPackage and adds one row per array element through showView, with addLineView separators
 * between rows. Both tasks show a cancellable spinner dialog while running and dismiss it before
 * their result is handled.
 */
package com.talrivel.call.ui.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.IOCancelledException;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.utils.FeixunDialog;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帐户信息查询页面
 */

public class StatisticsActivity extends BaseActivity
{
    private TextView tvBalance;
    private TextView tvFree;
    private TextView tvShowtime;
    private TextView suiteexpire;
    private TextView tvNumber;
    private TextView tvPhone;

    /**
     * JSON keys read from each package element by showView, filling the four text slots of a row
     * in this order.
     */
    private String stime ="stime";
    private String title ="title";
    private String vtime ="vtime";
    private String status ="status";

    private String flag ="flag";

    /**
     * Holds only the most recently inflated row; showView and showViewNew overwrite it each time,
     * so it never refers to earlier rows.
     */
    private LinearLayout llitem;

    private Button btChange;
    
    private int colorBlack;

    /**
     * 中间 套餐层 增加布局
     */
    private LinearLayout lyPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.string.m_setting_info, 1);
        setContentView(R.layout.account_details);

        UserInfoTools.getPhoneNumber(StatisticsActivity.this);

        // Must run before showLocalData and before any task result arrives, because those write
        // into the TextViews bound here.
        setupViews();

        // 显示本地信息
        showLocalData();

        // 请求服务器数据
        showRemoteData();
    }

    private void setupViews()
    {
        colorBlack = getResources().getColor(R.color.black2);
        tvBalance = (TextView) findViewById(R.id.account_money);
        tvFree = (TextView) findViewById(R.id.account_minutes);
        tvShowtime = (TextView) findViewById(R.id.account_expire);
        suiteexpire = (TextView) findViewById(R.id.account_suite);
        tvNumber = (TextView) findViewById(R.id.account_name);
        tvPhone = (TextView) findViewById(R.id.account_phone);
        lyPackage = (LinearLayout) findViewById(R.id.ll_package);
    }

    private void showLocalData()
    {
        tvNumber.setText(UserInfoTools.getPin(this));
        tvPhone.setText(UserInfoTools.getPhoneNumber(this));
    }

    private void showRemoteData()
    {
        // The relative path becomes urls[0] in doInBackground; the task posts phone and PIN to it,
        // and the outcome goes to handlerResult.
        RequestAccountTask task = new RequestAccountTask(this, "正在获取账户信息...");
        task.execute(new String[] { "user/getuserpininfo.html?" });
    }

    /**
     * 查询套餐详情
     */
    private void query()
    {
        RequestAccountListTask listTask = new RequestAccountListTask(this, "正在获取套餐详情...");
        // No arguments are needed: RequestAccountListTask ignores its parameters and always posts
        // to NetConstant.URL_PACKAGE_URL_NEW.
        listTask.execute((String[]) null);
    }

    /**
     * 处理返回的数据
     * 
     * 主要是解析返回的数据
     * 
     */
    private void handlerJson(JSONObject jb) throws JSONException
    {
        // A null reply does nothing, and no alert is shown for it.
        if (jb != null)
        {
            // A missing ret comes back from getValueByKey as an empty string, so it is filtered
            // here before being compared with "0".
            String ret = getValueByKey(jb, "ret");

            if (Tools.isEmpty(ret) == false)
            {
                // "0" is success; any other code is parsed with -1 as the second argument to
                // Tools.parseInt and turned into a message by Tools.getResponseMessage.
                if (ret.equals("0"))
                {
                    if (jb.has("c"))
                    {
                        Object tmp = jb.get("c");
                        // Only a missing "c" raises the parse alert; a "c" that is present but not
                        // an array is skipped with no message and leaves the list unchanged.
                        if (tmp instanceof JSONArray)
                        {
                            JSONArray ja = (JSONArray) tmp;
                            int length = ja.length();
                            // Clearing first keeps a refresh from appending a second copy of the
                            // list below the first.
                            if (lyPackage != null)
                            {
                                // 每次加载首先移除原布局
                                lyPackage.removeAllViews();
                            }
                            // For length 3, rows go in at indexes 0, 1 and 2, with a separator
                            // after 0 and 1 only, giving five child views in lyPackage.
                            for (int i = 0; i < length; i++)
                            {
                                // A non-object element makes getJSONObject throw; the exception
                                // reaches onPostExecute's catch, and any rows already added stay
                                // on screen.
                                JSONObject json = ja.getJSONObject(i);
                                if (json != null)
                                {
                                    showView(json, i, length);
                                }
                            }
                        }
                    }
                    else
                    {
                        UiTools.alertMessage(this, "无法解析服务器返回的数据，请稍候重试！");
                    }
                }
                else
                {
                    UiTools.alertMessage(this, Tools.getResponseMessage(jb, Tools.parseInt(ret, -1)));
                }
            }
        }
    }

    private String getValueByKey(JSONObject jb, String key) throws JSONException
    {
        // Missing keys give an empty string rather than throwing; present non-string values are
        // converted to text by getString.
        return jb.has(key) ? jb.getString(key) : "";
    }

    /**
     * 添加一条套餐记录，不是最后一条时在其后加分隔线
     */
    private void showView(JSONObject jb, int index, int length) throws JSONException
    {
        String stimeStr = getValueByKey(jb, stime);
        String titleStr = getValueByKey(jb, title);
        String vtimeStr = getValueByKey(jb, vtime);
        String statusStr = getValueByKey(jb, status);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the row gets default LinearLayout parameters when
        // added below, not the root layout parameters from the XML.
        llitem = (LinearLayout) inflater.inflate(R.layout.ll_item, null);

        TextView itemTime = (TextView) llitem.findViewById(R.id.tv_llitem1);
        TextView itemTitle = (TextView) llitem.findViewById(R.id.tv_llitem2);
        TextView itemVtime = (TextView) llitem.findViewById(R.id.tv_llitem3);
        TextView itemStatus = (TextView) llitem.findViewById(R.id.tv_llitem4);

        itemTime.setText(stimeStr);
        itemTitle.setText(titleStr);
        itemVtime.setText(vtimeStr);
        itemStatus.setText(statusStr);

        lyPackage.addView(llitem);

        // Comparing with length - 1 puts separators only between rows, never after the last one.
        if (index != length - 1)
        {
            addLineView();
        }
    }

    /**
     * expireTime must hold at least 10 characters, or substring throws. A value shaped "yyyy-MM-dd
     * hh:mm:ss" shows as "yyyy/MM/dd". Unlike showView, a separator is always added after the row.
     */
    private void showViewNew(String expireTime)
    {
        // Only the title and validity slots are filled here; the time and status views of the row
        // keep whatever the layout defines.
        String titleStr = "套餐类型：包天套餐";

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        llitem = (LinearLayout) inflater.inflate(R.layout.ll_item, null);

        TextView itemTitle = (TextView) llitem.findViewById(R.id.tv_llitem2);
        TextView itemVtime = (TextView) llitem.findViewById(R.id.tv_llitem3);

        itemTitle.setText(titleStr);
        itemVtime.setText("套餐到期日期：" + expireTime.substring(0, 10).replace("-", "/"));

        lyPackage.addView(llitem);

        addLineView();
    }

    private void addLineView()
    {
        // 添加 线 即 View
        View view = new View(this);
        // Full width and a height of 1 pixel; these values and the margins below are raw pixels,
        // not density-independent units.
        LinearLayout.LayoutParams lpv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lpv.topMargin = 5;
        lpv.bottomMargin = 5;
        lpv.leftMargin = 5;
        lpv.rightMargin = 10;
        view.setLayoutParams(lpv);
        view.setBackgroundColor(Color.parseColor("#F5F5F5"));

        lyPackage.addView(view);
    }

    private void createView(String text, int length)
    {
    }

    /**
     * Branches on the type of RequestAccountTask's output: a String is an error message shown as
     * is, a JSONObject is the reply to parse, an Exception is the cancelled-request marker and is
     * ignored, and null (from an unexpected failure) gets a generic alert.
     */
    private void handlerResult(Object result)
    {
        if (result instanceof String)
        {
            UiTools.alertMessage(this, result.toString());
        }
        else if (result instanceof JSONObject)
        {
            try
            {
                JSONObject jb = (JSONObject) result;
                // A missing ret makes getString throw, which lands in the catch below and shows
                // the processing-error alert.
                String retInString = jb.getString("ret");
                // A ret longer than two characters is treated as message text and shown verbatim
                // rather than parsed as a code.
                if (retInString.length() <= 2)
                {
                    int retInt = Tools.parseInt(retInString);
                    if (retInt == -1)
                    {
                        UiTools.alertMessage(this, retInString);
                    }
                    else if (retInt == 0)
                    {
                        // Missing "data" throws and falls into the catch; inside it each field has
                        // a default: money "0", gift_time "0", feerate "0.1".
                        JSONObject jbData = jb.getJSONObject("data");

                        String showTime = "";// 包天套餐到期
                        String suiteTime = "";// 天套餐到期
                        // 获取账户余额
                        String money = jbData.has("money") ? jbData.getString("money") : "0";
                        String gift_time = jbData.has("gift_time") ? jbData.getString("gift_time") : "0";

                        String feerate = jbData.has("feerate") ? jbData.getString("feerate") : "0.1";

                        // 获取包天套餐时间
                        showTime = jbData.has("valid_date") ? jbData.getString("valid_date") : "";

                        // 获取天套餐到期时间
                        suiteTime = jbData.has("days") ? jbData.getString("days") : "";

                        Log.d("this is the time----->>>>"
                                + String.valueOf(
                                        Float.parseFloat(money) / Float.parseFloat(feerate))
                                        .split("\\.")[0]);

                        // Paid minutes are money divided by feerate in float, cut to the text
                        // before the decimal point; money "2" with feerate "0.5" gives 4.0, so
                        // "4". A feerate of "0" yields Infinity, whose text makes Integer.parseInt
                        // throw into the catch.
                        int showMin = Integer.parseInt(String.valueOf(
                                Float.parseFloat(money) / Float.parseFloat(feerate)).split("\\.")[0]);// 剩余时长

                        Log.d("this is the leftTime----->>>>"
                                + (Integer.parseInt(
                                                String.valueOf(
                                                Double.parseDouble(money) / Double.parseDouble(feerate))
                                                .split("\\.")[0]))
                        );

                        // gift_time must be an integer string or parseInt throws; with gift_time
                        // "10" and showMin 4, the screen shows 14.
                        int leftTime = Integer.parseInt(gift_time) + showMin;

                        tvBalance.setText(money);
                        tvFree.setText(String.valueOf(leftTime));

                        // An empty valid_date shows "--"; otherwise the first ten characters are
                        // kept with dashes turned into slashes, and a value shorter than ten
                        // characters throws into the catch.
                        if (Tools.isEmpty(showTime))
                        {
                            tvShowtime.setText("--");
                        }
                        else if (!Tools.isEmpty(showTime))
                        {
                            tvShowtime.setText(showTime.substring(0, 10).replace("-", "/"));
                        }
                        // Any non-empty days value is also cut to ten characters, so it needs at
                        // least ten or substring throws; an empty one shows "无".
                        if (suiteTime.length() >= 1)
                        {
                            suiteexpire.setText(suiteTime.substring(0, 10).replace("-", "/"));
                        }
                        else
                        {
                            suiteexpire.setText("无");
                        }
                    }
                    else
                    {
                        UiTools.alertMessage(this, Tools.getResponseMessage(jb, retInt));
                    }
                }
                else
                {
                    UiTools.alertMessage(this, retInString);
                }
            }
            catch (Exception e)
            {
                // Every parse, number or substring failure in the branch above ends here, after
                // the text fields already set keep their new values.
                Log.e(getClass(), e);
                UiTools.alertMessage(this, "抱歉，在处理服务器响应的结果时发生错误，请稍候重试。");
            }
        }
        else if (result instanceof Exception)
        {

        }
        else
        {
            UiTools.alertMessage(this, "抱歉，没有获取到服务器响应的结果，请稍候重试。");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = super.onCreateOptionsMenu(menu);
        // Item id 201 with order 9; onOptionsItemSelected matches the same id to trigger a
        // refresh.
        menu.add(Menu.NONE, 201, 9, "刷新").setIcon(android.R.drawable.ic_menu_rotate);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 201:
                // Refresh starts both the account request and the package request, each with its
                // own progress dialog.
                showRemoteData();
                query();
                break;
        }
        // The superclass result is returned for every item, including the refresh item handled
        // above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * 用于访问账户余额的异步请求
     * 
     */
    final class RequestAccountTask extends AsyncTask<String, Integer, Object>
    {
        private FeixunDialog feixunDialog;

        public RequestAccountTask(Context content, String tips)
        {
            // The dialog is created here, shown in onPreExecute and dismissed in onPostExecute, so
            // each task instance owns one dialog for a single run.
            feixunDialog = new FeixunDialog(content);
            feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            feixunDialog.setCancelable(true);
            feixunDialog.setMessage(tips);
        }

        @Override
        protected Object doInBackground(String... urls)
        {
            Object output = null;
            try
            {
                INetHandler netHandler = NetHandlerFactory.createAPI3GetToJson(StatisticsActivity.this);
                NetPacket request = new NetPacket();
                // 设置请求参数
                ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
                // The phone value comes from AccountInfo.MOBILE, while the package request uses
                // UserInfoTools.getPhoneNumber.
                paramList.add(new BasicNameValuePair("phone", AccountInfo.MOBILE));
                paramList.add(new BasicNameValuePair("pin", UserInfoTools.getPin(StatisticsActivity.this)));
                request.setParams(paramList);
                // 执行请求操作，任务可以取消
                feixunDialog.setNetHandler(netHandler);
                // urls[0] is the path passed by showRemoteData; the call blocks on this background
                // thread.
                NetPacket response = netHandler.doPost(request, urls[0]);
                if (response == null)
                {
                    output = "网络无响应，请求失败，请稍候重试";
                }
                else
                {
                    int rc = response.getResponseCode();
                    if (rc == NetConstant.HTTP_OK)
                    {
                        output = response.getResponseData();
                    }
                    else
                    {
                        // A non-OK HTTP code is turned into a message string by the handler, which
                        // handlerResult then shows as an alert.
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
                // Storing the exception itself routes cancellation to handlerResult's Exception
                // branch, where nothing is shown.
                output = e;
                Log.v("you canceled this request.");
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
                // Any other failure leaves output null, which handlerResult answers with its
                // generic no-result alert.
                Log.e(getClass(), e);
            }
            return output;
        }

        @Override
        protected void onPostExecute(Object obj)
        {
            // Runs on the UI thread, so handlerResult can update views directly.
            feixunDialog.dismiss();
            handlerResult(obj);
        }

        @Override
        protected void onPreExecute()
        {
            feixunDialog.show();
        }
    }

    /**
     * 套餐查询 异步 请求
     * 
     */
    final class RequestAccountListTask extends AsyncTask<String, Integer, Object>
    {
        private FeixunDialog feixunDialog;

        public RequestAccountListTask(Context content, String tips)
        {
            feixunDialog = new FeixunDialog(content);
            feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            feixunDialog.setCancelable(true);
            feixunDialog.setMessage(tips);
        }

        @Override
        protected Object doInBackground(String... arg0)
        {
            // The execute arguments are ignored; phone, PIN and URL are all read here.
            Object output = null;
            try
            {
                INetHandler netHandler = NetHandlerFactory.createGetToJson(StatisticsActivity.this);
                NetPacket request = new NetPacket();

                // 设置请求参数
                ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
                // The phone value comes from UserInfoTools.getPhoneNumber, unlike
                // RequestAccountTask, which reads AccountInfo.MOBILE.
                paramList.add(new BasicNameValuePair("phone", UserInfoTools.getPhoneNumber(StatisticsActivity.this)));
                paramList.add(new BasicNameValuePair("pin", UserInfoTools.getPin(StatisticsActivity.this)));
                request.setParams(paramList);

                // 执行请求操作，任务可以取消
                feixunDialog.setNetHandler(netHandler);
                NetPacket response = netHandler.doPost(request, NetConstant.URL_PACKAGE_URL_NEW);
                if (response == null)
                {
                    output = "网络无响应，请求失败，请稍候重试";
                }
                else
                {
                    int rc = response.getResponseCode();
                    if (rc == NetConstant.HTTP_OK)
                    {
                        output = response.getResponseData();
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
                // Cancellation is passed on as the exception object; onPostExecute matches it and
                // does nothing.
                output = e;
                Log.v("you canceled this request.");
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
        protected void onPostExecute(Object obj)
        {
            feixunDialog.dismiss();
            try
            {
                // Only JSON replies reach the screen; error strings and a null result are dropped
                // here without any alert.
                if (obj instanceof JSONObject)
                {
                    handlerJson((JSONObject) obj);
                }
                else if (obj instanceof IOCancelledException)
                {
                }
            }
            catch (JSONException e)
            {
                // Parse failures in handlerJson are only logged; rows added before the failure
                // remain visible.
                Log.e(getClass(), e);
            }
            catch (Exception e)
            {
                Log.e(getClass(), e);
            }

        }

        @Override
        protected void onPreExecute()
        {
            feixunDialog.show();
        }
    }
}
