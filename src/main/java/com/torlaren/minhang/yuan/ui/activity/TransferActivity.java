/*
 * Moves one student from their current class into another class that the user picks from a list.
 * onCreate reads the old class id and the student id from the launching intent and finishes at
 * once if either is missing. Otherwise it fills the list from a ClassAdapter built with the old
 * class id. Tapping a row remembers the new class id and opens a confirmation dialog. Confirming
 * runs transferClass, which calls the transfer protocol and then refetches the old class's
 * students on a background task. On success it returns the new class id as the activity result and
 * finishes.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.protocol.StudentProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.ClassAdapter;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.util.UiUtils;

public class TransferActivity extends BaseActivity {

	private ClassAdapter mAdapter;
	private ListView mListView;
	private String mUserId, mOldClassId, mNewClassId;
	private String mUserName;
	private TextView tvNoneClasses;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.transfer_activity);
		// When the base class reports that view setup failed, extras are not read and the activity
		// neither wires its views nor finishes.
		if (!mInitViewFail) {

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mOldClassId = extras
						.getString("com.torlaren.minhang.yuan.String");
				mUserId = extras.getString("com.torlaren.minhang.medal_grid.student_id");
			}

			if (mOldClassId != null && mUserId != null) {
				// The user's name only changes the dialog wording; a user missing from the local
				// store is tolerated and the shorter message is used instead.
				User user = UserDao.getUserByID(mUserId);
				if (user!=null) {
					mUserName=user.getFullName();	
				}

				TextView titleBar = (TextView) findViewById(R.id.title_bar_name);
				titleBar.setText(getString(R.string.stu_list_transfer_class));

				RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
				mBackContainer.setVisibility(View.VISIBLE);
				ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
				mBackArrow.setVisibility(View.VISIBLE);

				TextView mBackLabel = (TextView) findViewById(R.id.back_label_text);
				mBackLabel.setText("返回");

				mBackContainer.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
				
				tvNoneClasses =(TextView) findViewById(R.id.tv_school_none_created_classes);

				mAdapter = new ClassAdapter(mOldClassId);
				mListView = (ListView) findViewById(R.id.transfer_lv);
				mListView.setAdapter(mAdapter);
				
				// Checked once, right after the adapter is attached: with no classes the list is
				// hidden and the empty notice is shown in its place.
				if (mAdapter.getCount()==0) {
					mListView.setVisibility(View.GONE);
					tvNoneClasses.setText(getResources().getString(R.string.school_none_created_class));
					tvNoneClasses.setVisibility(View.VISIBLE);
				}

				mListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								ClassEntity ce = (ClassEntity) mAdapter
										.getItem(position);
								if (ce != null) {
									// Stored before the dialog opens, so cancelling leaves the
									// last tapped class here; transferClass reads it only after a
									// confirm.
									mNewClassId = ce.id;
									showTransferAlertDialog(ce);
								}
							}
						});
			} else {
				finish();
			}
		}
	}

	private void showTransferAlertDialog(ClassEntity ce) {
		String title = "提示";
		String[] ss = new String[] { getString(R.string.common_ok),
				getString(R.string.common_cancel), };
		
		String titleString="";
		if (mUserName!=null) {
			titleString=getString(R.string.stu_list_transfer_to_class_with_name, mUserName, ce.name);
		}else{
			titleString=getString(R.string.stu_list_transfer_to_class, ce.name);
		}
		
		UiUtils.showDialog(this, title, titleString,
				R.string.app_ok, R.string.common_cancel, new AppDialog.OnClickListener() {
					@Override
					public void onDialogClick(int nButtonId) {
						// Only button id -1 starts the transfer; any other id, such as the cancel
						// button, just closes the dialog.
						if (nButtonId == -1) {
							transferClass();
						}
					}
				});
	}

	private void transferClass() {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				// The transfer runs first and the old class's student list is fetched only
				// afterwards; an exception from the transfer ends execute before the refetch.
				ClassProtocol.transferClassProtocol(mOldClassId, mNewClassId,
						mUserId).execute();
				StudentProtocol.getFetchAllProtocol(mOldClassId).execute();
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				closeProgressBar();
				// Code 0 is success: the new class id goes back to the caller under the class_id
				// key before the activity closes; other codes go to the base class's error
				// handling.
				if (code == 0) {
					Intent intent = new Intent();
					intent.putExtra("com.torlaren.minhang.class_id", mNewClassId);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					onException(code, exception, -1);
				}

			}
		});
		// The task is registered with the base activity after the progress bar is tied to it.
		startProgressBar(R.string.common_processing, thread);
		registerThread(thread);

	}

}
