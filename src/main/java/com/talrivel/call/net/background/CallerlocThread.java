/*
 * Runs a caller-area lookup off the main thread and hands the result back on the main thread,
 * paired with a caller-supplied key. Every task shares one static CallerlocService, so all tasks
 * use the same open database handle.
 */
package com.talrivel.call.net.background;

import android.os.AsyncTask;

import com.talrivel.call.utils.Log;

public class CallerlocThread extends AsyncTask<String, Integer, String[]> {
    private static CallerlocService service = new CallerlocService();
    private AbsLoadAdressListener listener;

    public CallerlocThread(AbsLoadAdressListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        Log.d("查询归属地数据库.....");
        // params[0] is an opaque key passed back unchanged, and params[1] is the number looked up.
        // Both must be supplied.
        String address = service.queryAddressByPhone(params[1]);
        return new String[]{params[0], address};
    }

    @Override
    protected void onPostExecute(String[] result) {
        // The listener gets the key together with the area, which is "" when nothing matched.
        if (listener != null) {
            listener.onLoad(result[0], result[1]);
        }
    }

    public interface AbsLoadAdressListener {
        void onLoad(String phoneKey, String phoneArea);
    }
}
