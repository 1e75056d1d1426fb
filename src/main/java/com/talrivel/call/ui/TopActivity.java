/*
 * Custom LinearLayout that serves as a header bar. Once inflated, it looks up its child views by
 * id and hides the left button group until a click listener is set. setTopTitle and the
 * left-button methods use those views, so they only work after onFinishInflate has run.
 */
package com.talrivel.call.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.call.R;

public class TopActivity extends LinearLayout {
	
	private Button btn_top_left;//返回按钮
	private RelativeLayout rl_top_left,rl_top_right;
	private ImageView iv_top_y_line,iv_top_right_y_line;
	private TextView tv_top_title;//标题
	private Context context;

	/**
	 * Guards bindViews so the views are looked up at most once.
	 */
	private boolean isBindViews;

	public TopActivity(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public TopActivity(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		if(!isBindViews){
			bindViews();
		}
	}
	
	/**
	 * Shows the left group and wires the listener to both the button and its container, so a tap
	 * anywhere in that area triggers it.
	 */
	public void setLeftBtnOnClickListener(View.OnClickListener listener) {
		switchLeftBtn(VISIBLE);
		btn_top_left.setOnClickListener(listener);
		rl_top_left.setOnClickListener(listener);
	}
	
	public Button getLeftBtn() {
		return btn_top_left;
	}
	
	public void setTopTitle(String title) {
		tv_top_title.setText(title);
	}
	
	private void bindViews() {
		isBindViews = true;
		
		btn_top_left = (Button) findViewById(R.id.btn_top_left);
		rl_top_left = (RelativeLayout) findViewById(R.id.rl_top_left);
		rl_top_right = (RelativeLayout) findViewById(R.id.rl_top_right);
		
		iv_top_y_line = (ImageView) findViewById(R.id.iv_top_y_line);
		iv_top_right_y_line = (ImageView) findViewById(R.id.iv_top_right_y_line);
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		switchLeftBtn(INVISIBLE);
	}
	
	/**
	 * Keeps the visibility of the container, the button and the divider line in step.
	 */
	private void switchLeftBtn(int visibility) {
		rl_top_left.setVisibility(visibility);
		btn_top_left.setVisibility(visibility);
		iv_top_y_line.setVisibility(visibility);
	}

}
