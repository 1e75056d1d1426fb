/*
 * Base activity that puts a shared top bar around each subclass's screen. A subclass calls one of
 * the onCreate overloads with a title resource; that installs the bar layout, after which every
 * setContentView call inflates the subclass layout into the bar's content container instead of
 * replacing the window. The three-argument form also routes clicks on the left area and left
 * button through one replaceable listener, and keeps the title, right button and divider line in
 * fields for the getters and setTitleMsg.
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

public class BaseActivity extends Activity {
    public static final int FRAME_RECHARGE = 2;
    private View.OnClickListener leftBtnlistener;
    private TextView tvTitle;
    private RelativeLayout rl_top_left;
    private ImageView iv_top_right_y_line;
    private Button rbtn;

    /**
     * Read at click time, not at wiring time, so it may be set before or after onCreate; null
     * makes both left controls call finish().
     */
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
     * The text is parsed as HTML, so markup such as bold tags is rendered. Nothing happens until
     * the three-argument onCreate has filled tvTitle.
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
        // Goes through the override below; ly_content does not exist yet, so it falls through to
        // the platform call and installs the bar itself.
        setContentView(R.layout.topbar_content_all);

        tvTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTitle.setText(titleResId);
        rl_top_left = (RelativeLayout) findViewById(R.id.rl_top_left);
        // The whole left area and the left button share the same logic, so a tap anywhere on the
        // left gives the same result.
        rl_top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftBtnlistener != null) {
                    leftBtnlistener.onClick(v);
                } else {
                    finish();
                }
            }
        });

        iv_top_right_y_line = (ImageView) findViewById(R.id.iv_top_right_y_line);
        rbtn = (Button) findViewById(R.id.btn_top_right);

        Button leftBtn = (Button) findViewById(R.id.btn_top_left);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftBtnlistener != null) {
                    leftBtnlistener.onClick(v);
                } else {
                    finish();
                }
            }
        });
        // Forces a redraw of the whole window after the bar's views are configured.
        getWindow().getDecorView().invalidate();
    }

    protected void onCreate(Bundle savedInstanceState, int titleResId) {
        super.onCreate(savedInstanceState);
        // 去除系统标题
        UiTools.hideTitle(this);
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
        // Example: the first call finds no ly_content and installs the layout normally; a later
        // call finds it and appends the new view to that container.
        LinearLayout ll = (LinearLayout) findViewById(R.id.ly_content);
        if (ll != null) {
            // With a null parent, the inflated root's layout_ attributes are not applied when it
            // is added to the container.
            View v = getLayoutInflater().inflate(layoutResID, null);
            ll.addView(v);
        } else {
            super.setContentView(layoutResID);
        }
    }
}
