/*
 * Shows the fixed feedback layout under the settings title, with no behavior of its own.
 */
package com.talrivel.call.ui.setting;

import android.os.Bundle;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;

/**
 * 反馈意见UI
 */
public class FeedbackActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_setting,
				1);
		setContentView(R.layout.feedback);
	}

}
