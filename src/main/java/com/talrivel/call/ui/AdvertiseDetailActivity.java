package com.talrivel.call.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.db.AdvertiseDAO;
import com.talrivel.call.db.NewsBean;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;

/**
 * 公告详细界面
 */
public class AdvertiseDetailActivity extends BaseActivity
{
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.string.m_setting, 1);
		setContentView(R.layout.advertise_detail);
		
		Intent intent = getIntent();
		// A missing or empty id leaves the layout exactly as inflated.
		String id = intent.getStringExtra("id");
		
		//展现消息
		if (!Tools.isEmpty(id))
		{
			showData(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
	
	/**
	 * 数据展现
	 * @param id
	 */
	private void showData(String id)
	{
		AdvertiseDAO dao = null;
		
		try
		{
			dao = new AdvertiseDAO(this);
			NewsBean advertiseBean = dao.getAdvertiseById(id);
			if (advertiseBean != null)
			{
				String title = advertiseBean.getTitle();
				String content = advertiseBean.getContent();
				
				Log.d("------------>" + title);
				Log.d("------------>" + content);
				
				//title
				if (!Tools.isEmpty(title))
				{
					TextView tvTitle = (TextView)this.findViewById(R.id.tv_adver_title);
					tvTitle.setText(title);
				}
				
				//content
				if(!Tools.isEmpty(content))
				{
					TextView tvContent = (TextView)this.findViewById(R.id.tv_content);
					tvContent.setText(content);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(getClass(), e);
		}
		finally
		{
			// The DAO is closed on every path, including when the lookup throws.
			if (dao != null)
			{
				dao.close();
			}
		}
	}
	
}
