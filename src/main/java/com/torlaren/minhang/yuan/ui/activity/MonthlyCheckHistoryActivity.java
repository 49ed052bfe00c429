/*
 * Shows a monthly attendance and health check report for one class, one row per student. onCreate
 * resolves the class, fills the list from the local store for the month of the creation time and
 * starts a progress bar. onResume then calls loadData, which fetches that month from the server on
 * a background task and reloads the rows from the store when it completes. The date button opens a
 * month picker whose choice refreshes the working-day count and reloads. Tapping a row with
 * check-ins opens a details popup.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.MonthlyCheckHistoryDao;
import com.torlaren.minhang.yuan.entity.CheckMonthlyReport;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.DailyCheckHistoryProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.MonthlyCheckHistoryAdapter;
import com.torlaren.minhang.yuan.views.AnimatedRelativeLayout;
import com.torlaren.minhang.yuan.views.DatePicker;
import com.torlaren.minhang.yuan.views.DatePickerDialog;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MonthlyCheckHistoryActivity extends BaseActivity implements
		TitleActionBar.TitleActionBarListener,View.OnClickListener{
	private TitleActionBar mTitleActionBar;
	private String mClassId;
	private String mClassName;
	/**
	 * Captured once in onCreate; onResume always rebuilds the shown month from it, while the date
	 * dialog uses its own local value.
	 */
	private long times;
	private TextView stuCount;
	private Button mSelectDateBtn;
	/**
	 * Month string in yyyy-MM form, copied from the date button and read by the background task
	 * and its completion.
	 */
	private String date;
	private int years;
	private int month;
	/**
	 * Number of weekdays counted by calculateMonthDay for the shown month; only today's part of
	 * the month counts for the current month.
	 */
	private int totalDaysOfMonth;
	private String daysOfMonth;
	private TextView mDataNone;
	private ListView mListView;
	private MonthlyCheckHistoryAdapter mAdapter;
	private TextView tv_CheckInDays;
	private TextView tv_CheckHealthDays;
	private Date curDate;
	private CheckMonthlyReport checkMonthlyReport;
	private DtailsPopup dtailsPopup = new  DtailsPopup();
	private List<CheckMonthlyReport> mCheckMonthlyReportList = new ArrayList<CheckMonthlyReport>();
	 /**
	  * The last task started by loadData; it stays null until the first onResume.
	  */
	 private TaskUtil.TaskThread  thread;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daily_check_history);
		mClassId = getIntent().getStringExtra("com.torlaren.minhang.yuan.String");
		if (mClassId == null || mClassId.length() <= 0) {
			// 班级id获取失败时直接关闭这个界面
			finish();
			return;
		}
		ClassEntity classEntity = ClassDao.getClassById(mClassId);
		if (classEntity != null) {
			mClassName = classEntity.name;
		} else {
			mClassName = "";
		}
		
		times = System.currentTimeMillis();
		curTitle = mClassName;
		mTitleActionBar = (TitleActionBar) findViewById(R.id.attendance_statistics_title_bar);
		mTitleActionBar.setTitleActionBarListener(this);
		mTitleActionBar.setTitleActionBar(1,
				getResources().getString(R.string.common_back), preTitlePicId,
				curTitle, getResources().getString(R.string.menu_daily_check_day_report));
		stuCount=(TextView)findViewById(R.id.attendance_statistics_tv_people_count);
		mSelectDateBtn = (Button) findViewById(R.id.attendance_statistics_btn_select_date);
		mSelectDateBtn.setOnClickListener(this);
		mDataNone=(TextView)findViewById(R.id.daily_check_tv);
		mListView = (ListView) findViewById(R.id.daily_check_list);
		tv_CheckInDays=(TextView)findViewById(R.id.daily_check_list__item_sign);
		tv_CheckHealthDays=(TextView)findViewById(R.id.daily_check_list__item_check_health);
		tv_CheckInDays.setText(getString(R.string.menu_daily_check_in_days));
		tv_CheckHealthDays.setText(getString(R.string.menu_daily_check_out_days));
		mAdapter = new MonthlyCheckHistoryAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				checkMonthlyReport = (CheckMonthlyReport) mAdapter
						.getItem(position);//position对应于数据的下标
				// Rows without check-in days open no popup.
				if(checkMonthlyReport.checkInDays>0){
					dtailsPopup.show(checkMonthlyReport);
				}else{
					mListView.setClickable(false);
				}
				
			}
			
		});
		loadLocalData();
		// loadData has not run yet at this point, so thread is still null and the progress bar
		// always starts here; loadData's completion closes it.
		if(thread == null){
		   startProgressBar(R.string.processing_refresh,thread);
		  }
		// The popup views must exist before the first row tap calls show.
		dtailsPopup.initViews();
	}
	
	private void loadLocalData() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
		curDate = new Date(times);// 获取当前时间
		date = formatter.format(curDate);// view:日期:使它显示的规则上面定义的
		mSelectDateBtn.setText(date);
		// The button text is read back, so the store is queried with exactly the string shown.
		date =(String) mSelectDateBtn.getText();
		mCheckMonthlyReportList = MonthlyCheckHistoryDao
				.getDailyReport(date, mClassId);
		mAdapter.loadDailyReportData(mCheckMonthlyReportList);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
		curDate = new Date(times);// 获取当前时间
		date = formatter.format(curDate);


		mSelectDateBtn.setText(date);
		// getYear counts from 1900 and getMonth from 0; the month is shifted to 1-based because
		// calculateMonthDay expects that.
		years=curDate.getYear();// 年
		month=curDate.getMonth();// 月
		int newMonth=month+1;
		totalDaysOfMonth = calculateMonthDay(years, newMonth);
		// The count line is only shown here when rows are already loaded; loadData shows it
		// unconditionally on completion.
		if(mAdapter.getCount()>0){
			 stuCount.setVisibility(View.VISIBLE);
			 mDataNone.setVisibility(View.GONE);
			 daysOfMonth = getString(R.string.menu_daily_check_days_of_month);
			  stuCount.setText(String.format(daysOfMonth,
					  totalDaysOfMonth));
		}
		
		loadData();
	
	}

	 /**
	  * The month is taken from the button, so the picker must set the button text before calling
	  * this.
	  */
	 private void loadData() {
	date=(String) mSelectDateBtn.getText();
 thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				DailyCheckHistoryProtocol.getMonthlyReportProtocol(mClassId,date)
						.execute();
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int errorCode, HztException exception) {
				// An error is reported, but the rows are still reloaded from the local store, so
				// previously stored data stays visible.
				if (errorCode != 0) {
					onException(errorCode, exception, -1);
				}
				mCheckMonthlyReportList = MonthlyCheckHistoryDao
						.getDailyReport(date, mClassId);
				daysOfMonth = getString(R.string.menu_daily_check_days_of_month);
				 stuCount.setText(String.format(daysOfMonth,
						  totalDaysOfMonth));
				 stuCount.setVisibility(View.VISIBLE);
				if (mCheckMonthlyReportList != null) {
					mAdapter.loadDailyReportData(mCheckMonthlyReportList);
					mAdapter.notifyDataSetChanged();
					mCheckMonthlyReportList.clear();
				}
				// Toggles between the list and the empty text depending on whether the adapter
				// ended up with rows.
				if(mAdapter.getCount()>0){
					 mListView.setVisibility(View.VISIBLE);
					 mDataNone.setVisibility(View.GONE);
				}else{
					mListView.setVisibility(View.GONE);
					mDataNone.setVisibility(View.VISIBLE);
				}
				closeProgressBar();
			}

		});
		registerThread(thread);

		
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
	    case R.id.attendance_statistics_btn_select_date:
			showDialogEx(4);
			break;
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog id 4 is the month picker; the same id is shown in onClick and removed by
		// RemoveDialog.
		if (id == 4) {
			Calendar c = Calendar.getInstance();
			// 日期展示
			String textTime =(String) mSelectDateBtn.getText();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");// 日期模式生成器
			try {
				// Parsing yyyy-MM sets the day to the 1st; if parsing fails, the calendar keeps
				// the current date.
				Date date = sdf.parse(textTime); // 跟进文本框里面的日期将其set去
				c.setTime(date);
			} catch (ParseException e1) {

			}
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth, boolean isLeapMonth) {
					if (mSelectDateBtn.getText() != null) {
						Calendar result = Calendar.getInstance();    
					     // Only year and month survive the yyyy-MM formatting below; the chosen
					     // day is dropped.
					     result.set(year, monthOfYear, dayOfMonth); 
						long times = result.getTimeInMillis();

					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
					Date curDate = new Date(times);
					date = formatter.format(curDate);// view:日期:使它显示的规则上面定义的
					years = curDate.getYear();// 年
					month = curDate.getMonth();// 月
					int newMonth = month + 1;
					totalDaysOfMonth = calculateMonthDay(years, newMonth);
					mSelectDateBtn.setText(date);
					loadData();
				
					}
					// Removing the cached dialog makes onCreateDialog build a new one next time,
					// seeded from the current button text.
					HztApp.handler.postDelayed(new RemoveDialog(), 500);
				}
			}, new DatePickerDialog.OnCancel() {
				@Override
				public void OnCancelAction() {
					HztApp.handler.postDelayed(new RemoveDialog(), 500);
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
					.get(Calendar.DAY_OF_MONTH), false).setDisplayMode(
					0);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private class RemoveDialog implements Runnable {

		@Override
		public void run() {
			removeDialog(4);
		}

	}
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;
		case RIGHT:
			startDailyCheckHistoryActivity(mClassId);
			break;
		}
	}
	private void startDailyCheckHistoryActivity(String classId) {
		Intent intent = new Intent(this, DailyCheckHistoryActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.String", classId);
		// Together with finish, this swaps this report for the daily report instead of stacking
		// both.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
		this.finish();
	}
	// year 为 Date.getYear() 的值（从1900起算），month 从1开始
	private int calculateMonthDay(int year, int month) {
		int days;
		Date curDate = new Date();
		int curMonth = curDate.getMonth() + 1;
		if (curMonth == month && year == curDate.getYear()) {
			days = calculateDays(curDate);
		} else {
			Date nextDate;
			if (month == 12) {
				nextDate = new Date(year + 1 ,0,1);
			} else {
				nextDate = new Date(year,month,1);
			}
			Date lastDate = new Date(nextDate.getTime() - 86400000);
			days = calculateDays(lastDate);
		}
		return days;
	}

	// 统计本月1日到给定日期之间的工作日（周一至周五）天数
	private int calculateDays(Date curDate) {
		int days = 0;
		int day = curDate.getDate();
		int indexWeekDay = curDate.getDay();
		for (int i = 0; i < day; i++) {
			if (indexWeekDay != 0 && indexWeekDay != 6) {
				days = days + 1;
			}
			indexWeekDay--;
			if (indexWeekDay < 0) {
				indexWeekDay = 6;
			}
		}
		return days;
	}
	/**
	 * The details overlay declared in the activity layout; initViews must run before show or hide.
	 */
	private class DtailsPopup {
		private View mPopupContainer;
		private AnimatedRelativeLayout mPopup;
		 String name;
		private TextView tvCheckIn; 
		private TextView tvCheckOut;  
		private TextView tvHealth;
		private TextView tvObserve;
		private TextView tvMedecine;
	    private TextView tvName;
				public void initViews(){
					mPopupContainer = findViewById(R.id.monthly_report_popup);
					// The empty listener makes the backdrop clickable, so taps on it are consumed
					// instead of reaching the list below.
					mPopupContainer.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							
						}
					});
					mPopup = (AnimatedRelativeLayout)mPopupContainer
							.findViewById(R.id.container);
					tvName = (TextView) mPopup.findViewById(R.id.health_check_tv_name);
					tvCheckIn = (TextView)mPopup.findViewById(R.id.health_check_in_tv);
					tvCheckOut = (TextView) mPopup.findViewById(R.id.health_check_out_tv);
					tvHealth = (TextView) mPopup.findViewById(R.id.health_check_health_tv);
					tvObserve = (TextView) mPopup.findViewById(R.id.health_check_observe_tv);
					tvMedecine = (TextView) mPopup.findViewById(R.id.health_check_medecine_tv);
					ImageView btnClose = (ImageView)mPopup.findViewById(R.id.btn_close);
					View.OnClickListener closeOnClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hide();
						}
					};
					btnClose.setOnClickListener(closeOnClickListener);
					// Both the container and the animated panel start hidden; show and hide always
					// switch them together.
					mPopupContainer.setVisibility(View.GONE);
					mPopup.setVisibility(View.GONE);
					mPopup.setInAnimation(R.anim.slide_in_from_bottom);
					mPopup.setOutAnimation(R.anim.popup_fade_out);
				}
     

				private void show(
						CheckMonthlyReport checkMonthlyRepor) {
					mPopupContainer.setVisibility(View.VISIBLE);
					mPopup.setVisibility(View.VISIBLE);
					// One format string is reused for all five counts, each filled with its own
					// day value.
					String str = getString(R.string.menu_daily_check_day);
					tvName.setText(String.valueOf(checkMonthlyRepor.stuName));
					tvCheckIn.setText(String.format(str, checkMonthlyRepor.checkInDays));
					tvCheckOut.setText(String.format(str, checkMonthlyRepor.checkOutDays));
					tvHealth.setText(String.format(str, checkMonthlyRepor.healthDays));
					tvObserve.setText(String.format(str, checkMonthlyRepor.observeDays));
					tvMedecine.setText(String.format(str, checkMonthlyRepor.takeMedicineDays));
					mPopup.show();
				}
				private void hide() {
					mPopupContainer.setVisibility(View.GONE);
					mPopup.setVisibility(View.GONE);
					mPopup.hide();

				}
			}
}
