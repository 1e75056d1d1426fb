/*
 * Shows a help page laid out as an accordion: eleven title rows, each with a content panel and an
 * arrow icon, held in three parallel arrays by index. Clicking a title opens its panel and closes
 * all the others, or closes it if it was already open. A customer-service line is drawn as
 * colored, underlined HTML text and places a call when tapped. The touch and focus listener
 * methods do nothing.
 */
package com.talrivel.call.ui.setting;

import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.utils.UiTools;

/**
 * 帮助说明UI
 */
public class HelpActivity extends BaseActivity implements View.OnTouchListener,
		View.OnFocusChangeListener,View.OnClickListener {
	private TextView evPnLh;// 客服电话
	private TextView evPn;

	/**
	 * Index i of rl, ll and iv belongs to the same help entry; onClick depends on this match.
	 */
	private RelativeLayout [] rl;
	private LinearLayout [] ll;
	private ImageView [] iv;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_setting_help,
				1);
		setContentView(R.layout.help_new);
		bindViews();
		// Found after setContentView and bindViews, since the view exists only once the layout is
		// set.
		evPnLh = (TextView) findViewById(R.id.tv_pn_lehu);
		evPnLh.setText(Html
				.fromHtml("客服电话：<font color='#61B80C'><u>400-555-0100</u></font>"));
		evPnLh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UiTools.makeCall(HelpActivity.this, "15500000000", "示例客服");
			}
		});
	}

	private void bindViews() {
		// The three id arrays must have the same length and order; count comes from idrl, so a
		// shorter panel or icon array would throw.
		int [] idrl = {R.id.rlTitle_1,R.id.rlTitle_2,R.id.rlTitle_3,R.id.rlTitle_4,R.id.rlTitle_5,
				R.id.rlTitle_6,R.id.rlTitle_7,R.id.rlTitle_8,R.id.rlTitle_9,R.id.rlTitle_10,R.id.rlTitle_12} ;
		int [] idll = {R.id.llContext_1,R.id.llContext_2,R.id.llContext_3,R.id.llContext_4,R.id.llContext_5,
				R.id.llContext_6,R.id.llContext_7,R.id.llContext_8,R.id.llContext_9,R.id.llContext_10,R.id.llContext_12};
		int [] idiv = {R.id.ivStatus1,R.id.ivStatus2,R.id.ivStatus3,R.id.ivStatus4,R.id.ivStatus5,
				R.id.ivStatus6,R.id.ivStatus7,R.id.ivStatus8,R.id.ivStatus9,R.id.ivStatus10,R.id.ivStatus12};
		int count = idrl.length ;
		rl = new RelativeLayout[count];
		ll = new LinearLayout[count];
		iv = new ImageView[count];
		for(int i = 0 ; i < count ;i++){
			rl[i] = (RelativeLayout)findViewById(idrl[i]);
			rl[i].setOnClickListener(this);
			// The tag stores the row's index, which onClick uses to find the matching panel and
			// icon.
			rl[i].setTag(i);
			
			ll[i] = (LinearLayout)findViewById(idll[i]);
			iv[i] = (ImageView)findViewById(idiv[i]);
		}
	}

	@Override
	public void onFocusChange(View arg0, boolean arg1) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		// 展开点击的条目，收起其余条目；再次点击则收起
		if(v instanceof RelativeLayout){
			int tag = (Integer)v.getTag();
			// Only GONE and VISIBLE are handled; a panel that is INVISIBLE ignores the click.
			if(ll[tag].getVisibility()==View.GONE){
				iv[tag].setBackgroundResource(R.drawable.up);
				ll[tag].setVisibility(View.VISIBLE);
				// Closing every other panel keeps at most one entry open at a time.
				for(int i = 0 ; i < ll.length ; i++){
					if(i==tag)
						continue;
					ll[i].setVisibility(View.GONE);
					iv[i].setBackgroundResource(R.drawable.down);
				}
			}else if(ll[tag].getVisibility()==View.VISIBLE){
				ll[tag].setVisibility(View.GONE);
				iv[tag].setBackgroundResource(R.drawable.down);
			}
		}
	}
}
