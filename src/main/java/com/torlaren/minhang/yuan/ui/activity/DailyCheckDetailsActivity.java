/*
 * Shows a single daily attendance record passed in through the intent as a serialized
 * CheckDailyReport. onCreate reads that record and binds the views, and onResume calls updateUI,
 * so the screen is redrawn each time it returns to the foreground. updateUI looks up the user by
 * the report's userId to get the avatar and full name. It then formats the check-in and check-out
 * times, tints the status text by comparing it with localized status strings, and renders the memo
 * through EmotionManager. The title bar's left button goes back.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.CheckDailyReport;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.views.TitleActionBar;

/**
 * 每日考勤详细信息类
 */
public class DailyCheckDetailsActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

	private TextView mTvName;
	private TextView mTvCheckInTime;
	private TextView mTvCheckOutTime;
	private TextView mTvHealthState;
	private TextView mTvMemo;

	private ImageView mIvIcon;

	private CheckDailyReport checkDailyReport; // 每日考勤信息

	/**
	 * Resolved once per instance from the application context when the activity object is built,
	 * before onCreate runs; updateUI uses them to tint the status text.
	 */
	private final int COLOR_HEALTHY = HztApp.context.getResources().getColor(R.color.health_check_healthy);
	private final int COLOR_OBSERVE = HztApp.context.getResources().getColor(R.color.health_check_observe);
	private final int COLOR_MEDICINE = HztApp.context.getResources().getColor(R.color.health_check_medicine);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.health_details_activity);
		// Stops setup when the base class reports a view setup failure, leaving the report and all
		// view fields unassigned.
		if (mInitViewFail) {
			return;
		}

		// 从Intent获取checkDailyReport
		checkDailyReport = (CheckDailyReport) getIntent().getSerializableExtra("com.torlaren.minhang.yuan.Object");

		// 标题栏
		TitleActionBar titleActionBar = (TitleActionBar) findViewById(R.id.health_check_detail_title_bar);
		// Registering this activity routes title bar clicks to onActionButtonClicked, where only
		// LEFT is handled.
		titleActionBar.setTitleActionBarListener(this);
		titleActionBar.setTitleActionBar(
						3,
						getResources().getString(R.string.common_back),
						preTitlePicId,
						getString(R.string.menu_daily_check_details),
						null);

		// 图标、姓名、签到及签出时间、状态、描述
		mIvIcon = (ImageView) findViewById(R.id.health_check_icon);
		mTvName = (TextView) findViewById(R.id.health_check_name);
		mTvCheckInTime = (TextView) findViewById(R.id.health_check_in_time);
		mTvCheckOutTime = (TextView) findViewById(R.id.health_check_out_time);
		mTvHealthState = (TextView) findViewById(R.id.health_check_state_tv);
		mTvMemo = (TextView) findViewById(R.id.health_check_memo_tv);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUI();
	}

	/**
	 * 处理UI显示
	 */
	private void updateUI() {
		// The user can be null when the id is not found; the avatar and name steps below each
		// check for that separately.
		User user = UserDao.getUserByID(checkDailyReport.userId);

		// 头像显示
		if (user != null && user.icon != null && user.icon.length() > 0) {
			// Loads the MEDIUM shrink of the stored icon through the shared image manager, with
			// the default user drawable as the fallback image.
			ImageLoader.load(DownloadedImageManager.getInstance(), user.icon, ImageProtocol.Shrink.MEDIUM, mIvIcon, this,
							R.drawable.user_icon_default);
		} else {
			mIvIcon.setImageResource(R.drawable.user_icon_default);
		}

		// 姓名
		if (user != null) {
			// When no user is found the name view keeps whatever text the layout gives it.
			mTvName.setText(user.getFullName());
		}

		// 签到及签出时间
		String checkInTime = DateUtil.getSTDDateFormat().format((checkDailyReport.checkInDate.getTime()));
		String checkOutTime = DateUtil.getSTDDateFormat().format((checkDailyReport.checkOutDate.getTime()));
		// Zero millis marks "not checked in": a report whose checkInDate is at 0 shows the
		// not-checked-in string instead of the formatted epoch time.
		if (checkDailyReport.checkInDate.getTimeInMillis() != 0 && checkInTime != null) {
			mTvCheckInTime.setText(checkInTime);
		} else {
			mTvCheckInTime.setText(getString(R.string.check_health_not_check_in));
		}
		if (checkDailyReport.checkOutDate.getTimeInMillis() != 0 && checkOutTime != null) {
			mTvCheckOutTime.setText(checkOutTime);
		} else {
			mTvCheckOutTime.setText(getString(R.string.check_health_not_check_out));
		}

		// 状态
		if (checkDailyReport.getStatus().equals(getString(R.string.check_health_status_healthy))) {
			mTvHealthState.setTextColor(COLOR_HEALTHY);
		} else if (checkDailyReport.getStatus().equals(getString(R.string.check_health_status_observe))) {
			mTvHealthState.setTextColor(COLOR_OBSERVE);
		} else if (checkDailyReport.getStatus().equals(getString(R.string.check_health_status_medicine))) {
			mTvHealthState.setTextColor(COLOR_MEDICINE);
		}
		// The raw status text is shown whether or not it matched a color.
		mTvHealthState.setText(checkDailyReport.status);

		// 描述
		mTvMemo.setText(checkDailyReport.healthDesc);
		// The plain memo set above is replaced either by the emotion-processed content or, when
		// the description is null or empty, by the no-detail placeholder.
		if (checkDailyReport.healthDesc != null && checkDailyReport.healthDesc.length() > 0) {
			EmotionManager.dealContent(mTvMemo, checkDailyReport.healthDesc);
		} else {
			mTvMemo.setText(R.string.activity_health_detail_no_detail);
		}
	}

	//实现TitleActionBarListener接口的方法
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		// Only the left (back) button is acted on; other buttons fall through to default.
		switch (clicked) {
		case LEFT:
			this.onBackPressed();
			break;
		default:
			break;
		}
	}
}
