/*
 * Amount-choice dialog. The constructor applies the myDialog style, loads money_chose and binds
 * three buttons and a message view. Callers then fill it through setMessage and the three setters,
 * each of which renders HTML text, attaches a click listener and shows or hides its button.
 */
package com.talrivel.call.ui.prepaid;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrivel.call.R;

public class CardPrompt extends Dialog{

	
	private Button btn100;
	private Button btn50;
	private Button btn30;
	private TextView tvMsg;

	public CardPrompt(Context context) {
		super(context, R.style.myDialog);
		this.setContentView(R.layout.money_chose);
		// This must follow setContentView, because findViewById searches the layout set there.
		bindView();
	}
	
	/**
	 * msg is parsed as HTML, so any markup in it is rendered rather than shown as literal text.
	 */
	public void setMessage(String msg){
		if(tvMsg!=null){
			tvMsg.setText(Html.fromHtml(msg));
		}
	}
	
	
	/**
	 * The text and listener are applied only when the button was found in the layout.
	 */
	public void set100OnClickListener(String text,boolean visible,View.OnClickListener ocl){
		if(btn100!=null){
			btn100.setText(Html.fromHtml(text));
			btn100.setOnClickListener(ocl);
		}
		// visible true shows the button. false sets it GONE, so it takes no space and the other
		// buttons shift.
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
