/*
 * Shows one promotional item whose title and content come from the "activitytitle" and
 * "activitycontent" intent extras, as put there by ActiveActivity. bindViews finishes the screen
 * at once when the title is empty. The action button calls MyApplication.removeGuideActivity, asks
 * FrameManager to show the recharge frame when an instance exists, and then closes this screen.
 */
package com.talrivel.call.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.MyApplication;
import com.talrivel.call.R;
import com.talrivel.call.ui.FrameManager;
import com.talrivel.call.utils.Tools;

public class ActivityDetailActivity extends BaseActivity implements View.OnClickListener
{

    private String title;

    private String content;

    private TextView tv_title;

    private TextView tv_content;

    private Button btn_act;
    

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.string.m_setting_yhhd, 1);
        setContentView(R.layout.activitydetail);
        title = getIntent().getStringExtra("activitytitle");
        content = getIntent().getStringExtra("activitycontent");
        
        bindViews();
    }

    private void bindViews()
    {
        tv_title = (TextView)findViewById(R.id.tv_act_title);
        tv_content = (TextView)findViewById(R.id.tv_act_content);
        btn_act = (Button)findViewById(R.id.btn_actd);
        btn_act.setOnClickListener(this);

        // Only the title is checked; when it is present the content is set as it arrived, with no
        // check of its own.
        if (!Tools.isEmpty(title))
        {
            tv_title.setText(title);
            tv_content.setText(content);
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onClick(View v)
    {
        int _id = v.getId();
        switch (_id)
        {
            case R.id.btn_actd:
            	MyApplication.removeGuideActivity();
            	
                FrameManager manager = FrameManager.instance();
                
                // instance() can return null here, and in that case the button only finishes this
                // screen without switching frames.
                if(manager != null){
                    manager.showFrame(FrameManager.FRAME_RECHAREGE, null);
                }

                finish();
                
                break;
        }
    }

}
