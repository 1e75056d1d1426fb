/*
 * Uploads a log text to the server, tagged with the user's phone number and the current time, then
 * tells a listener that the attempt has finished. The constructor fills AccountInfo.TYPEMOBILE
 * from the SIM when it is empty. The upload uses that value, or AccountInfo.MOBILE when no SIM
 * number was found.
 */
package com.talrivel.call.net.background;

import android.content.Context;

import com.talrivel.call.base.NetConstant;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DebugService {

    private Context context;

    public DebugService(Context context) {
        this.context = context;
        if (AccountInfo.TYPEMOBILE == null || "".equals(AccountInfo.TYPEMOBILE)) {
            Object obj = context.getSystemService(Context.TELEPHONY_SERVICE);
            AccountInfo.TYPEMOBILE = Tools.getSIMPhoneNumber(obj);
        }
    }

    public void uploadingDebug(String content, OnUploadListerner listener) {
        try {
            String keywords = "log";
            int index = content.indexOf("Android/");
            // When the content contains "Android/", keywords becomes the text between that marker
            // and the next "&". For example, "ua=Android/4.4&x=1" gives "4.4". Without an "&", the
            // whole tail from "Android/" is kept. keywords is only logged.
            if (index != -1) {
                keywords = content.substring(index);
                index = keywords.indexOf("&");
                if (index != -1) keywords = keywords.substring("Android/".length(), index);
            }
            if (content.indexOf("XXX") != -1) keywords = "ShareSucc";

            NetPacket packet = new NetPacket();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            Log.d("uploadingDebug.opt -->" + keywords);
            if (AccountInfo.TYPEMOBILE == null || "".equals(AccountInfo.TYPEMOBILE))
                params.add(new BasicNameValuePair("Phone", AccountInfo.MOBILE));
            else
                params.add(new BasicNameValuePair("Phone", AccountInfo.TYPEMOBILE));

            // The content is prefixed with a "time=" line from Tools.getDate.
            content = "time=" + Tools.getDate() + "\n" + content;
            params.add(new BasicNameValuePair("content", content));

            params.add(new BasicNameValuePair("type", "android"));
            params.add(new BasicNameValuePair("Level", "1"));
            packet.setParams(params);

            try {
                // Passes 4 * 1000 for both numeric arguments of createPostToJson.
                packet = NetHandlerFactory.createPostToJson(context, 4 * 1000, 4 * 1000).doPost(packet, "site/uploadlog.html?");
                if (packet != null && packet.getResponseCode() == NetConstant.HTTP_OK) {
                    JSONObject json = packet.getResponseData();
                    String ret = json.optString("ret", "-1");
                    // A non-numeric ret makes valueOf throw, and the inner catch logs it.
                    if (Integer.valueOf(ret) == 0)
                        Log.d("UploadingDebugTask... 日志上传成功！");
                }
            } catch (Exception ex) {
                Log.e(getClass(), ex);
            } finally {
                // The listener is called whether the post succeeded or failed. If content is null,
                // indexOf throws before this point, only the outer catch runs, and the listener is
                // never called.
                if (listener != null) listener.uploadComplete();
            }
        } catch (Exception ex) {
            Log.e(ex.getClass(), ex);
        }
    }

    public interface OnUploadListerner {
        public void uploadComplete();
    }
}
