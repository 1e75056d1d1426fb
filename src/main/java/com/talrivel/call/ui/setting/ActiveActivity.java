/*
 * Screen listing promotional news items, fetched from the server and cached in the local NewsDAO
 * table. onCreate calls connection, which runs RequestNewsListTask behind a cancelable spinner.
 * The task posts the phone number and the newest stored news id and returns either the response
 * data or an error string. handlerResult saves the server's list through storeActiveList when
 * "ret" is 0 and then builds one row per cached item with showListData. On most errors it still
 * shows the cached rows and an alert. Each row's view id is its list index; a tap reloads the list
 * and opens ActivityDetailActivity with that item's title and content.
 */
package com.talrivel.call.ui.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.MyApplication;
import com.talrivel.call.R;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.db.NewsBean;
import com.talrivel.call.db.NewsDAO;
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
import org.json.JSONObject;

public class ActiveActivity extends BaseActivity
{
    
    /**
     * Container that receives every row and separator; rows are only ever appended to it.
     */
    private LinearLayout llYhhd;

    private String acTitle;

    private String acContent;

    /**
     * Holds the row inflated most recently; each createTextView call replaces it before adding it
     * to llYhhd.
     */
    private LinearLayout llactitem;

    private int actnum;

    /**
     * Filled again from NewsDAO on every row tap, and indexed by the tapped row's id.
     */
    private ArrayList<NewsBean> actl;

    private int colorBlack;

    /**
     * Set from the optional "t" field of the response in storeActiveList, or null when that field
     * is absent.
     */
    private String yhhdTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.string.m_setting_yhhd, 1);
        setContentView(R.layout.set_active);

        llYhhd = (LinearLayout)findViewById(R.id.ly_yhhd);

        colorBlack = getResources().getColor(R.color.black2);

        connection();
    }

    /**
     * Inflates one activity_item row, shortens its texts, gives it the id later used to find its
     * NewsBean, and appends it with a separator below it.
     */
    private void createTextView(int bgSigle, int index, String title, String content, int topMargin, final int id)
    {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        llactitem = (LinearLayout)inflater.inflate(R.layout.activity_item, null);

        ImageView view = (ImageView)llactitem.findViewById(R.id.iv_new);
        TextView tvTitle = (TextView)llactitem.findViewById(R.id.tv_title);
        TextView tvContent = (TextView)llactitem.findViewById(R.id.tv_content);

        llactitem.setId(id);
        // The test is ">=", so a title of exactly 14 characters is shown as those 14 characters
        // plus "..."; a 20-character title is cut the same way.
        if (title.length() >= 14)
        {
            tvTitle.setText(title.substring(0, 14) + "...");
        }
        else
            tvTitle.setText(title);
        // Content follows the same rule at 100 characters: 100 or more shows the first 100 plus
        // "...".
        if (content.length() >= 100)
        {
            tvContent.setText(content.substring(0, 100) + "...");
        }
        else
        {
            tvContent.setText(content);

        }
        llactitem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The list is read again at tap time; showListData gave each row its position as
                // its id, so actl.get(id) picks the matching entry in database order.
                NewsDAO dao = new NewsDAO(ActiveActivity.this);
                actl = dao.getNewsList();
                if (v instanceof LinearLayout)
                {

                    Log.e("======" + v.getId());

                    // the item's view id is its index in the news list
                    int id = v.getId();
                    NewsBean bean = actl.get(id);
                    MyApplication.activitys.add(ActiveActivity.this);

                    Bundle bundle = new Bundle();
                    bundle.putString("activitytitle", bean.getTitle());
                    bundle.putString("activitycontent", bean.getContent());
                    UiTools.forwardTargetActivity(ActiveActivity.this, ActivityDetailActivity.class, bundle, false);

                }

            }

        });

        View lineView = new View(this);

        lineView.setBackgroundResource(R.drawable.yhhd_fgx);

        // The separator spans the full width and is 15 pixels high, since LayoutParams sizes are
        // in pixels.
        LinearLayout.LayoutParams linell = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 15);

        lineView.setLayoutParams(linell);

        // Each row is followed by its own separator, the last row included.
        llYhhd.addView(llactitem);
        llYhhd.addView(lineView);
    }

    /**
     * Builds rows from the cached table. If the DAO cannot be created nothing is shown, and any
     * exception while building stops the remaining rows without a message.
     */
    private void showListData()
    {
        NewsDAO dao;
        try
        {
            dao = new NewsDAO(this);
        }
        catch (Exception e)
        {
            return;

        }
        try
        {

            ArrayList<NewsBean> al = dao.getNewsList();

            // size is the last index: an empty list gives -1 and the loop never runs. With three
            // items the calls pass 1, 0 and -1 as the first argument; with one item i equals size
            // at 0, so it gets -1.
            int size = al.size() - 1;
            int i = 0;

            Tools.isEmpty(yhhdTitle);
            // count is 1-based and goes up by one per row, so it equals i + 1.
            int count = 1;
            for (i = 0; i <= size; i++)
            {
                NewsBean bean = al.get(i);
                if (i == size)
                {
                    createTextView(-1, count, bean.getTitle(), bean.getContent(), 0, i);
                }
                else if (i == 0)
                {
                    createTextView(1, count, bean.getTitle(), bean.getContent(), -1, i);
                }
                else
                {
                    createTextView(0, count, bean.getTitle(), bean.getContent(), -1, i);
                }
                count++;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The spinner dialog goes to the task, which shows it in onPreExecute, attaches the network
     * handler to it during the request and dismisses it in onPostExecute.
     */
    private void connection()
    {
        final FeixunDialog feixunDialog = new FeixunDialog(this);
        feixunDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        feixunDialog.setCancelable(true);
        feixunDialog.setMessage("正在获取最新优惠活动信息...");
        RequestNewsListTask task = new RequestNewsListTask(feixunDialog);
        // The null argument array is accepted because doInBackground never reads its parameters.
        task.execute((Void[]) null);
    }

    final class RequestNewsListTask extends AsyncTask<Void, Integer, Object>
    {
        private FeixunDialog dialog;

        public RequestNewsListTask(FeixunDialog dialog)
        {
            this.dialog = dialog;
        }

        /**
         * Returns the response data on HTTP 200 and an error message String otherwise, a generic
         * Exception included.
         */
        @Override
        protected Object doInBackground(Void... arg0)
        {
            String result = null;
            try
            {
                INetHandler netHandler = NetHandlerFactory.createGetToJson(ActiveActivity.this);

                // 构建请求数据
                NetPacket packet = new NetPacket();

                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("Phone", UserInfoTools.getPhoneNumber(ActiveActivity.this)));
                // Id carries getLasterId(), which is 0 when the local table cannot be read.
                params.add(new BasicNameValuePair("Id", String.valueOf(getLasterId())));
                packet.setParams(params);

                // The handler is attached to the dialog before doPost blocks this background
                // thread for the request.
                dialog.setNetHandler(netHandler);

                // 发送请求，并得到响应
                NetPacket response = netHandler.doPost(packet, NetConstant.URL_ACTIVE);
                if (response == null)
                    result = "网络无响应，请求失败，请稍候重试";
                else
                {
                    int rc = response.getResponseCode();
                    if (rc == NetConstant.HTTP_OK)
                    {
                        // The raw response data is returned as it is; handlerResult treats only a
                        // JSONObject as a reply to parse, and any other non-null value is shown
                        // through toString.
                        return response.getResponseData();
                    }
                    else
                        result = netHandler.getCause(rc);
                }
            }
            catch (UnknownHostException e)
            {
                // UnknownHostException is a subclass of IOException, so this clause has to stay
                // ahead of the general IOException clause to keep its own message.
                Log.e(getClass(), e);

                result = "无法连接，请确认网络正常（错误代码：0003）";
            }
            catch (ClientProtocolException e)
            {
                Log.e(getClass(), e);
                result = NetConstant.CLIENT_PROTOCOL;
            }
            catch (IOCancelledException e)
            {
                Log.v("you canceled this request.");
                return "您已取消请求操作。";
            }
            catch (IOException e)
            {
                Log.e(getClass(), e);
                // Apache's ConnectTimeoutException and SocketTimeoutException are both
                // IOExceptions, so a timeout lands in this clause and is told apart from other I/O
                // errors by its type.
                if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException)
                    result = "连接超时，请确认网络正常（错误代码：0005）";
                else
                    result = "无法连接，请确认网络正常（错误代码：0004）";
            }
            catch (Exception e)
            {
                // This last clause turns any other Exception into a message string, so no
                // Exception escapes to onPostExecute.
                Log.e(getClass(), e);
                result = "抱歉，没有获取到服务器响应的结果，请稍候重试。";
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The spinner is dismissed before the result is handled, so alerts and rows appear
            // without it.
            dialog.dismiss();
            handlerResult(result);
        }

        @Override
        protected void onPreExecute()
        {
            dialog.show();
        }
    }

    /**
     * Handles the task's result on the UI thread. A short "ret" is parsed as a code: "0" stores
     * and shows the list, "-1" shows the ret text, and another code such as "12" shows
     * Tools.getResponseMessage(json, 12). A ret longer than two characters is shown as the message
     * itself.
     */
    private void handlerResult(Object result)
    {
        if (result instanceof JSONObject)
        {
            try
            {
                JSONObject json = (JSONObject)result;
                String ret = json.getString("ret");
                if (ret.length() <= 2)
                {
                    int tmp = Tools.parseInt(ret);
                    // 操作失败
                    if (tmp == -1)
                    {
                        UiTools.alertMessage(this, ret);
                    }
                    else if (tmp == 0)
                    {
                        // 保存公告信息到本地
                        storeActiveList(json);
                        showListData();
                    }
                    else
                    {
                        String s = Tools.getResponseMessage(json, tmp);
                        UiTools.alertMessage(this, s);
                    }
                }
                else
                    UiTools.alertMessage(this, ret);
            }
            catch (Exception e)
            {
                // A failure while parsing still shows the cached rows before the alert, so the
                // screen is not left empty.
                Log.e(getClass(), e);
                showListData();

                UiTools.alertMessage(this, "抱歉，在处理服务器响应的结果时发生错误，请稍候重试！");
            }
        }
        else if (result != null)
        {
            // A non-JSON result is an error string from doInBackground; the cached rows are shown
            // and the string is alerted. A null result does neither.
            showListData();
            UiTools.alertMessage(this, result.toString());
        }
    }

    /**
     * Replaces the cached news with the server's "c" array. deleteAll runs once, just before the
     * first insert, so an empty array keeps the old rows, while three items mean one delete
     * followed by three inserts. A missing "c" or a malformed item is logged and stops the rest,
     * and the DAO is closed in every case.
     */
    private void storeActiveList(JSONObject json)
    {
        NewsDAO dao = null;
        try
        {
            try
            {
                dao = new NewsDAO(this);
                // 优惠活动标题,这里暂时没用
                yhhdTitle = (json.has("t")) ? json.getString("t") : null;

                // 如果服务器返回新的优惠活动新闻，则前台需要清空以前的然后显示新的
                JSONArray newsList = json.getJSONArray("c");
                if (newsList != null)
                {
                    int ids[] = null;
                    String titles[] = null;
                    String contents[] = null;

                    int nll = newsList.length();
                    if (nll > 0)
                    {
                        ids = new int[nll];
                        titles = new String[nll];
                        contents = new String[nll];
                    }
                    boolean deleted = false;
                    int i = 0;
                    for (i = 0; i < nll; i++)
                    {
                        JSONObject tmpObj = (JSONObject)newsList.opt(i);
                        ids[i] = tmpObj.getInt("id");

                        titles[i] = tmpObj.getString("title");

                        contents[i] = tmpObj.getString("content");
                        // 删除以前的新闻标题，并且只删除一次
                        if (!deleted)
                        {
                            dao.deleteAll();
                            deleted = true;
                        }
                        Log.d(ids[i] + "------NewsList------>" + titles[i]);
                        dao.insertTitle(ids[i], titles[i], contents[i]);
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(getClass(), e);
            }
        }
        finally
        {
            if (dao != null)
                dao.close();
        }
    }

    /**
     * Returns the newest stored news id from the DAO, falling back to 0 when opening or reading
     * the table throws, and always closes the DAO it opened.
     */
    private int getLasterId()
    {
        int lasterId = 0;
        NewsDAO dao = null;
        try
        {
            try
            {
                dao = new NewsDAO(this);
                lasterId = dao.getLasterId();
            }
            catch (Exception e)
            {
                Log.e(getClass(), e);
            }
        }
        finally
        {
            if (dao != null)
                dao.close();
        }
        return lasterId;
    }
}
