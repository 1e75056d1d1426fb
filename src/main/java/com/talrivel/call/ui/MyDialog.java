/*
 * Shows a two-button message dialog built from one fixed layout. The constructor inflates the
 * layout and looks up the message view and both buttons once. The setters then put HTML-formatted
 * text into those views and show or hide each button.
 */
package com.talrivel.call.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrivel.call.R;

public class MyDialog extends Dialog {

    /**
     * These are filled once by bindView during construction. They stay null if the layout lacks
     * the matching id, which is why the setters check them.
     */
    private Button btnCancel, btnConfirm;
    private TextView tvMsg;

    public MyDialog(Context context) {
        // setContentView must run before bindView, because findViewById only searches the content
        // view that is already set.
        super(context, R.style.myDialog);
        this.setContentView(R.layout.sys_dialog);
        bindView();
    }

    /**
     * The message is parsed as HTML, so markup in msg is rendered rather than shown literally.
     */
    public void setMessage(String msg){
        if (tvMsg != null) {
            tvMsg.setText(Html.fromHtml(msg));
        }
    }

    public void setCancelOnClickListener(String text, boolean visible, View.OnClickListener listener){

        if (btnCancel != null) {
            btnCancel.setText(Html.fromHtml(text));
            btnCancel.setOnClickListener(listener);
        }
        // Hiding uses GONE rather than INVISIBLE, so the hidden button also gives up its space in
        // the layout.
        if (visible) {
            btnCancel.setVisibility(View.VISIBLE);
        } else {
            btnCancel.setVisibility(View.GONE);
        }
    }

    public void setConfirmOnClickListener(String text, boolean visible, View.OnClickListener listener){

        if (btnConfirm != null) {
            btnConfirm.setText(Html.fromHtml(text));
            btnConfirm.setOnClickListener(listener);
        }
        if (visible) {
            btnConfirm.setVisibility(View.VISIBLE);
        } else {
            btnConfirm.setVisibility(View.GONE);
        }
    }

    private void bindView() {
        btnCancel = (Button) this.findViewById(R.id.btn_close);
        btnConfirm  = (Button) this.findViewById(R.id.btn_ok);
        tvMsg = (TextView) this.findViewById(R.id.tv_msg);
    }

}
