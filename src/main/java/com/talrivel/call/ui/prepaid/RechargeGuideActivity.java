/*
 * Shows a recharge guide whose only button closes it, and records that the guide has been shown
 * once the screen is destroyed.
 */
package com.talrivel.call.ui.prepaid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.talrivel.call.R;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.utils.UiTools;

public class RechargeGuideActivity extends Activity implements View.OnClickListener {

	public static final String RECHARGE_GUIDE_KEY = "recharge_guide_key";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题
		UiTools.hideTitle(this);
		setContentView(R.layout.recharge_guide);

		this.findViewById(R.id.btn_recharge).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_recharge:
			this.finish();//关闭页面
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// 该页面已经显示过了
		ConfigDAO configDAO = new ConfigDAO(this);
		// Deleting before inserting leaves one row with value "1" under the key, whether the
		// screen closed by the button or by back.
		configDAO.deleteValueByKey(RECHARGE_GUIDE_KEY);
		configDAO.insert(RECHARGE_GUIDE_KEY, "1");
		super.onDestroy();
	}

}
