/*
 * Shows a line of progress text in a dialog using the dialog style; settextpro replaces the text
 * of the view bound once in the constructor.
 */
package com.talrivel.call.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.talrivel.call.R;

public class GuideDialog extends Dialog {
	private TextView tv_progress;

	public GuideDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.guide_dialog);
		bindView();
	}

	private void bindView(){
		tv_progress = (TextView) findViewById(R.id.tv_proBar);
	}
	
	public void settextpro(String time){
		tv_progress.setText(time);
	}
}
