/*
 * Shows a pinyin-sorted list of teachers for the user named in the intent, either as a checklist
 * for choosing managers or as a read-only staff list, depending on the Type extra. onCreate
 * resolves the user and sets up the title bar. fetchSchoolTeacher then runs the school staff
 * protocol; on completion it seeds choosedUserId and originalUsers from the users in charge and
 * builds the rows with initTeacherView. In manager mode, row taps toggle ids in choosedUserId, and
 * the confirm button sends setManagerProtocol only when isDoneEnable sees that the selection
 * differs from originalUsers. SetManageProtocolCompletion then closes the screen, refetching the
 * current profile first when its id is in either list.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;
import com.torlaren.minhang.yuan.protocol.UserProtocol;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.HanziToPinyin;
import com.torlaren.minhang.yuan.util.PinyinSortUtil;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 班级老师
 *
 */
public class TeacherActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

	protected static final int TYPE_SET_MANAGE = 0;//设置管理员
	protected static final int TYPE_SHOW_STAFF = 1;//班级或者学校老师

	/**
	 * Stays TYPE_SET_MANAGE only when there are no extras; in that case userId is also null, so
	 * onCreate finishes anyway.
	 */
	private int type = TYPE_SET_MANAGE;

	private String userId;
	private User user;
	private LinearLayout teacherList;
	/**
	 * Live selection of user ids, kept in step with the checked rows by the row click listener.
	 */
	private List<String> choosedUserId;
	/**
	 * Snapshot of the selection taken once after loading; isDoneEnable compares against it and the
	 * completion checks the current profile id in it.
	 */
	private List<String> originalUsers;
	private TextView mRightBtn;
	/**
	 * Flipped by the right-button handlers but not read when rows are built.
	 */
	private boolean isEditing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_activity);
		if (!this.mInitViewFail) {
			Bundle extra = getIntent().getExtras();
			if (extra != null) {
				userId = extra.getString("com.torlaren.minhang.yuan.String");
				user = UserDao.getUserByID(userId);
				type = extra.getInt("com.torlaren.minhang.yuan.Type");
			}
			// Both the id and a locally stored User are required; if either is missing the screen
			// closes before any view is set up.
			if (userId != null && user != null) {
				choosedUserId = new ArrayList<String>();
				originalUsers = new ArrayList<String>();
				// 1: title bar with right button, 3: back only
				int titleStyle = 1;
				String leftTitle = user.getFullName();
				String middleTitle = null;
				String rightTitle = null;
				switch (type) {
				case TYPE_SET_MANAGE:
					middleTitle = getString(R.string.choose_teacher_title);
					rightTitle = getString(R.string.common_ok);
					break;
				case TYPE_SHOW_STAFF:
					middleTitle = getString(R.string.staff_list_title);
					// Style 3 skips the right button, so mRightBtn stays null in staff mode.
					titleStyle = 3;
					break;
				default:
					// Any other type value closes the screen before the title bar or list are
					// touched.
					finish();
					return;
				}
				initTitleViews(leftTitle, middleTitle, rightTitle, titleStyle);

				teacherList = (LinearLayout) findViewById(R.id.teacher_list);
				TextView setTeacherInfo = (TextView) findViewById(R.id.select_teacher_info);
				if (type !=TYPE_SET_MANAGE ) {
					setTeacherInfo.setVisibility(View.GONE);
				}else {
					setTeacherInfo.setVisibility(View.VISIBLE);
					setTeacherInfo.setText(getString(R.string.set_teacher_info, leftTitle));
				}
				// Runs after teacherList is bound because the protocol completion fills it.
				fetchSchoolTeacher();
			}else {
				finish();
			}
		}
	}



	private void initTitleViews(String leftTitle,String middleTitle,String rightTitle,int style) {
		TextView titleBar = (TextView) findViewById(R.id.title_bar_name);
		titleBar.setText(middleTitle);
		RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
		mBackContainer.setVisibility(View.VISIBLE);
		ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
		mBackArrow.setVisibility(View.VISIBLE);
		TextView mBackLabel = (TextView) findViewById(R.id.back_label_text);
		// Names longer than four characters are replaced by a fixed back label. For example, a
		// five-character name shows the fixed label, while a four-character name is shown as is.
		mBackLabel.setText(leftTitle.length() > 4 ? "返回" : leftTitle);
		mBackContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (style == 1) {
			RelativeLayout mRightContainer = (RelativeLayout) findViewById(R.id.re_right_container);
			mRightContainer.setVisibility(View.VISIBLE);
			mRightBtn = (TextView) findViewById(R.id.title_right_bar);
			mRightBtn.setText(rightTitle);
			mRightContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button does nothing until the selection really differs from the loaded
					// one.
					if (isDoneEnable()) {
						if (type == TYPE_SET_MANAGE) {
							TaskUtil.executeProtocol(ClassProtocol.setManagerProtocol(choosedUserId, userId), new SetManageProtocolCompletion());
							showProgressLayer(getString(R.string.processing_setting_permission));
						}else {
							if (isEditing) {
								isEditing = false;
								mRightBtn.setText(getString(R.string.dismiss_teacher));
							}else {
								isEditing = true;
								mRightBtn.setText(getString(R.string.common_done));
							}
							initTeacherView();
						}
					}

				}
			});
		}
	}

	/**
	 * Needs both lists created in onCreate. It pre-checks every user in charge except form
	 * masters, then copies that set into originalUsers so an untouched selection counts as
	 * unchanged.
	 */
	private void initChoosedUser() {
		List<User> users = UserDao.getUserInCharge(userId);
		for (int i = 0; i < users.size(); i++) {
			if (!users.get(i).isFormMaster()) {
				choosedUserId.add(users.get(i).id);
			}
		}
		originalUsers.addAll(choosedUserId);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	private void fetchSchoolTeacher() {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(UserProtocol.getSchoolStaffProtocol(), new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException e) {
				// Runs whether or not the fetch succeeded, so the list is built from whatever
				// UserDao holds locally; the error is reported afterwards.
				initChoosedUser();
				initTeacherView();
				closeProgressLayer();
				if (code != 0) {
					onException(code, e, -1);
				}
			}
		});
		registerThread(thread);
		this.showProgressLayer("加载中...");
	}


	/**
	 * Rebuilds every row from scratch, so it can be called again to refresh after the selection or
	 * mode changes.
	 */
	private void initTeacherView() {
		teacherList.removeAllViews();
		List<Map<String, Object>> userMaps = new ArrayList<Map<String, Object>>();
		List<User> users;
		// Staff mode picks users by the org type of the user: those in charge for a class, the
		// grade's users for a grade, otherwise all school teachers. Manager mode always lists all
		// school teachers.
		if(type==TYPE_SHOW_STAFF){
			if (user.orgType==User.ORG_TYPE_CLASS) {
				users= UserDao.getUserInCharge(userId);
			}else if (user.orgType==User.ORG_TYPE_GRADE) {
				users= UserDao.getUsersInGrade(userId);
			}else {
				users=UserDao.getTeacherInSchool();
			}
		}else{
			users = UserDao.getTeacherInSchool();
		}
		// An empty result adds no rows. Masters are always left out.
		if (users != null && users.size() > 0) {
			for (User user : users) {
				if(!user.isMaster()){
					Map<String, Object> userMap = new HashMap<String, Object>();
					userMap.put("user", user);
					userMap.put("pinyin", HanziToPinyin.getFullTokenLowerString(user.getFullName()));
					userMaps.add(userMap);
				}

			}
			//老师排序
			Collections.sort(userMaps, PinyinSortUtil.getPinyinSortAdvacedFromMap());
			PinyinSortUtil.getSortedConnectionsIndexMap(userMaps);
		}

		LayoutInflater inflater= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < userMaps.size(); i++) {
			User user = (User) userMaps.get(i).get("user");
			if (user != null) {
				if(inflater != null){
					View view = inflater.inflate(R.layout.teacher_item, null);
					// Rows are only added when the inflater service is available; otherwise the
					// list stays empty.
					view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					ImageView icon = (ImageView) view.findViewById(R.id.teacher_icon);
					ImageView iconCover = (ImageView) view.findViewById(R.id.teacher_icon_cover);
					ImageLoader.loadUserIcon(icon, TeacherActivity.this, user);
					// The cover overlay marks the role; users with any other who value get no
					// overlay.
					if (user.who == User.WHO_MASTER) {
						iconCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
					}else if (user.who == User.WHO_ADMIN) {
						iconCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
					}else if (user.who == User.WHO_NURSE_TEACHER) {
						iconCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
					}else if (user.who == User.WHO_TEACHER) {
						iconCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
					}
					TextView teacherName = (TextView) view.findViewById(R.id.teacher_name);
					EmotionManager.dealContent(teacherName,user.getFullName());
					// The tag carries the user id so the shared click logic can add or remove it
					// in choosedUserId.
					view.setTag(user.id);
					if (type == TYPE_SET_MANAGE) {
						CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_teacher);
						checkBox.setVisibility(View.VISIBLE);
						// Not clickable, so only the row click changes it, and the checkbox and
						// choosedUserId stay in step.
						checkBox.setClickable(false);
						if (choosedUserId.contains(user.id)) {
							checkBox.setChecked(true);
						}
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb_teacher);
								if (checkBox.isChecked()) {
									checkBox.setChecked(false);
									choosedUserId.remove((String)v.getTag());
								}else {
									checkBox.setChecked(true);
									choosedUserId.add((String)v.getTag());
								}
								if (isDoneEnable()) {

								}
							}
						});
					}else {
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						});
					}
					// The last row hides its divider line.
					if (i == userMaps.size() - 1) {
						View lineView = view.findViewById(R.id.line);
						lineView.setVisibility(View.GONE);
					}
					teacherList.addView(view);
				}

				//根据childNumber进行对象的判断
				int childNumber=teacherList.getChildCount();
				if(childNumber==0){
					teacherList.setVisibility(View.GONE);
				}else{
					teacherList.setVisibility(View.VISIBLE);
				}
			}
		}
	}


	/**
	 * Returns true when the sizes differ or when a chosen id is missing from the original list.
	 * For example, original [a,b] and chosen [a,c] gives true, while chosen [b,a] gives false
	 * because order is ignored.
	 */
	private boolean isDoneEnable() {
		if (originalUsers.size()!=choosedUserId.size()) {
			return true;
		}else {
			for (int i = 0; i < choosedUserId.size(); i++) {
				if (!originalUsers.contains(choosedUserId.get(i))) {
					return true;
				}
			}
		}
		return false;
	}




	/**
	 * Handles TitleActionBar callbacks; the RIGHT branch sends the manager update without the
	 * isDoneEnable check used by the title container click.
	 */
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		if (clicked == TitleActionBar.TitleButton.LEFT) {
			finish();
		}else if (clicked == TitleActionBar.TitleButton.RIGHT) {
			if (type == TYPE_SET_MANAGE) {
				TaskUtil.executeProtocol(ClassProtocol.setManagerProtocol(choosedUserId, userId), new SetManageProtocolCompletion());
				showProgressLayer(getString(R.string.processing_setting_permission));
			}else {
				if (isEditing) {
					isEditing = false;
					mRightBtn.setText(getString(R.string.dismiss_teacher));
				}else {
					isEditing = true;
					mRightBtn.setText(getString(R.string.common_done));
				}
				initTeacherView();
			}
		}
	}

	private class SetManageProtocolCompletion implements TaskUtil.ProtocolCompletion {
		@Override
		public void onComplete(int code, HztException e) {
			// The result is acted on only while isShowing() is true.
			if (isShowing()) {
				closeLoadingLayer();
				if (code == 0) {
					Profile profile = ProfileDao.getCurrent();
					// If the current profile's id is in neither list, the change did not involve
					// the current user and the screen closes at once. Otherwise the profile is
					// refetched first.
					if (!originalUsers.contains(profile.id)&&!choosedUserId.contains(profile.id)) {
						finish();
					}else {
						updateProfile();
					}
				}else if (code == 404) {
					// A 404 is reported as the class no longer existing, and the screen closes
					// when the dialog is confirmed.
					new AlertDialog.Builder(TeacherActivity.this).setMessage(R.string.class_not_exist).setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).show();
				}else {
					onException(code, e, R.string.set_manager_failed);
				}
			}
		}
	}

	/**
	 * Closes the screen once the profile fetch completes, whatever its result code.
	 */
	private void updateProfile() {
		TaskUtil.executeProtocol(ProfileProtocol.getFetchProtocol(), new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException e) {
				finish();
			}
		});
	}
	
}
