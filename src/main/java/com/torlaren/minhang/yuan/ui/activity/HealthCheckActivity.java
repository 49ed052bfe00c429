/*
 * Shows one class's students for a daily health check, lets the user set each student's health
 * status and a note, and submits the results to the server. LoadStudentTask fetches checked-in
 * IDs, the student list and existing results in the background, and builds adapter rows that
 * updateUI then hands to the adapter. That load runs on every resume and again when connectivity
 * comes back while the screen is visible. The task and updateUI share the cached lists and the
 * isLoadedFromLocal flag under LOCK; a null list means "fetch it", and a network failure marks the
 * data as local, which disables submit. Status changes adjust three per-status counters, and note
 * edits go through a multiline editor whose result is matched back by user ID.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.StudentDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.HealthCheck;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.exception.HztNetworkException;
import com.torlaren.minhang.yuan.protocol.DailyCheckProtocol;
import com.torlaren.minhang.yuan.protocol.StudentProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.HealthCheckAdapter;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.ToastTextUtil;
import com.torlaren.minhang.yuan.views.LettersSelectionBar;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 健康检查
 */
public class HealthCheckActivity extends BaseActivity implements LettersSelectionBar.OnLetterSelectedListener {
	/**
	 * 网络状态变化的广播接收者
	 */
	private class NetworkStateListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads only when the broadcast reports connectivity present; a missing
			// EXTRA_NO_CONNECTIVITY extra defaults to false, so it is treated as connected.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (!noConnectivity) {
					loadStudents();
				}
			}
		}
	}

	/** 同步锁 */
	private static final Object LOCK = new Object();
	private static final String SAVED_BUNDLE_EDITING_INDEX = "com.torlaren.minhang.health_check_activity.editing_index";
	private static final String SAVED_BUNDLE_EDITING_POSITION = "com.torlaren.minhang.health_check_activity.editing_position";
	private static final String SAVED_BUNDLE_HEALTH_CHECK_LIST = "com.torlaren.minhang.health_check_activity.health_check_list";
	private static final String SAVED_BUNDLE_HEALTH_CHECK_MODIFIED = "com.torlaren.minhang.health_check_activity.health_check_modified";
	// 是否从本地数据库中加载
	private boolean isLoadedFromLocal = false;
	/**
	 * Per-status tallies, indexed by health type 0 to 2; they feed the description and the submit
	 * confirmation message.
	 */
	private int[] mCounts = { 0, 0, 0 };
	// 表示是否有编辑过健康检查结果
	private boolean modified = false;
	/**
	 * -1 means no row has been opened for editing; any other value is the list row updateUI
	 * scrolls back to.
	 */
	private int mEditingPosition = -1;

	// 编辑的学生ID
	private String mEditingUserId = null;
	// 界面UI
	private TitleActionBar mTitleActionBar;
	private HealthCheckAdapter mAdapter;
	private ListView mListView;
	private LettersSelectionBar letterIndexBar;
	private TextView toastTv;
	private int toastLetterMarginLeft;
	private TextView mTextDesc;
	private TextView mTextEmpty;

	private String mClassId;
	private String mClassName;

	private final List<Student> mStudents = new ArrayList<Student>();
	/**
	 * null means the results still have to be fetched; after a load this holds the list returned
	 * by the adapter, which is what gets submitted.
	 */
	private List<HealthCheck> mHealthCheckList = null;
	/**
	 * null means the checked-in IDs still have to be fetched.
	 */
	private List<String> mCheckedInIds = null;
	/**
	 * Rows built on the background task and handed to the adapter only in updateUI.
	 */
	private List<HealthCheckAdapter.HealthCheckItem> mAdapterItemsTemp = null;

	private final NetworkStateListener mListener = new NetworkStateListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.health_check_activity);

		// Stops setup when the base class reports that building the views failed.
		if (mInitViewFail) { return; }

		mClassId = getIntent().getStringExtra("com.torlaren.minhang.yuan.String");
		modified = false;
		// A restored non-null results list makes the next load skip fetching students and results,
		// so the user's unsent edits survive a restart.
		if (savedInstanceState != null) {
			mClassId = savedInstanceState.getString("com.torlaren.minhang.yuan.String");
			mHealthCheckList = (List<HealthCheck>) savedInstanceState.getSerializable(SAVED_BUNDLE_HEALTH_CHECK_LIST);
			modified = savedInstanceState.getBoolean(SAVED_BUNDLE_HEALTH_CHECK_MODIFIED, false);
			mEditingPosition = savedInstanceState.getInt(SAVED_BUNDLE_EDITING_POSITION, -1);
			mEditingUserId = savedInstanceState.getString(SAVED_BUNDLE_EDITING_INDEX);
		}
		// Without a class ID nothing can be loaded, so the screen closes with a message.
		if ((mClassId == null) || (mClassId.length() <= 0)) {
			Toast.makeText(this, this.getString(R.string.check_health_error_no_class_specified), Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
		// An unknown class falls back to an empty name so the description format still has an
		// argument.
		ClassEntity cls = ClassDao.getClassById(mClassId);
		if (cls != null) {
			mClassName = cls.name;
		}
		else {
			mClassName = "";
		}

		curTitle = getString(R.string.check_health_title);
		mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
		mTitleActionBar.setTitleActionBar(1, null, R.drawable.ic_menu, curTitle, 0, getString(R.string.check_health_done), 0);
		mTitleActionBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
			@Override
			public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
				switch (clicked) {
				case LEFT:
					// The left button goes through onBackPressed so the unsaved-changes dialog
					// still applies.
					onBackPressed();
					break;
				case RIGHT:
					confirmSubmit();
					break;
				default:
					break;
				}
			}
		});

		mTextDesc = (TextView) findViewById(R.id.health_check_desc);
		mTextDesc.setText(R.string.check_health_loading);
		mTextEmpty = (TextView) findViewById(R.id.health_check_no_item);
		mListView = (ListView) findViewById(R.id.health_check_list);
		mAdapter = new HealthCheckAdapter(this);
		mListView.setAdapter(mAdapter);
		letterIndexBar = (LettersSelectionBar) findViewById(R.id.people_select_bar);
		letterIndexBar.setOnLetterSelectedListener(this);
		letterIndexBar.setBarTextColor(Color.BLACK);
		toastTv = (TextView) findViewById(R.id.toastLetter);
		initToastLetter();
		this.setToastLetterParas();
	}

	private void initToastLetter() {
		toastLetterMarginLeft = ToastTextUtil.getToastTextLeftMargin();
	}

	/**
	 * 设置提示字母的字体和颜色
	 */
	private void setToastLetterParas() {
		toastTv.setTextSize(30);
		toastTv.setTypeface(Typeface.DEFAULT_BOLD);
		toastTv.setTextColor(Color.BLACK);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering before loadStudents means that, because connectivity broadcasts are sticky,
		// the receiver may fire at once and start a second load; LOCK keeps the two task bodies
		// from overlapping.
		registerReceiver(mListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		loadStudents();
	}

	@Override
	public void onPause() {
		// unregisterReceiver throws if the receiver was never registered, so the failure is only
		// logged.
		try {
			unregisterReceiver(mListener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("com.torlaren.minhang.yuan.String", mClassId);
		outState.putSerializable(SAVED_BUNDLE_HEALTH_CHECK_LIST, (Serializable) mHealthCheckList);
		outState.putBoolean(SAVED_BUNDLE_HEALTH_CHECK_MODIFIED, modified);
		// The position and ID are written only when set; on restore, missing keys fall back to -1
		// and null.
		if (mEditingPosition != -1) {
			outState.putInt(SAVED_BUNDLE_EDITING_POSITION, mEditingPosition);
		}
		if (mEditingUserId != null) {
			outState.putString(SAVED_BUNDLE_EDITING_INDEX, mEditingUserId);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Repeats the onCreate restore because this callback runs after onCreate, before onResume
		// starts the load.
		mClassId = savedInstanceState.getString("com.torlaren.minhang.yuan.String");
		mHealthCheckList = (List<HealthCheck>) savedInstanceState.getSerializable(SAVED_BUNDLE_HEALTH_CHECK_LIST);
		modified = savedInstanceState.getBoolean(SAVED_BUNDLE_HEALTH_CHECK_MODIFIED, false);
		mEditingPosition = savedInstanceState.getInt(SAVED_BUNDLE_EDITING_POSITION, -1);
		mEditingUserId = savedInstanceState.getString(SAVED_BUNDLE_EDITING_INDEX);
	}

	/**
	 * 页面回退需处理：如果页面有修改，弹出对话框<br>
	 * 如果没有修改，直接回退
	 */
	@Override
	public void onBackPressed() {
		// modified is set only by status changes in onItemHealthChanged.
		if (modified) {
			showDialogEx(10);
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * 健康检查详情编辑页结束后返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MULTILINE_INPUT) {
			// A cancelled editor leaves the note untouched; a null extra is stored as an empty
			// string, which clears the note.
			if (resultCode == RESULT_CANCELED) { return; }
			if (data != null) {
				String edited = data.getStringExtra("com.torlaren.minhang.yuan.String");
				if (edited == null) {
					edited = "";
				}

				// The row is found by user ID rather than position because the list may have been
				// rebuilt while the editor was open; the cached results list is the fallback.
				if (mEditingUserId != null) {
					HealthCheck hc = mAdapter.getHealthCheckByUserId(mEditingUserId);
					if ((hc == null) && (mHealthCheckList != null)) {
						for (HealthCheck c : mHealthCheckList) {
							if (mEditingUserId.equals(c.userId)) {
								hc = c;
								break;
							}
						}
					}
					if (hc != null) {
						hc.detail = edited;
					}
				}
			}
			else {
				LogUtils.e("No data.");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// ID 10 is the one onBackPressed passes to showDialogEx.
		if (id == 10) {
			return new AlertDialog.Builder(this).setMessage(R.string.check_health_exit_confirmation)
					.setPositiveButton(R.string.check_in_out_i_will_leave, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 点击确定后返回上个页面
							HealthCheckActivity.this.finish();
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.check_in_out_stay_here, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
		}
		else {
			return super.onCreateDialog(id);
		}
	}

	/**
	 * 按钮触发确认提交（这里是提交健康检查的结果）
	 */
	private void confirmSubmit() {
		submitResult();
	}

	/**
	 * 提交健康检查的结果
	 */
	private void submitResult() {
		// Submitting with no results shows a toast and sends nothing.
		if ((mHealthCheckList == null) || (mHealthCheckList.size() == 0)) {
			activityToast.show(R.string.check_health_no_student_selected, Toast.LENGTH_SHORT);
			return;
		}

		new AlertDialog.Builder(this)
				.setMessage(this.getString(R.string.check_health_confirm_message_format, mCounts[0], mCounts[1], mCounts[2]))
				.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// On error code 0 the screen shows a toast and closes; on 400 it shows a
						// message and stays open so the user can retry; on 403 it closes; any
						// other code goes to the base class's onException.
						DailyCheckProtocol dcProtocol = DailyCheckProtocol.submitHealthCheckProtocol(mClassId, mHealthCheckList);
						TaskUtil.executeProtocol(dcProtocol, new TaskUtil.ProtocolCompletion() {
							@Override
							public void onComplete(int errorCode, HztException he) {
								if (errorCode == 0) {
									Toast.makeText(HealthCheckActivity.this, R.string.check_health_submitted, Toast.LENGTH_LONG).show();
									HealthCheckActivity.this.finish();
								}
								else if (errorCode == 400) {
									HealthCheckActivity.this.activityToast.show(R.string.check_health_error_bad_param,Toast.LENGTH_LONG);
								}
								else if (errorCode == 403) {
									Toast.makeText(HealthCheckActivity.this, R.string.check_health_error_not_charge_of, Toast.LENGTH_LONG).show();
									HealthCheckActivity.this.finish();
								}
								else {
									HealthCheckActivity.this.onException(errorCode, he, -1);
								}
							}
						});
					}
				}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * 更新描述（人员总数，到园人数等）
	 */
	void setTextDesc() {
		// A load that fell back to local data shows the failure text instead of counts; otherwise
		// the checked-in count decides between the full format and the empty format.
		if (!isLoadedFromLocal) {
			int checkedCount = mAdapter.getStudentCount();
			if (checkedCount != 0) {
				mTextDesc.setText(this.getString(R.string.check_health_desc_format, mClassName, mStudents.size(), checkedCount, mCounts[0],
						mCounts[1], mCounts[2]));
			}
			else {
				mTextDesc.setText(this.getString(R.string.check_health_desc_empty_format, mClassName, mStudents.size()));
			}
		}
		else {
			mTextDesc.setText(R.string.check_in_out_failed_to_load_kids);
		}
	}

	/**
	 * 更新提交按钮的状态
	 */
	void setSubmitButtonStatus() {
		// Submitting is allowed only after a successful network load that produced at least one
		// row.
		mTitleActionBar.setRightButtonClickable(!isLoadedFromLocal && (mAdapter.getCount() != 0));
	}

	/**
	 * 数据都加载完成后，更新主线程和adapter里面的数据
	 */

	private void updateUI() {
		// The adapter takes the freshly built rows and returns the list this activity keeps for
		// submission.
		mHealthCheckList = mAdapter.setItems(mAdapterItemsTemp, mHealthCheckList);
		mAdapter.notifyDataSetChanged();
		setTextDesc();
		setSubmitButtonStatus();

		// 如果不存在任何学生的处理
		if ((mAdapter.getCount()) == 0) {
			mTextEmpty.setVisibility(isLoadedFromLocal ? View.GONE : View.VISIBLE);
			mListView.setVisibility(View.GONE);
			letterIndexBar.setVisibility(View.GONE);
			mHealthCheckList = new ArrayList<HealthCheck>();
		}
		else {
			mTextEmpty.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			letterIndexBar.setVisibility(View.VISIBLE);
			// Tallies are recomputed from the adapter, replacing any incremental drift from
			// onItemHealthChanged.
			mCounts = mAdapter.countStatus();
			if (mEditingPosition != -1) {
				mListView.smoothScrollToPosition(mEditingPosition);
			}
		}

	}

	/**
	 * 加载学生的信息
	 */
	private void loadStudents() {
		TaskUtil.TaskThread threadD = TaskUtil.executeProtocol(new LoadStudentTask(), new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int errorCode, HztException he) {
				HealthCheckActivity.this.closeProgressBar();
				// 数据都加载完成后，显示主线程和adapter里面的数据
				if (errorCode == 0) {
					// Holding LOCK keeps updateUI from reading the temporary rows or the results
					// list while another LoadStudentTask is rewriting them.
					synchronized (LOCK) {
						updateUI();
					}
				}
				else {
					HealthCheckActivity.this.onException(errorCode, he, -1);
					mTextDesc.setText(R.string.check_in_out_failed_to_load_kids);
				}
			}
		});

		// 健康检查列表为空时显示进度条
		if ((mHealthCheckList == null) || (mHealthCheckList.size() <= 0)) {
			startProgressBar(R.string.check_health_loading, threadD);
		}
	}

	private class LoadStudentTask extends AbstractTask {
		@Override
		public void execute() throws Exception {
			synchronized (LOCK) {
				// After a fallback load both caches are cleared so this run tries the network
				// again.
				if (isLoadedFromLocal) {
					// 如果数据是从本地加载的，尝试重新拉取所有数据
					mCheckedInIds = null;
					mHealthCheckList = null;
				}
				isLoadedFromLocal = false;

				// 到园人员列表为空时，拉取到园人员列表
				// 健康检查结果为空时，拉取学生和健康检查结果列表
				if (mCheckedInIds == null) {
					// If fetching check-in status fails on the network, the data is marked local
					// and treated as having no checked-in students.
					DailyCheckProtocol checkInProtocol = DailyCheckProtocol.getCheckInStatusProtocol(mClassId);
					try {
						checkInProtocol.execute();
						mCheckedInIds = checkInProtocol.getUserIdResult();
					}
					catch (HztNetworkException e) {
						// 网络失败时从本地DB加载学生信息
						isLoadedFromLocal = true;
						mCheckedInIds = new ArrayList<String>();
					}
				}
				if (mHealthCheckList == null) {
					// Students are read from StudentDao afterwards whether or not these fetches
					// succeed, so a network failure still lists the students stored locally.
					StudentProtocol protocol = StudentProtocol.getFetchAllProtocol(mClassId);
					DailyCheckProtocol healthProtocol = DailyCheckProtocol.getHealthCheckProtocol(mClassId);
					try {
						protocol.execute();
						healthProtocol.execute();
						mHealthCheckList = healthProtocol.getHealthCheckResult();
					}
					catch (HztNetworkException e) {
						// 网络失败时从本地DB加载学生信息
						isLoadedFromLocal = true;
						mHealthCheckList = new ArrayList<HealthCheck>();
					}
				}
				// The student list is cleared before refilling so that repeated loads never
				// duplicate entries.
				mStudents.clear();
				mStudents.addAll(StudentDao.getStudentByClassIdSorted(mClassId));

				// Guards against getUserIdResult having returned null.
				if (mCheckedInIds == null) {
					mCheckedInIds = new ArrayList<String>();
				}
				// Combines the sorted students, the results and the checked-in IDs into rows, but
				// they are not shown until updateUI runs.
				mAdapterItemsTemp = mAdapter.buildItems(mStudents, mHealthCheckList, mCheckedInIds);
			}
		}
	}

	// 点击备注按钮后打开详情编辑页
	public void editDetail(int position) {
		HealthCheckAdapter.HealthCheckItem item = mAdapter.getRealItem(position);
		// Positions without a real item open nothing.
		if (item == null) { return; }
		mEditingPosition = position;
		// The user ID, not the position, is what onActivityResult uses to find the row to update.
		mEditingUserId = item.healthCheck.userId;
		Intent intent = new Intent(HealthCheckActivity.this, MultilineEditorActivity.class);
		intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.title_text", getString(R.string.check_health_edit_title));
		intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.brief_text", this.getString(R.string.check_health_edit_brief_format, item.name));
		intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.hint_text", this.getString(R.string.check_health_edit_hint));
		intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.input_text", item.healthCheck.detail);
		// The editor limits the note to 500 characters.
		intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.text_max_length", 500);
		HealthCheckActivity.this.startActivityForResult(intent, REQUEST_MULTILINE_INPUT);
	}

	/**
	 * Moves one student between tallies; a type outside 0 to 2 is skipped on that side. For
	 * example, moving from type 0 to type 2 turns {5, 1, 0} into {4, 1, 1}.
	 */
	public void onItemHealthChanged(int oldTyp, int newTyp) {
		if ((oldTyp >= 0) && (oldTyp < 3)) {
			mCounts[oldTyp]--;
		}
		if ((newTyp >= 0) && (newTyp < 3)) {
			mCounts[newTyp]++;
		}
		setTextDesc();

		modified = true;
	}

	@Override
	public void onLetterSelected(char paramChar, int topMargin) {
		// Hides the bubble first so it is redrawn at the new margin.
		if (toastTv.getVisibility() == View.VISIBLE) {
			toastTv.setVisibility(View.GONE);
		}
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) toastTv.getLayoutParams();
		rl.leftMargin = toastLetterMarginLeft;
		// '#' and 'z' sit at the bottom of the bar, so their bubble is raised 40 pixels instead of
		// 10.
		if (paramChar == '#' || Character.toLowerCase(paramChar) == 'z') {// # 和 z 时提示框上移
			rl.topMargin = topMargin - 40;
		}
		else {
			rl.topMargin = topMargin - 10;
		}
		toastTv.setLayoutParams(rl);
		toastTv.setText("" + paramChar);
		toastTv.setVisibility(View.VISIBLE);
		// The bubble hides itself 400 ms after each selection.
		HztApp.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toastTv.setVisibility(View.GONE);
			}
		}, 400);
		// -1 means no student starts with that letter, so the list does not scroll.
		int pos = mAdapter.getSelectedPosition(paramChar);
		if (pos != -1) {
			mAdapter.setSelection(pos, mListView); // 设置listview的显示项
		}
	}

	@Override
	public void onLetterUp(char paramChar, int topMargin) {
		// Releasing the bar hides the bubble immediately, without waiting for the delay.
		toastTv.setVisibility(View.GONE);
	}
}
