/*
 * Base activity that wraps each subclass's screen in a top bar, much like the other base activity.
 * The three-argument onCreate installs the single-bar layout and keeps the title view, right
 * button and divider line in fields; it attaches no click handlers. The two-argument form installs
 * the full bar layout and only sets the title. After either form has run, setContentView adds the
 * subclass layout into the bar's content container.
 */
package com.talrivel.call;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.call.utils.UiTools;

public class NewBaseActivity extends Activity {
    public static final int FRAME_RECHARGE = 2;
    private View.OnClickListener leftBtnlistener;
    private TextView tvTitle;
    private RelativeLayout rl_top_left;
    private ImageView iv_top_right_y_line;
    private Button rbtn;

    public void setLeftBtnOnClickListener(View.OnClickListener listener) {
        this.leftBtnlistener = listener;
    }

    public Button getRightBtn() {
        return rbtn;
    }

    public ImageView getRightLine() {
        return iv_top_right_y_line;
    }

    /**
     * The message is parsed as HTML. The call has no effect until the three-argument onCreate has
     * filled tvTitle.
     */
    public void setTitleMsg(String msg) {
        if (tvTitle != null) {
            tvTitle.setText(Html.fromHtml(msg));
        }
    }

    protected void onCreate(Bundle savedInstanceState, int titleResId,
                            int leftBtnIcon) {
        super.onCreate(savedInstanceState);
        // 去除系统标题
        UiTools.hideTitle(this);
        // Routed through the override below; no ly_content exists yet, so this layout becomes the
        // window content.
        setContentView(R.layout.topbar_content_one);

        tvTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTitle.setText(titleResId);
        iv_top_right_y_line = (ImageView) findViewById(R.id.iv_top_right_y_line);
        rbtn = (Button) findViewById(R.id.btn_top_right);
        getWindow().getDecorView().invalidate();
    }

    protected void onCreate(Bundle savedInstanceState, int titleResId) {
        super.onCreate(savedInstanceState);
        // 去除系统标题
        UiTools.hideTitle(this);
        // Unlike the three-argument form, this uses the full bar layout.
        setContentView(R.layout.topbar_content_all);

        TextView tvTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTitle.setText(titleResId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Example: a subclass calling setContentView after onCreate finds ly_content, and its
        // layout is appended inside the bar; without a bar the layout replaces the content.
        LinearLayout ll = (LinearLayout) findViewById(R.id.ly_content);
        if (ll != null) {
            View v = getLayoutInflater().inflate(layoutResID, null);
            ll.addView(v);
        } else {
            super.setContentView(layoutResID);
        }
    }
}
