/*
 * Confirms or cancels a web-version login started by scanning a QR code. The account id and uuid
 * come from the launching intent's extras under the keys "userId" and "uuid". The confirm button
 * sends both through BarScannerProtocol.confirm and reports the outcome in a toast. The cancel
 * button sends the uuid with code 2, shows a toast and closes. The screen closes at once when no
 * current profile exists.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.BarScannerProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;

public class BarScannerConfirmActivity extends BaseActivity {
	private Profile pf;
	private Button mBtnCancelPC;
	private Button mBtnConfrimPC;
	private View right_btn;
	
	private TextView right_TV;
	private TextView titleBar;
	private TextView option_TextView;
	private View back_btn;
	
	private String uuid;
	private String accountId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barscannercomfrim_activity);

		// Returns before the extras are read if the base class reports that view setup failed.
		if (mInitViewFail)
			return;
		Bundle extra = getIntent().getExtras();
		accountId = extra.getString("userId");
		uuid = extra.getString("uuid");

		// A logged-in profile is required; without one the screen closes before any view is wired.
		pf = ProfileDao.getCurrent();
		if (pf == null) {
			finish();
			return;
		}

		titleBar = (TextView) findViewById(R.id.title_bar_name);
		option_TextView = (TextView) findViewById(R.id.title_right_bar);

		titleBar.setText(this.curTitle);

		right_btn = (View) findViewById(R.id.re_right_container);
		right_TV = (TextView) findViewById(R.id.title_right_bar);
		
		mBtnConfrimPC = (Button) findViewById(R.id.scanner_btn_confrim_pc);
		mBtnCancelPC = (Button) findViewById(R.id.scanner_btn_cancel_pc);

		back_btn = (View) findViewById(R.id.re_common_cancel);
		ImageView backArrow = (ImageView) findViewById(R.id.btn_back_img);
		TextView backLable = (TextView) findViewById(R.id.back_label_text);
		// The back label and the title are set to fixed text here, replacing the inherited title
		// set just above.
		backLable.setText("办公");
		titleBar.setText("二维码扫描登录网页版");
		
		back_btn.setVisibility(View.VISIBLE);
		backArrow.setVisibility(View.VISIBLE);
		
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HztApp.clickEReport("确认扫描二维码页面返回");
				// Going back only closes the screen; no cancel request is sent to the server.
				onBackPressed();
			}
		});
		
		mBtnConfrimPC.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HztApp.clickEReport("确认扫描二维码页面");
				// The completion shows success only when no exception is reported. The screen stays
				// open after confirming.
				TaskUtil.executeProtocol(BarScannerProtocol.confirm(accountId,uuid),new TaskUtil.ProtocolCompletion(){
					@Override
					public void onComplete(int status, HztException e) {
						if (e != null) {
							Toast.makeText(mActivity, "登录失败！", Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(mActivity, "登录成功！", Toast.LENGTH_SHORT).show();
					}
				});
				
			}
		});
		
		mBtnCancelPC.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 2 表示取消登录
				TaskUtil.executeProtocol(BarScannerProtocol.cancel(uuid,2),new TaskUtil.ProtocolCompletion(){
					// Status and exception are ignored, so the toast and finish happen even if the
					// cancel request failed.
					@Override
					public void onComplete(int status, HztException e) {
						Toast.makeText(mActivity, "取消登录！", Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
