package com.talrivel.call.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.net.background.HomeTipService;
import com.talrivel.call.utils.Tools;

/**
 * Home-tips toggle. "On" means the config key "ishowhometips" holds a non-empty value, and "off"
 * means it is absent or empty.
 */
public class SetHomeTipsActivity extends BaseActivity implements View.OnClickListener {
	private ImageView img_hometips_state;
	private String isopen;
	private boolean open;
	/**
	 * Stops the off-state from sending OPERATION_HIDE when the screen first loads. It is
	 * cleared only after the user turns tips off.
	 */
	private boolean isfirst = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.m_setting_hometips, 1);
		setContentView(R.layout.set_home_tips);
		bindViews();
	}
	private void bindViews(){
		img_hometips_state = (ImageView)findViewById(R.id.img_hometips_state);
		img_hometips_state.setOnClickListener(this);
		
		setState();
	}
	private void setState(){
		ConfigDAO config_dao = new ConfigDAO(this);
		isopen = config_dao.getValueByKey("ishowhometips");
		if(Tools.isEmpty(isopen)){
			img_hometips_state.setBackgroundResource(R.drawable.img_state_off);
			open = false;
		}else{
			img_hometips_state.setBackgroundResource(R.drawable.img_state_on);
			open = true;
		}
		if(config_dao != null)
			config_dao.close();
		
		// Runs on create and after every toggle, so while on, OPERATION_SHOW is sent each
		// time.
		showTips(open);
	}
	private void showTips(boolean isOpen){
			if(isOpen){
				Intent intent = new Intent(this, HomeTipService.class);
				intent.putExtra("operation", HomeTipService.OPERATION_SHOW);
				startService(intent);
			}else{
				if(!isfirst){
					Intent intent = new Intent(this, HomeTipService.class);
					intent .putExtra("operation", HomeTipService.OPERATION_HIDE);
					startService(intent);
				}
			}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.img_hometips_state://状态
			ConfigDAO config_dao = new ConfigDAO(this);
			// open is the state before the click. The DB is changed first, then setState re-reads
			// it so the image and open follow the stored value.
			if(open){
				config_dao.deleteValueByKey("ishowhometips");
				isfirst = false;
			}else{
				config_dao.insert("ishowhometips", "isopen");
			}
			if(config_dao != null)
				config_dao.close();
			setState();
		}
		
	}

}
