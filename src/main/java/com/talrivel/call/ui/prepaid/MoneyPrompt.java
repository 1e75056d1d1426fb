/*
 * Dialog built from money_chose with the myDialog style. Its constructor binds the buttons and the
 * message view, and callers then configure each button on its own. Each button setter renders text
 * as HTML, sets the click handler and makes the button VISIBLE or GONE.
 */
package com.talrivel.call.ui.prepaid;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrivel.call.R;

/**
 * Same three-button amount dialog as CardPrompt, with the same message view.
 */
public class MoneyPrompt extends Dialog{

	
	private Button btn100;
	private Button btn50;
	private Button btn30;
	private TextView tvMsg;

	public MoneyPrompt(Context context) {
		super(context, R.style.myDialog);
		this.setContentView(R.layout.money_chose);
		// bindView depends on the content view set just above it.
		bindView();
	}
	
	/**
	 * Does nothing when the layout has no tv_msg view.
	 */
	public void setMessage(String msg){
		if(tvMsg!=null){
			tvMsg.setText(Html.fromHtml(msg));
		}
	}
	
	
	/**
	 * Any tags in text are rendered through Html.fromHtml. A hidden button stays hidden until this
	 * is called again with visible true.
	 */
	public void set100OnClickListener(String text,boolean visible,View.OnClickListener ocl){
		if(btn100!=null){
			btn100.setText(Html.fromHtml(text));
			btn100.setOnClickListener(ocl);
		}
		if(visible){
			btn100.setVisibility(View.VISIBLE);
		}else{
			btn100.setVisibility(View.GONE);
		}
	}
	
	public void set50OnClickListener(String text,boolean visible,View.OnClickListener ocl){
		if(btn50!=null){
			btn50.setText(Html.fromHtml(text));
			btn50.setOnClickListener(ocl);
		}
		if(visible){
			btn50.setVisibility(View.VISIBLE);
		}else{
			btn50.setVisibility(View.GONE);
		}
	}
	
	public void set30OnClickListener(String text,boolean visible,View.OnClickListener ocl){
		if(btn30!=null){
			btn30.setText(Html.fromHtml(text));
			btn30.setOnClickListener(ocl);
		}
		if(visible){
			btn30.setVisibility(View.VISIBLE);
		}else{
			btn30.setVisibility(View.GONE);
		}
	}
	
	private void bindView() {
		btn100=(Button) findViewById(R.id.btn_100);
		btn50=(Button) findViewById(R.id.btn_50);
		btn30=(Button) findViewById(R.id.btn_30);
		tvMsg=(TextView) findViewById(R.id.tv_msg);
	}
}
