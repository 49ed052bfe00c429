/*
 * Shows three chat switches (master, teacher, class), loads their values from the server when the
 * screen opens, and saves them when the user leaves. GetChatSettingTask fills the three int flags
 * on a background thread, and the completion callback copies them into the checkboxes. Both the
 * title back button and the system back key go through setChatSetting. It compares each checkbox
 * with its flag, and either finishes at once or sends the new values, refetches the profile, and
 * finishes when that task completes, even after an error.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ChatProtocol;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;

public class SettingChatActivity extends BaseActivity{

	private CheckBox cb_master;
	private CheckBox cb_teacher;
	private CheckBox cb_class;

	private TextView titleBar;
	private RelativeLayout mBackContainer;
	/**
	 * Each flag is 1 for on and 0 otherwise. They hold the last loaded values until setChatSetting
	 * overwrites them with the checkbox states.
	 */
	private int mFlag=0;
	private int tFlag=0;
	private int cFlag=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_chat_activity);
		if (!mInitViewFail) {
			curTitle = getResources().getString(R.string.settings_chat);
			initTitle();
			initView();
			// The fetch starts after initView because its completion writes to the checkboxes.
			getChatSetting();
		}
	}

	private void initTitle() {
		titleBar = (TextView) findViewById(R.id.title_bar_name);
		titleBar.setText(curTitle);
		mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
        mBackContainer.setVisibility(View.VISIBLE);
        ImageView mBackArrow = (ImageView)findViewById(R.id.btn_back_img);
        mBackArrow.setVisibility(View.VISIBLE);
        TextView mBackLabel = (TextView)findViewById(R.id.back_label_text);
        mBackLabel.setText(getString(R.string.tab_title_work));
        mBackContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs the click event before taking the same save-or-finish path as the back key.
				HztApp.clickEReport("聊天设置返回");
				setChatSetting();
			}
		});
	}

	private void initView() {

		View view = findViewById(R.id.settings_chat_master);
		((TextView) view.findViewById(R.id.setting_item_desc)).setText(R.string.settings_chat_master);
		cb_master = (CheckBox) view.findViewById(R.id.setting_check_button);

		view = findViewById(R.id.settings_chat_teacher);
		((TextView) view.findViewById(R.id.setting_item_desc)).setText(R.string.settings_chat_teacher);
		cb_teacher = (CheckBox) view.findViewById(R.id.setting_check_button);

		view = findViewById(R.id.settings_chat_class);
		((TextView) view.findViewById(R.id.setting_item_desc)).setText(R.string.settings_chat_class);
		cb_class = (CheckBox) view.findViewById(R.id.setting_check_button);
	}

	private void updateChatItemSetting() {
		// Only a value of exactly 1 checks a box.
		cb_master.setChecked(mFlag==1);
		cb_teacher.setChecked(tFlag==1);
		cb_class.setChecked(cFlag==1);
	}

	/**
	 * super is not called, so back does not close the screen directly; setChatSetting decides when
	 * to call finish.
	 */
	@Override
	public void onBackPressed() {
		setChatSetting();
	}

	private void getChatSetting() {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new GetChatSettingTask(), new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int returnCode, HztException exception) {
				closeProgressBar();
				// A non-zero return code goes to onException and the checkboxes are not updated;
				// they are filled only on success.
				if (returnCode != 0) {
					onException(returnCode, exception, -1);
				} else {
					updateChatItemSetting();
				}
			}
		});
		// The thread is registered with the activity, and the progress bar is tied to the same
		// thread.
		registerThread(thread);
		startProgressBar(R.string.processing_setting_info,thread);
	}

	private void setChatSetting() {
		// Every checkbox is compared with its stored flag. For example, with loaded flags 1,0,1
		// and master unticked, the master value 0 differs from 1, so request becomes true and the
		// flags become 0,0,1 before sending.
		boolean request = false;
		int flag;
		flag = cb_master.isChecked() ? 1:0;
		if(mFlag != flag)
			request = true;
		mFlag = flag;
		flag = cb_teacher.isChecked() ? 1:0;
		if(tFlag != flag)
			request = true;
		tFlag = flag;
		flag = cb_class.isChecked() ? 1:0;
		if(cFlag != flag)
			request = true;
		cFlag = flag;
		
		// When nothing changed, the screen closes without a network call.
		if(!request) {
			finish();
		} else {
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

				@Override
				public void execute() throws Exception {
					// The two calls run in order inside one task; an exception from the settings
					// call skips the profile refetch.
					ChatProtocol.setSettings(mFlag, tFlag, cFlag).execute();
					ProfileProtocol.getFetchProtocol().execute();
				}
				
			}, new TaskUtil.ProtocolCompletion() {

				@Override
				public void onComplete(int returnCode,
						HztException exception) {
					closeProgressBar();
					if(returnCode != 0) {
						onException(returnCode, exception, -1);
					}
					// The screen closes whether the save succeeded or not, after any error has
					// been passed to onException.
					finish();
				}
			});
			registerThread(thread);
			startProgressBar(R.string.processing_saving_settings, thread);
		}
	}


	private class GetChatSettingTask extends AbstractTask {

		@Override
		public void execute() throws Exception {
			// The flags are written on the task thread and read by updateChatItemSetting in the
			// completion callback.
			ChatProtocol protocol = ChatProtocol.getSettings();
			protocol.execute();
			mFlag = protocol.getChatMasterFlag();
			tFlag = protocol.getChatTeacherFlag();
			cFlag = protocol.getChatClassFlag();
		}

	}
}
