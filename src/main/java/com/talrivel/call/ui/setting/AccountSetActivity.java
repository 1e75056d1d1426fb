/*
 * Settings screen with four on/off switches, each stored as a string in ConfigDAO under "qx",
 * "ac", "qc" or "gsd", plus rows that open password reset or answer-number screens or show a
 * message. bindViews reads every key once to pick each switch's icon; onClick reads the stored
 * value again on each tap and writes the opposite value along with the matching icon. For "qx" and
 * "ac" a stored "1" means on, while "qc" and "gsd" are inverted and "1" means off. Turning caller
 * location on goes through a confirm dialog: confirm calls showLocal to download or unpack its
 * database, and cancel writes "1" back.
 */
package com.talrivel.call.ui.setting;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.net.background.CallerlocService;
import com.talrivel.call.ui.MyDialog;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.Zip;

import java.io.File;

public class AccountSetActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Icons that act as the switches; each image mirrors the stored value for its key.
	 */
	private ImageView ivQx, ivAuto, ivQcall, ivGsd;
	
	/**
	 * ConfigDAO is the only place switch state lives; no copy is kept in fields, so each tap works
	 * from the value stored at that moment.
	 */
	private ConfigDAO configDAO;
	
	private RelativeLayout rl_alterpw;
	
	private RelativeLayout rl_alterqx;
	
	private RelativeLayout rl_alterac;
	
	private RelativeLayout rl_alterpn;
	
	private RelativeLayout rl_alterqc;
	
	private RelativeLayout rl_forgetpw;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.string.m_setting_set, 1);
		setContentView(R.layout.set_accountset);
		
		bindViews();
	}

	private void bindViews()
	{
		rl_alterpw = (RelativeLayout)findViewById(R.id.ll_setting_qgmm);
		rl_alterqx = (RelativeLayout)findViewById(R.id.ll_setting_qx);
		rl_alterqc = (RelativeLayout)findViewById(R.id.ll_setting_quickcall);
		rl_alterac = (RelativeLayout)findViewById(R.id.ll_setting_autoreceive);
		rl_alterpn = (RelativeLayout)findViewById(R.id.ll_setting_san);
		rl_forgetpw = (RelativeLayout)findViewById(R.id.ll_setting_fogetpw);
		ivQx = (ImageView) findViewById(R.id.qx);
		ivAuto = (ImageView) findViewById(R.id.auto);
		ivQcall = (ImageView) findViewById(R.id.qcall);
		ivGsd = (ImageView) findViewById(R.id.gsd);
		configDAO = new ConfigDAO(this);
		// Each value is used with equals right away, so every one of these keys must already hold
		// a stored value when the screen opens.
		String qxValue = configDAO.getValueByKey("qx");
		String acValue = configDAO.getValueByKey("ac");
		String qcValue = configDAO.getValueByKey("qc");
		String gsdValue = configDAO.getValueByKey("gsd");
		Log.d("this is the qx tag------>>>>>" + qxValue);
		// For qx and ac only the exact string "1" shows the on icon; "0" or any other value shows
		// off.
		if (qxValue.equals("1"))
		{
			ivQx.setImageResource(R.drawable.img_state_on);
		}
		else
		{
			ivQx.setImageResource(R.drawable.img_state_off);
		}
		
		if (acValue.equals("1"))
		{
			ivAuto.setImageResource(R.drawable.img_state_on);
		}
		else
		{
			ivAuto.setImageResource(R.drawable.img_state_off);
		}
		
		// quick call and caller location show "off" when stored as "1"
		if (qcValue.equals("1"))
		{
			ivQcall.setImageResource(R.drawable.img_state_off);
		}
		else
		{
			ivQcall.setImageResource(R.drawable.img_state_on);
		}
		
		if (gsdValue.equals("1"))
		{
			ivGsd.setImageResource(R.drawable.img_state_off);
		}
		else
		{
			ivGsd.setImageResource(R.drawable.img_state_on);
		}
		
		// The two switch rows for quick call and auto-receive get no listener; taps reach the
		// switches through their icons instead.
		rl_alterpw.setOnClickListener(this);
		ivQx.setOnClickListener(this);
		ivAuto.setOnClickListener(this);
		ivQcall.setOnClickListener(this);
		ivGsd.setOnClickListener(this);
		rl_alterpn.setOnClickListener(this);
		rl_forgetpw.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		int _id = v.getId();
		switch(_id)
		{
			case R.id.ll_setting_qgmm:
				UiTools.forwardTargetActivity(this, ResetPasswordActivity.class, null, false);
				break;
				
			case R.id.ll_setting_san:
				UiTools.forwardTargetActivity(this, SetAnswerNumberActivity.class, null, false);
				break;
				
			// Worked example: qx stored as "1" makes the icon off and stores "0"; any other stored
			// value makes the icon on and stores "1".
			case R.id.qx:
				if (configDAO.getValueByKey("qx").equals("1"))
				{
					ivQx.setImageResource(R.drawable.img_state_off);
					configDAO.updateValueByKey("qx", "0");
				}
				else
				{
					ivQx.setImageResource(R.drawable.img_state_on);
					configDAO.updateValueByKey("qx", "1");
				}

				break;
			case R.id.auto:
				if (configDAO.getValueByKey("ac").equals("1"))
				{
					ivAuto.setImageResource(R.drawable.img_state_off);
					configDAO.updateValueByKey("ac", "0");
				}
				else
				{
					ivAuto.setImageResource(R.drawable.img_state_on);
					configDAO.updateValueByKey("ac", "1");
				}

				break;
			// This follows the inverted rule from bindViews: stored "1" (off) becomes "0" with the
			// on icon, and anything else becomes "1" with the off icon.
			case R.id.qcall:
				if (configDAO.getValueByKey("qc").equals("1"))
				{
					ivQcall.setImageResource(R.drawable.img_state_on);
					configDAO.updateValueByKey("qc", "0");
				}
				else
				{
					ivQcall.setImageResource(R.drawable.img_state_off);
					configDAO.updateValueByKey("qc", "1");
				}

				break;
				
			// Under the inverted rule a stored "1" means off, so the first branch below is the
			// turn-on path.
			case R.id.gsd:
				// Turning it on sets "0" at once, and the dialog then either downloads or
				// restores it. Turning it off needs no dialog.
				if (configDAO.getValueByKey("gsd").equals("1"))
				{
					ivGsd.setImageResource(R.drawable.img_state_on);
					configDAO.updateValueByKey("gsd", "0");
					alertMessageAndConnect("开启归属地需要从服务器下载一个文件，大约2M");
				}
				else
				{
					ivGsd.setImageResource(R.drawable.img_state_off);
					configDAO.updateValueByKey("gsd", "1");
				}

				break;
				
			// Forgot password opens no screen and only shows a fixed message in an alert.
			case R.id.ll_setting_fogetpw:
				UiTools.alertMessage(this,"请联系客服");
				break;
		}

	}

	/**
	 * Starts a CallerlocService download when the database file is missing or there is no SD card.
	 * Otherwise it unzips the stored archive into the external storage DB directory.
	 */
	private void showLocal()
	{
		// The service object is built directly with new and is used only for its downloaderFile
		// call.
		CallerlocService callerlocService = new CallerlocService();
		File callerlocDb = new File(SystemConfig.CALLERLOC_SDCAOD_PATH_DB);
		if (callerlocDb == null || !callerlocDb.exists() || !Tools.existSDCard())
		{
			callerlocService.downloaderFile(this);
		}
		else
		{
			// Size is whole megabytes after two integer divisions: a 9.9 MB file gives 9 and is
			// unpacked again, while a file of 10 MB or more is left as it is.
			long dblength = callerlocDb.length() / 1024 / 1024;
			if (dblength < 10)
			{
				// The target directory is the external storage root joined with
				// SystemConfig.SDCARD_DIR_DB.
				Zip.upZip(SystemConfig.CALLERLOC_SDCAOD_PATH_ZIP, Environment.getExternalStorageDirectory()
						+ SystemConfig.SDCARD_DIR_DB);
			}
		}
	}
	
	/**
	 * Shows the download prompt. Both buttons dismiss the dialog before acting, and only the
	 * cancel path changes the stored switch value.
	 */
	private void alertMessageAndConnect(String msg)
	{
		final MyDialog dialog = new MyDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelOnClickListener("取消", true, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The revert runs only while gsd is still "0", the value the tap wrote, so a value
				// that has changed since then is not overwritten.
				dialog.dismiss();
				// revert the caller location switch when the download is declined
				if(configDAO.getValueByKey("gsd").equals("0"))
				{
					ivGsd.setImageResource(R.drawable.img_state_off);
					configDAO.updateValueByKey("gsd", "1");
				}
			}
		});
		dialog.setConfirmOnClickListener("确认", true, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Confirm leaves gsd at "0" (on) and hands off to showLocal, which either
				// downloads the file or unpacks the stored archive.
				dialog.dismiss();
				showLocal();
			}
		});
		dialog.show();
	}
}
