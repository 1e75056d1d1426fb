package com.talrivel.call.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.call.R;
import com.talrivel.call.db.NewsBean;
import com.talrivel.call.db.NewsDAO;
import com.talrivel.call.net.background.FavorTask;
import com.talrivel.call.ui.setting.ActivityDetailActivity;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.UiTools;

/**
 * 喜欢机信消息提醒 FaverShortPrompt
 */

public class FaverShortPromptActivity extends RelativeLayout implements View.OnClickListener
{
	private Context context;
	public static boolean isShow = false;

	private TextView tv_msg_title;

	private NewsBean bean;// 喜欢机信bean

	// 判断是否绑定资源
	private boolean isBindViews;

	private OnClickListener listener;

	public FaverShortPromptActivity(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.favor_short_prompt, this, true);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		if (!isBindViews)
		{
			bindViews();
		}
	}

	public void setViewOnClickListener(OnClickListener listener)
	{
		this.listener = listener;
	}

	public FaverShortPromptActivity(Context context)
	{
		super(context);
		this.context = context;
	}

	private void bindViews()
	{
		isBindViews = true;

		// No click listener is set here. showMsg attaches one only once a bean exists, so clicks
		// before that do nothing.
		tv_msg_title = (TextView) findViewById(R.id.tv_msg_title);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tv_msg_title:

			if (bean != null)
			{
				// ActivityDetailActivity receives the bean's title and content under
				// "activitytitle" and "activitycontent".
				Bundle bundle = new Bundle();
				bundle.putString("activitytitle", bean.getTitle());
				bundle.putString("activitycontent", bean.getContent());

				UiTools.forwardTargetActivity(context, ActivityDetailActivity.class, bundle);
			}
			break;
		default:
			// do nothing
			break;
		}
	}

	public void showFaver()
	{
		Log.d("FaverShortPromptActivity.showFaver...");
		try
		{
			// The favour news is read from the local database only while bean is null; once set,
			// it is not reloaded.
			if (bean == null)
			{
				NewsDAO tdao = new NewsDAO(context);
				bean = tdao.getNewsFavor();
				showMsg();
			}

			// When the database had nothing, FavorTask fetches it. The message it sends to handler
			// makes the database be read again.
			if (bean == null)
			{
				new FavorTask(context, null, handler).execute("");
			}
		}
		catch (Exception e)
		{
			Log.e(e.getClass(), e);
		}
	}

	/**
	 * 显示更多详情
	 */
	private void showMsg()
	{
		if (bean != null)
		{
			// Grey title followed by underlined blue "更多详情>>" text.
			String htmlStr = "<font color='#757474'>" + bean.getTitle()
					+ "</font>   <u><font color='#35AFED'>更多详情>></font></u>";
			tv_msg_title.setText(Html.fromHtml(htmlStr));
			tv_msg_title.setOnClickListener(this);
		}
	}

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Any message reloads the bean regardless of its content. If it is still null, showMsg
			// changes nothing.
			NewsDAO tdao = new NewsDAO(context);
			bean = tdao.getNewsFavor();
			// 显示更多详情
			showMsg();
		}
	};
}
