/*
 * Builds the school settings menu for the current profile by giving each row in the layout a label
 * and a click handler that opens another screen. onCreate loads the current profile once into
 * mProfile, and createStaffMenu and the launch helpers read it afterwards. The staff section
 * depends on role: a profile managing an HQ gets two rows, one for the parent school and one for
 * its own school, while any other profile gets one generic row. The launch helpers pass an integer
 * or string extra that tells the target screen which mode or record to open.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.views.TitleActionBar;

public class SchoolManageActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

	/**
	 * Set once in onCreate; every click handler reads it, so the rows are wired only after it is
	 * loaded.
	 */
	private Profile mProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_manage_activity);
		// mInitViewFail is inherited from the base class; when it is set, no row gets a label or a
		// handler.
		if (!mInitViewFail) {
			// Must come before createStaffMenu, which branches on this profile.
			mProfile= ProfileDao.getCurrent();
			// The launch helpers hand curTitle to the screens they open.
			curTitle = getString(R.string.menu_school_manage);
			TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.school_manage_title);
			mTitleActionBar.setTitleActionBarListener(this);
			mTitleActionBar.setTitleActionBar(3, preTitle, preTitlePicId, curTitle, null);
			
			setMenu(R.id.school_manage_setting_school_item, R.string.common_school_profile, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startSettingProfileActivity();
				}
			});
			createStaffMenu();
			setMenu(R.id.chat_setting, R.string.settings_chat, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startChatSettingActivity();
				}
			});
			setMenu(R.id.create_class_item, R.string.common_create_class, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startAddClassActivity();
				}
			});
			setMenu(R.id.created_class_item, R.string.common_created_class, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The created-classes row sends 0 and the promote row sends 1 as the Int extra
					// of the same target screen.
					startClassManageActivity(0);
				}
			});
			setMenu(R.id.promote_class_item, R.string.common_promote_class, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startClassManageActivity(1);
				}
			});
		}
	}
	
	private void createStaffMenu() {
		// HQ managers get a section header and two rows: the first opens the HQ staff list (isHq
		// true), the second the list for the profile's own school.
		if (mProfile.isManagingHq()) {
			TextView tv = (TextView) findViewById(R.id.tv_school_manage_staff);
			tv.setVisibility(View.VISIBLE);
			View view = findViewById(R.id.hq_staff_manage_item_layout);
			view.setVisibility(View.VISIBLE);
			if (mProfile.schoolId != null) {
				// The label prefers a non-empty abbreviation, e.g. name "North" with abbrName ""
				// shows "North". A null schoolId or a school not found falls back to the generic
				// label, and all three variants open the same HQ list.
				School parentSchool = SchoolDao.getSchoolByID(mProfile.schoolId);
				if (parentSchool != null) {
					String text = parentSchool.name;
					if (parentSchool.abbrName != null && parentSchool.abbrName.length()>0) {
						text = parentSchool.abbrName;
					}
					setMenu(R.id.hq_staff_manage_item, text, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startStaffManageActivity(true);
						}
					});
				} else {
					setMenu(R.id.hq_staff_manage_item, R.string.menu_staff_manage, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startStaffManageActivity(true);
						}
					});
				}
			} else {
				setMenu(R.id.hq_staff_manage_item, R.string.menu_staff_manage, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startStaffManageActivity(true);
					}
				});
			}
			
			// The second row is labelled from the profile's own school, with the same abbreviation
			// rule and fallback.
			School school = mProfile.getSchool();
			if (school != null) {
				String text = school.name;
				if (school.abbrName != null && school.abbrName.length() > 0) {
					text = school.abbrName;
				}
				setMenu(R.id.normal_staff_manage_item, text, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startStaffManageActivity(false);
					}
				});
			} else {
				setMenu(R.id.normal_staff_manage_item, R.string.menu_staff_manage, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startStaffManageActivity(false);
					}
				});
			}
		} else {
			// Without HQ management, only the single generic staff row is shown, and it opens the
			// non-HQ list.
			View view = findViewById(R.id.staff_manage_item_layout);
			view.setVisibility(View.VISIBLE);
			setMenu(R.id.staff_manage_item, R.string.menu_staff_manage, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startStaffManageActivity(false);
				}
			});
		}
	}
	
	/**
	 * Each row layout must contain select_tv and item_arrows. Every wired row shows its arrow.
	 * This overload takes a string resource and the next one takes literal text.
	 */
	private void setMenu(int viewId, int resId, View.OnClickListener listener) {
		View view = findViewById(viewId);
		TextView label = (TextView) view.findViewById(R.id.select_tv);
		label.setText(resId);
		view.setOnClickListener(listener);
		ImageView arrows = (ImageView) view.findViewById(R.id.item_arrows);
		arrows.setVisibility(View.VISIBLE);
	}
	
	private void setMenu(int viewId, String text, View.OnClickListener listener) {
		View view = findViewById(viewId);
		TextView label = (TextView) view.findViewById(R.id.select_tv);
		label.setText(text);
		view.setOnClickListener(listener);
		ImageView arrows = (ImageView) view.findViewById(R.id.item_arrows);
		arrows.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		// Only the left title button is handled, and it closes the screen.
		switch (clicked) {
		case LEFT:
			finish();
			break;

		default:
			break;
		}
	}

	private void startAddClassActivity() {
		Intent intent = new Intent(this, AddClassActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.Int", 0); // create
		startActivityWithTitle(intent, curTitle);

	}

	private void startClassManageActivity(int manageType) {
		Intent intent = new Intent(this, MasterClassManageActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.Int", manageType);
		startActivity(intent);
	}

	private void startSettingProfileActivity() {
		// The profile page is keyed by the school's userId. If no school matches the current id,
		// the click does nothing.
		School school = SchoolDao.getSchoolByID(mProfile.getCurrentSchoolId());
		if (school == null) {
			return;
		}
		Intent intent = new Intent(this, SchoolProfileEditActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.String", school.userId);
		startActivityWithTitle(intent, curTitle);
	}
	
	private void startStaffManageActivity(Boolean isHq) {
		// Nothing opens unless the profile manages a school. isHq true sends mode 2, false sends
		// 0.
		if (mProfile.isManagingSchool()) {
			Intent intent = new Intent(this, StudentListActivity.class);
			if (isHq) {
				intent.putExtra("com.torlaren.minhang.yuan.Int", 2); // hq
			} else {
				intent.putExtra("com.torlaren.minhang.yuan.Int", 0);
			}
			startActivityWithTitle(intent, curTitle,curTitlePicId );
			// Runs right after the start so the slide-in animation replaces the default
			// transition.
			overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
		}
	}
	
		private void startChatSettingActivity() {
			Intent it = new Intent(this, SettingChatActivity.class);
			// Passes 0 as the picture argument instead of curTitlePicId.
			startActivityWithTitle(it, curTitle, 0);
		}

}
