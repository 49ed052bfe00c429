/*
 * Lists one class's daily attendance for a selected date and keeps a "should attend / actually
 * attended" header above the list. onCreate needs a class id from the intent and finishes without
 * one; it then sets up the title, the date button and the list, and shows locally stored rows via
 * loadLocalData. onResume rebuilds the button text from the shared millis field times, refreshes
 * the header and calls loadData. loadData runs DailyCheckHistoryProtocol on a background task,
 * then re-reads the DAO in its completion and updates the adapter and visibility. The date picker
 * dialog (id 4) writes times and the button text, then reloads. Tapping a row that has a check-in
 * opens DailyCheckDetailsActivity, and the title's right button switches to
 * MonthlyCheckHistoryActivity.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.DailyCheckHistoryDao;
import com.torlaren.minhang.yuan.entity.CheckDailyReport;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.DailyCheckHistoryProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.DailyCheckHistoryAdapter;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.views.DatePicker;
import com.torlaren.minhang.yuan.views.DatePickerDialog;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 每日考勤记录类
 */
public class DailyCheckHistoryActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener,
		View.OnClickListener {

	private TitleActionBar mTitleActionBar;

	/**
	 * Format strings for the two halves of the header; they are filled with mStudentCount and
	 * exactlyStudentCount.
	 */
	private String strStuCount;
	private String strTrueStuCount;

	private String mClassName; // 班级名
	private String mClassId; // 班级ID

	/**
	 * Chooses which protocol loadData runs; only TYPE_CHECK_DAILY_REPORT triggers a request.
	 */
	private int mType = 0;
	private int mStudentCount; // 考勤学生总人数
	private int exactlyStudentCount; // 实际考勤人数

	/**
	 * Millis of the selected date: set to now in onCreate, replaced by the date picker, and
	 * restored from saved state; onResume rebuilds the button text from it.
	 */
	private long times;

	public static final int TYPE_CHECK_DAILY_REPORT = 0; // 每日考勤记录

	private ListView mListView;
	private Button mSelectDateBtn;
	private TextView stuCount;
	private TextView mDataNone; // 提示没有数据

	/**
	 * The "yyyy-MM-dd" date text used as the query key for both the DAO and the protocol.
	 */
	private String date;
	private String afterStartActivityTime;

	private DailyCheckHistoryAdapter mAdapter;
	private CheckDailyReport checkDailyReport; // 每日考勤信息

	private TaskUtil.TaskThread thread;

	/**
	 * All report rows for the date; its size is the expected attendance count.
	 */
	private List<CheckDailyReport> mCheckDailyReportList = new ArrayList<CheckDailyReport>(); // CheckDailyReport列表
	/**
	 * Rows of students who checked in; only its size is used, as the actual attendance count.
	 */
	private List<CheckDailyReport> exactlyStudents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daily_check_history);
		if (mInitViewFail) {
			return;
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Falls back to TYPE_CHECK_DAILY_REPORT when the extra is missing.
			mType = bundle.getInt("com.torlaren.minhang.yuan.Type", TYPE_CHECK_DAILY_REPORT);
			mClassId = bundle.getString("com.torlaren.minhang.yuan.String");
		}

		// Without a class id nothing can be queried, so the activity finishes before building any
		// views.
		if (mClassId != null && mClassId.length() > 0) {
			ClassEntity cls = ClassDao.getClassById(mClassId);
			if (cls != null) {
				mClassName = cls.name;
			} else {
				// An unknown class id still loads data but leaves the title empty.
				mClassName = "";
			}
		} else {
			this.finish();
			return;
		}

		// 获取当前时间,并且转换为时间戳
		times = System.currentTimeMillis();
		curTitle = mClassName;

		// 标题栏
		mTitleActionBar = (TitleActionBar) findViewById(R.id.attendance_statistics_title_bar);
		mTitleActionBar.setTitleActionBarListener(this);
		mTitleActionBar.setTitleActionBar(
						1,
						getResources().getString(R.string.common_back),
						preTitlePicId,
						curTitle,
						getResources().getString(R.string.menu_daily_check_month_report));

		View view = findViewById(R.id.monthly_report_popup);
		view.setVisibility(View.GONE);

		// 学生总数
		stuCount = (TextView) findViewById(R.id.attendance_statistics_tv_people_count);
		// 日期选择按钮
		mSelectDateBtn = (Button) findViewById(R.id.attendance_statistics_btn_select_date);
		mSelectDateBtn.setOnClickListener(this);
		// 无数据时的提示
		mDataNone = (TextView) findViewById(R.id.daily_check_tv);

		mListView = (ListView) findViewById(R.id.daily_check_list);
		mAdapter = new DailyCheckHistoryAdapter(this);
		mListView.setAdapter(mAdapter);
		// Rows whose check-in millis is 0 (no check-in) do not open the details screen.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				checkDailyReport = (CheckDailyReport) mAdapter.getItem(position);
				if (checkDailyReport.getCheckInDate().getTimeInMillis() == 0) { // 没有进行考勤时
					mListView.setClickable(false);
				} else {
					startDailyCheckDetailsActivity(checkDailyReport);
				}
			}
		});

		this.loadLocalData();

		// loadData is only called from onResume and the date picker, so thread is still null here
		// and the loading layer is shown; loadData's completion closes it.
		if (thread == null) {
			showLoadingLayer();
		}

	}

	/**
	 * 添加本地数据
	 */
	private void loadLocalData() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(times);
		// Formats the millis as yyyy-MM-dd; the value is then read back from the button so that
		// later reads of the button text and of date agree.
		date = formatter.format(curDate); // 当前显示所选时间(默认为当前日期)
		mSelectDateBtn.setText(date);
		date = (String) mSelectDateBtn.getText();

		// Shows the locally stored rows at once, before the network request in loadData replaces
		// them.
		mCheckDailyReportList = DailyCheckHistoryDao.getDailyReport(date, mClassId);
		exactlyStudents = DailyCheckHistoryDao.getCheckInStudentNum(date, mClassId); // 获取实际考勤人数

		mAdapter.loadDailyReportData(mCheckDailyReportList);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 重新获取并刷新数据
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(times);
		date = formatter.format(curDate);
		mSelectDateBtn.setText(date);
		// 刷新学生总数
		if (mAdapter.getCount() > 0) {
			mDataNone.setVisibility(View.GONE);
			stuCount.setVisibility(View.VISIBLE);
			mStudentCount = mCheckDailyReportList.size(); // 应考勤人数
			strStuCount = getString(R.string.menu_daily_check_people_number); // 考勤人数
			strTrueStuCount = getString(R.string.menu_daily_check_people_number_actually); // 实际考勤人数
			exactlyStudentCount = exactlyStudents.size();
			stuCount.setText(String.format(strStuCount, mStudentCount) + "/"
							+ String.format(strTrueStuCount, exactlyStudentCount));
		}
		// Every resume triggers a server fetch for the date now on the button.
		loadData();
	}

	//实现TitleActionBarListener接口的方法
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT: // 返回
			this.onBackPressed();
			break;
		case RIGHT: // 跳转至月统计页面
			startMonthlyCheckHistoryActivity(mClassId);
			break;
		default:
			break;
		}
	}

	// 异步加载数据
	private void loadData() {
		// The date is taken from the button text; both the background task and the completion read
		// this field.
		date = (String) mSelectDateBtn.getText();
		// The completion re-reads the DAO whatever the result code is, so the list shows what the
		// local store holds after the request, even when the request failed.
		thread = TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				if (mType == TYPE_CHECK_DAILY_REPORT) {
					DailyCheckHistoryProtocol.getDailyReportProtocol(mClassId, date).execute();
				}
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(final int code, final HztException exception) {
				mCheckDailyReportList = DailyCheckHistoryDao.getDailyReport(date, mClassId);

				String timesSelect = (String) mSelectDateBtn.getText();
				// The checked-in rows are queried with the current button text rather than the
				// date field.
				exactlyStudents = DailyCheckHistoryDao.getCheckInStudentNum(timesSelect, mClassId);
				// The header text changes only when rows exist; otherwise the visibility step
				// below hides the header.
				if (mCheckDailyReportList != null && mCheckDailyReportList.size() > 0) {
					mStudentCount = mCheckDailyReportList.size(); // 应考勤人数
					strStuCount = getString(R.string.menu_daily_check_people_number); // 考勤人数
					strTrueStuCount = getString(R.string.menu_daily_check_people_number_actually); // 实际考勤人数

					exactlyStudentCount = exactlyStudents.size(); // 考勤人数

					stuCount.setText(String.format(strStuCount, mStudentCount) + "/"
									+ String.format(strTrueStuCount, exactlyStudentCount));
				}
				if (mCheckDailyReportList != null) {
					mAdapter.loadDailyReportData(mCheckDailyReportList);
					mAdapter.notifyDataSetChanged();
					mCheckDailyReportList.clear();
				}

				// With rows, the header and list are shown; without rows, both are hidden and the
				// no-data hint is shown.
				if (mAdapter.getCount() > 0) {
					stuCount.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.VISIBLE);
					mDataNone.setVisibility(View.GONE);
				} else {
					stuCount.setVisibility(View.GONE);
					mListView.setVisibility(View.GONE);
					mDataNone.setVisibility(View.VISIBLE);
				}
				// A nonzero code is reported through onException after the UI update, and the
				// loading layer is closed in either case.
				if (code != 0) {
					onException(code, exception, -1);
				}
				closeLoadingLayer();
			}
		});
		registerThread(thread);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.attendance_statistics_btn_select_date:
			// Dialog id 4 ties together this call, onCreateDialog and RemoveDialog.
			showDialogEx(4); // 日期选择对话框
			break;
		default:
			break;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == 4) {
			// The calendar starts at now; if the button text does not parse as yyyy-MM-dd, the
			// caught exception leaves the picker on the current date.
			Calendar c = Calendar.getInstance();
			// 此处设置默认的时间为当前选择的时间
			String textTime = (String) mSelectDateBtn.getText();
			// 格式化所获取的时间
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date;
			try {
				date = sdf.parse(textTime);
				c.setTime(date);
			} catch (ParseException e) {
			}

			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, boolean islunar) {
					if (mSelectDateBtn.getText() != null) {
						Calendar result = Calendar.getInstance();
						// Only year, month and day are set, so times holds the picked date at the
						// current time of day.
						result.set(year, monthOfYear, dayOfMonth);
						// 保存所选日期的毫秒数
						times = result.getTimeInMillis();
						// 为了显示不把所选时间的详细时间显示出来
						mSelectDateBtn.setText(DateUtil.getShortDateFormat().format(result.getTime()));
						loadData();
					}
					// Removing dialog 4 after 500 ms makes the next onCreateDialog build a fresh
					// picker, seeded from the button text.
					HztApp.handler.postDelayed(new RemoveDialog(), 500);
				}
			}, new DatePickerDialog.OnCancel() {
				@Override
				public void OnCancelAction() {
					HztApp.handler.postDelayed(new RemoveDialog(), 500);
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), false).setDisplayMode(1);
		} else {
			// Any id other than 4 is created by the base class.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both the displayed date text and the millis are saved so the selected date survives
		// recreation.
		String time = (String) mSelectDateBtn.getText();
		outState.putString("com.torlaren.minhang.yuan.String", time);
		outState.putLong("com.torlaren.minhang.yuan.Times", times);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		afterStartActivityTime = (String) mSelectDateBtn.getText();
		afterStartActivityTime = savedInstanceState.getString("com.torlaren.minhang.yuan.String");
		// Keeps the current value when the key is absent; onResume, which runs after this, redraws
		// the button from times.
		times = savedInstanceState.getLong("com.torlaren.minhang.yuan.Times", times);
	}

	private class RemoveDialog implements Runnable {
		@Override
		public void run() {
			removeDialog(4);
		}
	}

	/**
	 * 跳转至月统计页面
	 * @param classId 班级Id
	 */
	private void startMonthlyCheckHistoryActivity(String classId) {
		Intent intent = new Intent(this, MonthlyCheckHistoryActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.String", classId);
		// CLEAR_TOP plus finish means Back from the monthly screen does not return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
		finish(); // 点击过后防止回退
	}

	/**
	 * 跳转至DailyCheckDetailsActivity页面
	 * 
	 * @param checkDailyReport checkDailyReport
	 */
	private void startDailyCheckDetailsActivity(CheckDailyReport checkDailyReport) {
		Intent intent = new Intent(this, DailyCheckDetailsActivity.class);
		// Passes the report as a Serializable under the same key that DailyCheckDetailsActivity
		// reads.
		intent.putExtra("com.torlaren.minhang.yuan.Object", checkDailyReport);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
	}

}
