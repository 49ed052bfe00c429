/*
 * Shows three account-security options, each of which opens SecurityActivity with Type 3 and a
 * flag of 1, 2 or 3. The account name received as a string extra is passed on for option 1
 * whenever it is present, for option 2 only if it matches an e-mail pattern, and never for option
 * 3.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.views.TitleActionBar;

public class SecuritySelectActivity extends BaseActivity implements
		TitleActionBar.TitleActionBarListener {

	private TitleActionBar mTitleActionBar;
	private RelativeLayout rl_se;
	private RelativeLayout rl_email;
	private RelativeLayout rl_phone;
	private String preAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_select_activity);
		// Views are looked up and wired only when the inherited mInitViewFail flag is false.
		if (!mInitViewFail) {
			if(getIntent()!=null&&getIntent().getExtras()!=null){
				preAccount = getIntent().getExtras().getString("com.torlaren.minhang.yuan.String");
			}
			
			curTitle = getResources().getString(R.string.se_qu_account_title);

			// title
			mTitleActionBar = (TitleActionBar) findViewById(R.id.pwd_confirm_qa_bar);
			mTitleActionBar
					.setTitleActionBarListener(SecuritySelectActivity.this);
			mTitleActionBar
					.setTitleActionBar(
							3,
							getResources().getString(R.string.common_back),
							0,
							curTitle,
							null);
			
			rl_se = (RelativeLayout)findViewById(R.id.ll_se_item);
			rl_se.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					startSecurityActivity(1);
				}
				
			});

			
			rl_email = (RelativeLayout)findViewById(R.id.ll_email_item);
			rl_email.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					startSecurityActivity(2);
				}
				
			});

			rl_phone = (RelativeLayout)findViewById(R.id.ll_phone_item);
			rl_phone.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					startSecurityActivity(3);
				}
				
			});
		}
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		// Only the left title button is handled; it closes the screen.
		switch (clicked) {
		case LEFT:
			finish();
			break;
		

		default:
			break;
		}
		
	}
	
	// flag: 1 = security question, 2 = e-mail, 3 = phone
	private void startSecurityActivity(int flag){
		Intent it = new Intent(this, SecurityActivity.class);
		it.putExtra("com.torlaren.minhang.yuan.Type", 3);
		if((preAccount!=null && (flag != 2 || preAccount
				.matches("^([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,})$")))
				&&flag != 3){
	        it.putExtra("com.torlaren.minhang.yuan.Object", preAccount);			
		}
        it.putExtra("com.torlaren.minhang.yuan.flag", flag);
        startActivity(it);
	}

}
