/*
 * Edits the current school's profile: the description, website, icon and cover, with the name
 * shown read-only and the location row hidden. onCreate resolves the school and the user that owns
 * it, then initSchoolViews wires the rows and updateSchoolProfile fills them. The description is
 * edited in a multiline editor screen; its result lands in mSchoolDesc through onActivityResult
 * and is redrawn in onResume. Icon and cover are changed through a photo picker and reloaded from
 * the stored user when it returns. Saving builds a School with the id plus only the changed
 * fields, where null means unchanged, validates the website and sends a modify request, or just
 * closes if nothing changed.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.SchoolProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.views.TitleActionBar;

public class SchoolProfileEditActivity extends BaseActivity {
	/**
	 * Sent to the multiline editor as its maximum text length.
	 */
	private final int SCHOOL_DESC_TEXT_LENGTH_MAX = 200;
	private School mSchool;
	private User mUser;
	private EditText et_UserName, et_schoolWebsite, et_schoolLoc;
	private TextView et_Desc;
	private ImageView iv_userIcn, iv_userCover, iv_coverIcn;
	/**
	 * The pending description, kept apart from mSchool.desc so updateSchool can tell whether it
	 * changed.
	 */
	private String mSchoolDesc;
	
	/**
	 * Set by updateSchool when a field differs from the stored school; nothing in this class
	 * clears it.
	 */
	private boolean isNeedUpdate = false;
	private View titleImg;
	private TextView titleTV;
	private View rightView;
	private TextView rightTextView;
	private TitleActionBar mTitleActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_profile_edit_activity);
		if (!mInitViewFail) {
			Profile profile =  ProfileDao.getCurrent();
			mSchool = SchoolDao.getSchoolByID(profile.getCurrentSchoolId());
			// The return matters: without it, the code below would dereference the null school
			// after finish().
			if(mSchool == null){
				finish();
				return;
			}
			mUser = UserDao.getUserByID(mSchool.userId);
			int titleString = 0;
			// The title depends on the owner: common users, school orgs and class orgs each get
			// their own string.
			if(mUser.type == User.TYPE_COMMON) {
				titleString = R.string.profile_setting_my_profile;
			} else if(mUser.orgType == User.ORG_TYPE_SCHOOL) {
				titleString = R.string.profile_set_school_profile;
			} else if (mUser.orgType == User.ORG_TYPE_CLASS){
				titleString = R.string.profile_set_class_profile;
			}
			curTitle = getString(titleString);
			titleTV = (TextView) findViewById(R.id.title_bar_name);
			titleImg = findViewById(R.id.re_common_cancel);
			ImageView backArrow = (ImageView) findViewById(R.id.btn_back_img);
			TextView backLabelText = (TextView) findViewById(R.id.back_label_text);
			backLabelText.setText(getString(R.string.tab_title_work));
			titleImg.setVisibility(View.VISIBLE);
			backArrow.setVisibility(View.VISIBLE);
			rightView = findViewById(R.id.re_right_container);
			rightView.setVisibility(View.VISIBLE);
			titleTV.setText(curTitle);
			rightTextView = (TextView) findViewById(R.id.title_right_bar);
			// The right title text is the save action, and tapping it runs updateSchool.
			rightTextView.setText("保存");
			titleImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onBackPressed();
				}
			});
			rightTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					updateSchool();
				}

			});
			
			// Seeded from the stored description so an unedited save compares equal and sends
			// nothing.
			mSchoolDesc = mSchool.desc;
			
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 不弹出输入框

			initSchoolViews();
			updateSchoolProfile();
		}
	}

	private void initSchoolViews() {
		View view = findViewById(R.id.setting_profile_edit_user_name);
		((TextView) view.findViewById(R.id.setting_key)).setText(R.string.school_name);
		et_UserName = (EditText) view.findViewById(R.id.setting_edit_value);
		// Disabled because updateSchool always sends a null name.
		et_UserName.setEnabled(false);
		ImageView itemArrows = (ImageView) view.findViewById(R.id.item_arrows);
		itemArrows.setVisibility(View.GONE);

		view = findViewById(R.id.setting_profile_edit_desc);
		((TextView) view.findViewById(R.id.setting_key)).setText(R.string.school_desc);
		et_Desc = (TextView) view.findViewById(R.id.setting_text_value);
		ImageView arrow = (ImageView) view.findViewById(R.id.item_arrows);
		arrow.setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editDesc();
			}
		});
		
		
		ImageView ivArrow = (ImageView) view.findViewById(R.id.item_arrows);
		ivArrow.setVisibility(View.VISIBLE);

		view = findViewById(R.id.setting_profile_school_website);
		((TextView) view.findViewById(R.id.setting_key)).setText(R.string.school_website);
		et_schoolWebsite = (EditText) view.findViewById(R.id.setting_edit_value);
		ImageView ivArrow1 = (ImageView) view.findViewById(R.id.item_arrows);
		ivArrow1.setVisibility(View.VISIBLE);

		view = findViewById(R.id.setting_profile_school_location);
		((TextView) view.findViewById(R.id.setting_key)).setText(R.string.school_loc);
		et_schoolLoc = (EditText) view.findViewById(R.id.setting_edit_value);
		// The location field and its row are hidden, and updateSchool never reads this field.
		et_schoolLoc.setVisibility(View.GONE);
		
		view.setVisibility(View.GONE);
		
		view = findViewById(R.id.setting_profile_user_icn);
		((TextView) findViewById(R.id.setting_icon_key)).setText(R.string.school_icon);
		iv_userIcn = (ImageView) findViewById(R.id.setting_icon_preview);
		iv_userCover = (ImageView) findViewById(R.id.catgroy_class_item_icon_cover);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Type 0 picks the icon and type 1 the cover; both return with REQUEST_OPEN_ALBUM.
				chooseImage(0);
			}
		});

		view = findViewById(R.id.setting_profile_user_cover);
		((TextView) findViewById(R.id.setting_cover_key)).setText(R.string.school_cover);
		iv_coverIcn = (ImageView) findViewById(R.id.setting_cover_preview);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseImage(1);
			}
		});
	}

	private void updateSchoolProfile() {
		et_UserName.setText(mSchool.getName());
		// The description goes through EmotionManager.dealContent rather than a plain setText.
		EmotionManager.dealContent(et_Desc, mSchoolDesc);
		et_schoolWebsite.setText(mSchool.url);
		
		ImageLoader.loadUserIcon(iv_userIcn , this, mUser.icon, mUser.gender);
		ImageLoader.load(DownloadedImageManager.getInstance(), mUser.cover, ImageProtocol.Shrink.THUMBNAIL, iv_coverIcn, this);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so text just returned from the editor is drawn
		// here.
		EmotionManager.dealContent(et_Desc, mSchoolDesc);
	}
	
	private void updateSchool() {
		School school = new School();
		school.id = mSchool.id;

		// the name cannot be edited here
		school.name = null;
		
		// A null stored description counts any text as a change. For example, stored null with a
		// displayed "" sends desc "" and marks the school for update.
		String tmp = et_Desc.getText().toString();
		if (mSchool.desc != null && mSchool.desc.equals(tmp)) {
			school.desc = null;
		} else {
			school.desc = tmp;
			isNeedUpdate = true;
		}

		tmp = et_schoolWebsite.getText().toString();
		// Unchanged when the stored url is null and the field is empty, or when both are equal.
		// For example, stored null with "" sends url null.
		if ((mSchool.url == null && tmp.length() == 0) || (mSchool.url != null && mSchool.url.equals(tmp))) {
			school.url = null;
		} else {
			// Text that fails Patterns.WEB_URL shows a dialog and returns before any request is
			// sent. Its OK button refocuses the field, selects all of it and toggles the keyboard.
			if (Patterns.WEB_URL.matcher(et_schoolWebsite.getText()).matches() == false) {
				new AlertDialog.Builder(this)
						.setMessage(R.string.url_invalid)
						.setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								et_schoolWebsite.requestFocus();
								et_schoolWebsite.selectAll();
								InputMethodManager imm = (InputMethodManager) getSystemService(
										android.content.Context.INPUT_METHOD_SERVICE);
								imm.toggleSoftInputFromWindow(et_schoolWebsite.getApplicationWindowToken(),
										0, 0);
							}
						}).show();
				return;
			}
			school.url = tmp;
			isNeedUpdate = true;
		}

		updateSchoolInfo(school);
	}

	private void updateSchoolInfo(School school) {
		// With no changed field, the screen closes without a request.
		if (!isNeedUpdate) {
			finish();
		} else if (school != null) {
			TaskUtil.TaskThread thread = TaskUtil
					.executeProtocol(SchoolProtocol.modifySchoolProtocol(school), new TaskUtil.ProtocolCompletion() {
						@Override
						public void onComplete(int code, HztException exception) {
							// Code 0 means success and closes the screen. Any other code shows a
							// failure toast and leaves the screen open so the user can retry.
							closeProgressBar();
							if (code == 0) {
								activityToast.show(R.string.common_modify_succeed, Toast.LENGTH_LONG);
								finish();
							} else {
								activityToast.show(R.string.common_modify_fail, Toast.LENGTH_LONG);
							}
						}
					});
			// Registers the returned thread with the base class, and the progress bar is started
			// with the same thread.
			registerThread(thread);
			startProgressBar(R.string.processing_send, thread);
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_OPEN_ALBUM:
			if (resultCode == RESULT_OK) {
					// The picker result carries no data that is read here. The images are
					// refetched from the stored user instead.
					updateIconAndCover();
			}
			break;
		case REQUEST_MULTILINE_INPUT:
			switch (resultCode) {
			case RESULT_OK: {
				if(data != null) {
					// Data missing on RESULT_OK leaves the pending description as it was.
					mSchoolDesc = data.getStringExtra("com.torlaren.minhang.yuan.String");
				}
			}
			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	private void chooseImage(int type) {
		Intent intent = new Intent(this, PhotoGridActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.Type", type);
		// The owning user's id goes to the picker under this key.
		intent.putExtra("com.torlaren.minhang.medal_grid.student_id", mUser.id);
		startActivityForResultWithTitle(intent, REQUEST_OPEN_ALBUM, curTitle);
	}

	private void updateIconAndCover() {
		// Copies only the icon and cover from the freshly read user into mUser, then reloads both
		// previews.
		User u = UserDao.getUserByID(mUser.id);
		mUser.cover = u.cover;
		mUser.icon = u.icon;
		ImageLoader.loadUserIcon(iv_userIcn , this, mUser);
		ImageLoader.load(DownloadedImageManager.getInstance(), mUser.cover, ImageProtocol.Shrink.THUMBNAIL, iv_coverIcn, this);
	}
	
	/**
	 * Passes title, hint, the current pending text and the length limit, and the result comes back
	 * as REQUEST_MULTILINE_INPUT.
	 */
	public void editDesc() {
		Intent intent = new Intent(this, MultilineEditorActivity.class);
		intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.title_text", getString(R.string.school_desc_edit));
		intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.hint_text", getString(R.string.school_desc));
		intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.input_text", mSchoolDesc);
		intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.text_max_length", SCHOOL_DESC_TEXT_LENGTH_MAX);
		startActivityForResult(intent, REQUEST_MULTILINE_INPUT);
	}

}
