package com.talrivel.call.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.call.R;
import com.talrivel.call.db.NewsBean;
import com.talrivel.call.net.background.LocalData;
import com.talrivel.call.net.background.RemindMsgThread;
import com.talrivel.call.utils.Log;

/**
 * 喜欢机信消息提醒 FaverPromptActivity
 */

public class FaverPromptActivity extends RelativeLayout implements View.OnClickListener
{
	private Context context;
	/**
	 * Static, so it is shared by every instance. Close clicks clear it; nothing in this class sets
	 * it.
	 */
	public static boolean isShow = false;

	private TextView tv_msg_title;

	private NewsBean bean;// 喜欢机信bean

	// 判断是否绑定资源
	private boolean isBindViews;

	private OnClickListener listener;

	public FaverPromptActivity(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		// Inflated with this view as root and attached, so the layout's children become this
		// view's children.
		LayoutInflater.from(context).inflate(R.layout.favor_prompt, this, true);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// The guard makes bindViews run once. The one-argument constructor inflates nothing, so
		// views are bound only on the XML path.
		if (!isBindViews)
		{
			bindViews();
		}
	}

	public void setViewOnClickListener(OnClickListener listener)
	{
		this.listener = listener;
	}

	public FaverPromptActivity(Context context)
	{
		super(context);
		this.context = context;
	}

	private void bindViews()
	{
		isBindViews = true;

		tv_msg_title = (TextView) findViewById(R.id.tv_msg_title);
		tv_msg_title.setOnClickListener(this);

		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_close);
		ll.setOnClickListener(this);
		ImageView iv = (ImageView) findViewById(R.id.iv_close);
		iv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tv_msg_title:
			// Forwarded when a listener is set.
			if (listener != null)
			{
				listener.onClick(v);
			}
			break;

		case R.id.ll_close:
		case R.id.iv_close:
			setVisibility(View.GONE);
			isShow = false;
			break;
		default:
			// do nothing
			break;
		}
	}

	private String fileName = "newfavor_text.chat";

	public void showFaver()
	{
		Log.d("FaverPromptActivity.showFaver...");

		// Shows the cached text from the local file first; the reply from the thread may replace
		// it.
		String data = LocalData.getData(context, fileName);
		tv_msg_title.setText(data);

		RemindMsgThread thread = new RemindMsgThread(context, msgHandler, RemindMsgThread.MSG_ITYPE_3);
		thread.start();
	}

	// 获取用户喜欢后台消息
	private Handler msgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			Object obj = msg.obj;

			// Only a non-empty String[] is accepted. Its first element is shown and stored as the
			// new cached text; any other payload is ignored.
			if (obj instanceof String[])
			{
				String[] msgs = (String[]) obj;

				if (msgs != null && msgs.length > 0)
				{
					String data = msgs[0];
					tv_msg_title.setText(data);

					LocalData.storeData(context, fileName, data.toString());
				}
			}
		}

	};
}
