package com.talrivel.call.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.db.AdvertiseDAO;
import com.talrivel.call.db.NewsBean;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;

import java.util.ArrayList;

/**
 * 公告列表界面
 */
public class AdvertiseListActivity extends BaseActivity
{
	private int widthPixels;
	private RelativeLayout rlNumList;
	private int titleColor;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.string.m_setting, 1);
		setContentView(R.layout.advertise_list);
		
		// titleColor holds R.color.gray9 and colours every row title.
		titleColor = getResources().getColor(R.color.gray9);
		
		//获取窗口信息
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		widthPixels = dm.widthPixels;
		
		findViews();
		showData();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("AdvertiseListActivity------->onResume ");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("AdvertiseListActivity-------->onDestroy");
	}
	
	private void findViews()
	{
		rlNumList = (RelativeLayout)findViewById(R.id.rl_numlist);
	}
	
	
	private ArrayList<NewsBean> getAdvertiseList()
	{
		ArrayList<NewsBean> list = null;
		AdvertiseDAO dao = null;
		
		try
		{
			dao = new AdvertiseDAO(this);
			list = dao.getAdvertiseList();
		}
		catch (Exception e)
		{
			Log.e(getClass(), e);
		}
		finally
		{
			if (dao != null)
			{
				dao.close();
			}
		}
		
		// Null when the query throws; showData then adds no rows.
		return list;
	}
	
	/**
	 * 动态的创建区域展现数据
	 */
	private void showData()
	{
		//查询显示新闻列表
		ArrayList<NewsBean> list = getAdvertiseList();
		
		if (list != null)
		{
			int length = list.size();
			Log.d("showData-------------------->" + length);
			
			NewsBean bean = null;
			// Rows are stacked by top margin inside the RelativeLayout, not by layout rules. step
			// is the margin of the next row and grows by hei after every row but the last.
			int step = 0;
			int hei = 30;
			// Row pitch by screen width: up to 240 gives 30 px, exactly 320 gives 40, anything
			// else (including 241–319) gives 60. At 480 wide the third row sits at margin 120.
			if (widthPixels <= 240)
			{
				hei = 30;
			}
			else if (widthPixels == 320)
			{
				hei = 40;
			}
			else
			{
				hei = 60;
			}
			
			for (int i = 0; i < length; i++)
			{
				bean = list.get(i);
				// Null entries add no row and leave step unchanged.
				if (bean != null)
				{
					// With a single notice no list is built: its detail opens directly and this
					// screen finishes.
					if (length == 1)
					{
						Intent intent = new Intent();
						intent.putExtra("id", bean.getId());
						intent.setClass(this, AdvertiseDetailActivity.class);
						startActivity(intent);
						this.finish();
					}
					else if (length == 2)
					{
						// With two items only the top and bottom backgrounds are used, with no
						// centre piece.
						if (i == 0)
						{
							createView(bean.getId(), bean.getTitle(), step, R.drawable.set_msg_blue_top_selector, i);
							
							step += hei;
						}
						else
						{
							createView(bean.getId(), bean.getTitle(), step, R.drawable.set_msg_blue_buttom_selector, i);
						}
					}
					else
					{
						// With three or more, the first row gets the top background, the last the
						// bottom, and the rest the centre.
						if (i == 0)
						{
							createView(bean.getId(), bean.getTitle(), step, R.drawable.set_msg_blue_top_selector, i);
							
							step += hei;
						}
						else if (i == (length - 1))
						{
							createView(bean.getId(), bean.getTitle(), step, R.drawable.set_msg_blue_buttom_selector,
									i);
						}
						else
						{
							createView(bean.getId(), bean.getTitle(), step, R.drawable.set_msg_blue_center_selector,
									i);
							
							step += hei;
						}
					}
				}
			}
		}
	}
	
	/**
	 * 动态的创建区域
	 */
	private void createView(String id, String title, int marginTop, int bkRsId, int numIndex)
	{
		Log.d("createView------------------>" + title);
		LinearLayout ll = new LinearLayout(this);
		
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setBackgroundResource(bkRsId);
		ll.setFocusable(true);
		ll.setClickable(true);
		// The click handler reads the id back from the tag, so the tag must stay the id string.
		ll.setTag(id);
		ll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d("onClick------------------>");
				//展开详情
				Object obj = v.getTag();
				if (obj != null)
				{
					String id = obj.toString();
					if (!Tools.isEmpty(id))
					{
						//打开activity
						try
						{
							Intent intent = new Intent();
							intent.putExtra("id", id);
							intent.setClass(AdvertiseListActivity.this, AdvertiseDetailActivity.class);
							startActivity(intent);
						}
						catch (Exception e)
						{
							Log.e(getClass(), e);
						}
					}
				}
			}
		});
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = marginTop;
		lp.leftMargin = 10;
		lp.rightMargin = 10;
		
		ll.setLayoutParams(lp);
		
		//创建内容
		TextView tvTitle = new TextView(this);
		tvTitle.setText(title);
		tvTitle.setTextSize(20.0f);
		tvTitle.setTextColor(titleColor);
		// One line per title keeps each row from growing taller than the fixed step between rows.
		tvTitle.setSingleLine();
		
		LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpt.leftMargin = 20;
		tvTitle.setLayoutParams(lpt);
		
		ll.addView(tvTitle);
		
		// Without rl_numlist in the layout, rows are built but never shown.
		if(rlNumList != null)
		{
			rlNumList.addView(ll);
		}
	}
}
