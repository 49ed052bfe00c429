/*
 * About screen: shows a back control labelled with the "more" section name, the about title and
 * the app version, and reports a click event before it goes back.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.UpdateAppMandatoryUtil;

/**
 * 关于孩子通
 */
public class AboutHZTActivity extends BaseActivity {

    private TextView titleBar;
    private View back_btn;
    private TextView mVersionName;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initView() looks up its views.
        setContentView(R.layout.activity_abouthztactivity);
        initView();
    }

    private void initView() {
        titleBar = (TextView) findViewById(R.id.title_bar_name);
        back_btn = findViewById(R.id.re_common_cancel);
        mVersionName = (TextView) findViewById(R.id.versionname);

        View back = findViewById(R.id.btn_back_img);
        back.setVisibility(View.VISIBLE);
        TextView textViewLabel = (TextView) findViewById(R.id.back_label_text);
        textViewLabel.setText(getString(R.string.more_group_name));
        back_btn.setVisibility(View.VISIBLE);
        titleBar.setText(getString(R.string.about));

        back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // 统计 关于孩子通页面返回。
                HztApp.clickEReport("关于孩子通页面返回");


                onBackPressed();

            }
        });



        // Shown as "V " followed by whatever UpdateAppMandatoryUtil.getVersion() returns; for a
        // version string 3.2.1 the text reads "V 3.2.1".
        mVersionName.setText("V "+ UpdateAppMandatoryUtil.getVersion());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
