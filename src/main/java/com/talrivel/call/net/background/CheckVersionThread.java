/*
 * Asks the server for the current app version on a background thread, then announces the outcome
 * with an "android.intent.action.JX_APP_UPDATE" broadcast. Every run sends that broadcast, even
 * when the request fails. The extras carry the update tag, download url, version, tip text and the
 * caller's doType.
 */
package com.talrivel.call.net.background;

import android.content.Context;
import android.content.Intent;

import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UserInfoTools;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 检查版本更新线程
 */

public class CheckVersionThread extends Thread {
    private Context context;
    private int doType;

    public CheckVersionThread(Context context, int doType) {
        this.context = context;
        this.doType = doType;
    }

    @Override
    public void run() {
        Log.d("CheckVersionThread is running.");
        // The shared static counter on talrivelService rises while a check is in progress and is
        // set back to 0 in finally, whatever the result.
        talrivelService.updateNum++;
        String url = null;
        String updateLog = null;
        String version = null;
        int updateSigle = 0;
        try {
            // Waits six seconds before contacting the server.
            Thread.sleep(1000 * 6);

            NetPacket packet = new NetPacket();
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("Phone", UserInfoTools.getPhoneNumber(context)));

            packet.setParams(params);
            packet = NetHandlerFactory.createGetToJson(context).doPost(packet, "site/version.html?type=android");
            JSONObject json = packet.getResponseData();

            int ret = json.getInt("ret");
            // Only ret == 0 fills the fields. Any other value leaves the defaults: tag 0, url "",
            // version null, tip null.
            if (ret == 0) {

                json = json.getJSONObject("data");
                updateSigle = json.has("tag") ? json.getInt("tag") : 0;

                url = json.has("url") ? json.getString("url") : "";
                url = Tools.isEmpty(url) ? "" : url;

                // Backslashes in the url are turned into forward slashes, so "a\\b" becomes "a/b".
                url = url.replaceAll("\\\\", "/");

                version = json.has("version") ? json.getString("version") : null;

                updateLog = json.optString("tip", "");
            }
        } catch (Exception ex) {
            Log.e(getClass(), ex);
        } finally {
            try {
                // url is still null if an exception came before it was read, so it is replaced
                // with "" before it goes into the broadcast.
                url = url == null ? "" : url;
                Intent intent = new Intent();
                intent.putExtra("app_update_sigle", updateSigle);
                intent.putExtra("url", url);
                intent.putExtra("doType", doType);

                intent.putExtra("cv", version);
                intent.putExtra("c", updateLog);

                intent.setAction("android.intent.action.JX_APP_UPDATE");
                context.sendBroadcast(intent);
            } catch (Exception ex) {
                Log.e(getClass(), ex);
            }

            talrivelService.updateNum = 0;
        }


    }
}
