/*
 * Shows the app's version name and starts a version check when the check button is pressed.
 * onCreate fills the version text, gives the three buttons this activity as their click listener,
 * and registers the shared UpdateVersionReceiver for the "android.intent.action.JX_APP_UPDATE"
 * action. The check button sends an intent to talrivelService and shows a toast. onDestroy
 * unregisters the receiver that onCreate registered, so the two calls come as a pair over the
 * activity's life.
 */
package com.talrivel.call.ui.setting;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.net.background.talrivelService;
import com.talrivel.call.ui.UpdateVersionReceiver;
import com.talrivel.call.utils.Tools;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener
{
    private Button btn_check;

    private Button btn_new;

    private Button btn_web;

    private TextView tvVersion;

    private TextView tvRight;

    private UpdateVersionReceiver updateReceiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState, R.string.m_setting_about, 1);
    	setContentView(R.layout.set_aboutus);
    	
    	tvVersion = (TextView) findViewById(R.id.tv_version);
    	// The text comes from Tools.getVerName for this context, so it is set once per creation
    	// and is not refreshed while the screen stays open.
    	tvVersion.setText(Tools.getVerName(this));
    	
    	btn_check=(Button) findViewById(R.id.btn_checkversion);
    	btn_new=(Button) findViewById(R.id.btn_newfun);
    	btn_web=(Button) findViewById(R.id.btn_web);
    	
    	btn_check.setOnClickListener(this);
    	btn_new.setOnClickListener(this);
    	btn_web.setOnClickListener(this);
    	
    	// The receiver comes from getInstance() and is handed this activity before it is
    	// registered, so it is already linked to this screen when the first broadcast can arrive.
    	updateReceiver = UpdateVersionReceiver.getInstance();
    	updateReceiver.setActivity(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.JX_APP_UPDATE");
        registerReceiver(updateReceiver, filter);
    }

	@Override
	public void onClick(View v) {
		// The switch dispatches on the clicked view's id; a click whose id has no case falls
		// through and does nothing.
		int _id=v.getId();
		switch(_id)
		{
		case R.id.btn_checkversion:
			 startCheckVersion();
			break;
		case R.id.btn_newfun:
			 Bundle bundle = new Bundle();
             bundle.putString("ishowguidebtn", "isShowNo");
			break;
		}
	}

	 private void startCheckVersion() 
	    {
	        // Asks talrivelService for a version check (doType 1, key UPDATE_APP_SIGLE); the toast only
	        // reports that the check was started.
	        Intent tmp = new Intent(talrivelService.SERVICE_NAME).setPackage(getPackageName());
	        tmp.putExtra("doType", 1);
	        Bundle bundle = new Bundle();
	        bundle.putInt("key", talrivelService.UPDATE_APP_SIGLE);  
	        tmp.putExtras(bundle);
	        // The service is started and control returns at once, so the toast shows before any
	        // result of the check exists.
	        startService(tmp);
	        Toast.makeText(this, "系统已启动版本检查，发现新版本时将提醒您更新！",Toast.LENGTH_LONG).show();
	    }
	
	@Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Clearing the field after unregistering means a second pass finds null and skips the
        // call; unregistering a receiver that is no longer registered would throw
        // IllegalArgumentException.
        if (updateReceiver!=null)
        {
        	unregisterReceiver(updateReceiver);
        	updateReceiver=null;
        }
    }
}
