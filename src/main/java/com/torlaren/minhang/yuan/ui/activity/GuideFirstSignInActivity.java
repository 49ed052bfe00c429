/*
 * Runs the first-sign-in guide, where the user edits their e-mail, first name, gender, icon and
 * cover on a step held inside a view flipper. onCreate wires the title bar and the step's rows,
 * and onResume shows the current step and fills the rows from mProfile, a working profile. The
 * right title button runs validateProfile and then updateProfile. updateProfile either moves on at
 * once when nothing relevant changed, or sends an update protocol on a task thread and moves on
 * after success. Step moves skip steps flagged in isViewDone, and running past either end calls
 * finish, which returns RESULT_OK.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.CoverIconProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.views.CircularImage;
import com.torlaren.minhang.yuan.views.CustomViewFlipper;
import com.torlaren.minhang.yuan.views.TitleActionBar;

public class GuideFirstSignInActivity extends BaseActivity {

	/**
	 * One done-flag per step, indexed by the step constants; findNextStep, findPrevStep and go
	 * index it directly, so its length must cover every index from STEP_FIRST to STEP_LAST.
	 */
	private boolean[] isViewDone = {false};
	
	private static final int STEP_FIRST = 0;
	
	/**
	 * With a single step, STEP_FIRST, STEP_UPDATE_PROFILE and STEP_LAST are all 0, so from step 0
	 * both findNextStep and findPrevStep return -1, and moving either way finishes the activity.
	 */
	private static final int STEP_UPDATE_PROFILE = STEP_FIRST + 0;
	
	private static final int STEP_LAST = STEP_UPDATE_PROFILE;
	
	private static final String SAVED_BUNDLE_STEP = "com.torlaren.minhang.guide.step";
	
	private static final String SAVED_BUNDLE_VIEW_DONE_STATUS = "com.torlaren.minhang.guide.view_done_status";
	
	private static final String emailReg = "^([a-zA-Z0-9_-])+((\\.([a-zA-Z0-9_-])+)){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,})$";

	private TitleActionBar mTitleBar;

	private int currentStep;
	
	private CustomViewFlipper mFlipper;
	
	/**
	 * The profile being edited; loadProfile fills it with a copy of the stored profile, and it is
	 * serialized across activity recreation.
	 */
	private Profile mProfile;

	/**
	 * Sent to ImageChooseActivity as the Type extra; uploadImage treats 0 as a cover upload and
	 * any other type as an icon upload.
	 */
	private static final int SET_COVER = 0;

	private static final int SET_PHOTO = 1;
	
	private EditText mEditEmail;
	
	private EditText mEditFirstName;
	
	private TextView mEditGender;
	
	private CircularImage mIconPreview;

	private ImageView mCoverPreview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_first_signin_activity);
		
		// If the base class marks view setup as failed, return before any lookup, leaving the view
		// fields null.
		if (mInitViewFail) {
			return;
		}
		
		mTitleBar = (TitleActionBar) findViewById(R.id.title_bar);
		mTitleBar.setTitleActionBar(
				1,
				null, R.drawable.ic_homepage,
				getString(R.string.first_signin_title_change_passwd),
				getString(R.string.common_confirm));

		mTitleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
			@Override
			public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
				switch(clicked) {
				case LEFT:
					GuideFirstSignInActivity.this.onBackPressed();
					break;
				case RIGHT:
					// Only the update step handles the right button, and the profile is sent only
					// when validation passes.
					switch (currentStep) {
					
					case STEP_UPDATE_PROFILE:
						if (validateProfile()) {
							updateProfile();
						}
						break;

					}
					break;
				}
			}
		});
		
		mFlipper = (CustomViewFlipper) findViewById(R.id.flipper);
		
		setStepProfileViews();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// ignoreCurrent=true forces go to redisplay the step even though it equals currentStep,
		// without animation, so a restored step shows immediately.
		go(currentStep, R.anim.pull_slide_left_in, R.anim.pull_slide_left_out, true);
		// Runs after go; keeps an mProfile restored from saved state, so unsubmitted edits
		// reappear in the fields.
		loadProfile();
	}

	private void setStepProfileViews() {
		View stepUpdateProfile = findViewById(R.id.step_update_profile);
		
		View view = stepUpdateProfile.findViewById(R.id.settings_edit_email);
		TextView emailLabel = (TextView) view.findViewById(R.id.setting_key);
		ImageView emailArrow = (ImageView)view.findViewById(R.id.item_arrows);
		emailArrow.setVisibility(View.VISIBLE);
		emailLabel.setText(R.string.settings_item_email);
		mEditEmail = (EditText) view.findViewById(R.id.setting_edit_value);
		mEditEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		view = stepUpdateProfile.findViewById(R.id.settings_edit_firstname);
		TextView firstNameLabel = (TextView) view.findViewById(R.id.setting_key);
		ImageView firstNameArrow = (ImageView)view.findViewById(R.id.item_arrows);
		firstNameArrow.setVisibility(View.VISIBLE);
		firstNameLabel.setText(R.string.str_first_name);
		mEditFirstName = (EditText) view.findViewById(R.id.setting_edit_value);
		
		view = stepUpdateProfile.findViewById(R.id.settings_text_gender);
		TextView genderLabel = (TextView) view.findViewById(R.id.setting_key);
		ImageView genderArrow = (ImageView) view.findViewById(R.id.item_arrows);
		genderArrow.setVisibility(View.VISIBLE);
		genderLabel.setText(R.string.str_gender);
		mEditGender = (TextView) view.findViewById(R.id.setting_text_value);
		// Hides the keyboard before opening the gender picker, dialog 7 in onCreateDialog.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(mEditGender.getApplicationWindowToken(), 0);
				showDialogEx(7);
			}
		});

		View mSetPicture = stepUpdateProfile.findViewById(R.id.settings_click_icon);
		((TextView) mSetPicture.findViewById(R.id.setting_icon_key)).setText(R.string.settings_item_set_icon);
		mIconPreview = (CircularImage) mSetPicture.findViewById(R.id.setting_icon_preview);		
		
		View mSetCover = stepUpdateProfile.findViewById(R.id.settings_click_cover);
		((TextView) mSetCover.findViewById(R.id.setting_cover_key)).setText(R.string.settings_item_set_cover);
		mCoverPreview = (ImageView) mSetCover.findViewById(R.id.setting_cover_preview);
   	    
		mSetPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The icon picker asks for the front camera; the cover picker passes no camera
            	// flag.
            	chooseImage(SET_PHOTO);
            }
        });
    
        mSetCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	chooseImage(SET_COVER);
            }
        });		

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVED_BUNDLE_STEP, currentStep);
		// saveProfile copies the non-empty typed e-mail and name into mProfile before it is
		// serialized, so they outlive recreation.
		saveProfile();
		outState.putSerializable("bundle-profile", mProfile);
		outState.putBooleanArray(SAVED_BUNDLE_VIEW_DONE_STATUS, isViewDone);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restoration runs before onResume, so go and loadProfile see the restored step and
		// profile.
		currentStep = savedInstanceState.getInt(SAVED_BUNDLE_STEP);
		mProfile = (Profile)savedInstanceState.getSerializable("bundle-profile");
		isViewDone = savedInstanceState.getBooleanArray(SAVED_BUNDLE_VIEW_DONE_STATUS);
		// The flag array is absent when the bundle lacks the key, so fall back to one unfinished
		// step.
		if (isViewDone == null) {
			isViewDone = new boolean[] {
					false
			};
		}
	}
	
	@Override
	public void onBackPressed() {
		// Goes to the previous unfinished step, or finishes when there is none, as from step 0.
		showPrevNew();
	}

	@Override
	public void finish() {
		// Every exit sets RESULT_OK, including leaving through back.
		setResult(RESULT_OK);
		super.finish();
		overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
	}
	
	private void loadProfile() {
		// Only fetch when nothing was restored; the copy keeps edits off the stored profile until
		// an update succeeds.
		if (mProfile == null) {
			Profile cur = ProfileDao.getCurrent();
			if (cur == null) {
				// With no stored profile, mProfile is still null, so updateProfile returns at once
				// and the fields stay empty.
				updateProfile();
				return;
			}
			mProfile = cur.copy();
		}

		Profile profile = mProfile;
		EmotionManager.dealContent(mEditFirstName, profile.getFullName());
		// Gender codes: 0 is unset, 1 is female, 2 is male; any other value leaves the gender text
		// unchanged.
		switch (profile.gender) {

		case 0:
			mEditGender.setText("");
			break;

		case 1:
			mEditGender.setText(R.string.str_gender_female);
			break;

		case 2:
			mEditGender.setText(R.string.str_gender_male);
			break;
		}

		mEditEmail.setEnabled(true);
		// A non-null empty e-mail is shown as an empty field; otherwise the field takes the e-mail
		// as is.
		if (mProfile.email != null
				&& mProfile.email.length() <= 0) {
			mEditEmail.setText("");
		} else {
			mEditEmail.setText(mProfile.email);
		}
		

		updateIconAndCover();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {

		// Id 7 is the gender picker opened from the gender row; other ids go to the base class.
		if (id == 7) {
			return new AlertDialog.Builder(this)
			.setTitle(R.string.settings_alert_title_gender)
			.setItems(R.array.setting_gender_items,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							// Without a working copy, the stored profile itself is edited; with
							// none stored, the choice is ignored.
							if (mProfile == null) {
								mProfile = ProfileDao.getCurrent();
								if (mProfile == null)
									return;
							}

							// The item order maps index 0 to gender 2, index 1 to gender 1 and
							// index 2 to gender 0.
							switch (which) {
							case 0:
								mEditGender.setText(R.string.str_gender_male);
								mProfile.gender = 2;
								break;

							case 1:
								mEditGender.setText(R.string.str_gender_female);
								mProfile.gender = 1;
								break;

							case 2:
								mEditGender.setText("");
								mProfile.gender = 0;
								break;
							}
							dialog.dismiss();
						}
					}).create();
		} else {

			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHOOSE_IMAGE && resultCode == RESULT_OK && data != null) {
			String path = data.getStringExtra("com.torlaren.minhang.yuan.String");
			int type = data.getIntExtra("com.torlaren.minhang.yuan.Type", -1);
			// Type 10 takes the cover from the stored profile and redraws it without uploading.
			if (type == 10) {
				mProfile.cover = ProfileDao.getCurrent().cover;
				updateIconAndCover();
			} else {
				// An empty or missing path means nothing was picked, so no upload starts.
				if (path == null || path.length() <= 0)
					return;
				uploadImage(type, path);
			}

		}
	}
	
	private void chooseImage(int toSet) {
		Intent intent = new Intent(this, ImageChooseActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.Type", toSet);
		if (toSet == SET_PHOTO) {
			intent.putExtra("com.torlaren.minhang.imagechoose.camera.device.flag", ImageChooseActivity.CAMERA_DEVICE_FRONT);
		}
		startActivityForResult(intent, REQUEST_CHOOSE_IMAGE);
	}
	
	private void saveProfile() {
		if(null != mProfile) {
			// Empty fields keep the previous values in mProfile rather than clearing them.
			if(null != mEditEmail.getText() && mEditEmail.getText().length() > 0) {
				mProfile.email = mEditEmail.getText().toString();
			}
			
			if(null != mEditFirstName.getText() && mEditFirstName.getText().length() > 0) {
				mProfile.name = mEditFirstName.getText().toString();
			}
		}
	}
	
	
	/**
	 * Returns true only when the name is non-empty and the e-mail is empty or matches emailReg. An
	 * invalid e-mail shows an alert and returns false before the name is checked. An empty e-mail
	 * becomes null, which updateProfile reads as no e-mail change.
	 */
	private boolean validateProfile() {
		boolean result = false;
		if (null != mProfile) {

			if (null != mEditEmail.getText()
					&& mEditEmail.getText().length() > 0) {
				if (mEditEmail.getText().toString().matches(emailReg)) {
					mProfile.email = mEditEmail.getText().toString();
				} else {
					new AlertDialog.Builder(this)
							.setMessage(R.string.email_invalid)
							.setNeutralButton(R.string.common_ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											mEditEmail.requestFocus();
											mEditEmail.selectAll();
											mProfile.email = null;
											InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.toggleSoftInputFromWindow(
													mEditEmail
															.getApplicationWindowToken(),
													0, 0);
										}
									}).show();

					return result;

				}
			} else {
				mProfile.email = null;
			}

			if (null != mEditFirstName.getText()
					&& mEditFirstName.getText().length() > 0) {
				mProfile.name = mEditFirstName.getText().toString();
				result = true;
			} else {
				new AlertDialog.Builder(this)
						.setMessage(R.string.settings_alert_name_is_empty)
						.setNeutralButton(R.string.common_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										mEditFirstName.requestFocus();
										mEditFirstName.selectAll();
										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.toggleSoftInputFromWindow(
												mEditFirstName
														.getApplicationWindowToken(),
												0, 0);
									}
								}).show();
			}
		}
		return result;
	}
	
	private void updateProfile() {
		
		if(null == mProfile) {
			return;
		}
		
		final Profile profile = ProfileDao.getCurrent();
		// The network call is skipped only when the name and gender match the stored profile and
		// no e-mail was entered; for example, changing only gender from 0 to 2 still sends an
		// update.
		if (profile.name.equals(mProfile.name) && mProfile.email == null
				&& profile.gender == mProfile.gender) {
			isViewDone[STEP_UPDATE_PROFILE] = true;
			showNextNew();
		} else{
		
			startProgressBar(R.string.processing_saving_settings, null, false);
			
			ProfileProtocol protocol = ProfileProtocol.getUpdateProtocol(mProfile);
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
				
				@Override
				public void onComplete(int respCode, HztException exception) {
					closeProgressBar();
					// 403: the e-mail address is already bound to another account
					if (respCode == 403) {
						// The conflict alert appears only if the activity is still showing; the
						// step stays unfinished either way.
						if (isShowing()) {
							new AlertDialog.Builder(GuideFirstSignInActivity.this)
							.setMessage(R.string.settings_email_already_bound)
							.setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Set to "" rather than null, so a retry with the field left
									// empty still differs from the no-change case.
									mProfile.email = "";
									mEditEmail.requestFocus();
									mEditEmail.selectAll();
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
									imm.toggleSoftInputFromWindow(mEditEmail.getApplicationWindowToken(), 0, 0);
									
								}
							}).show();
						}
						return;
					}				
					
					// Any other nonzero code goes to the base error handler; 0 marks the step done
					// and advances, which finishes here.
					if (respCode != 0) {
						onException(respCode, exception, -1);
						return;
					}
					
					GuideFirstSignInActivity.this.isViewDone[STEP_UPDATE_PROFILE] = true;
					GuideFirstSignInActivity.this.showNextNew();
				}
			});
			registerThread(thread);
		}
	}
	
	private void uploadImage(final int type, String path) {
		CoverIconProtocol protocol = new CoverIconProtocol(type, path);
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int respCode, HztException exception) {
				closeProgressBar();
				if (respCode == 0) {
					if (ProfileDao.getCurrent() != null) {
						// Refreshes the working copy from the stored profile to pick up the new
						// icon or cover, keeping only the pending gender; the name and e-mail in
						// mProfile become the stored ones, while the text fields keep what was
						// typed.
						Profile pending = mProfile;
						mProfile = ProfileDao.getCurrent().copy();
						if (pending != null) {
							mProfile.gender = pending.gender;
						}
					}
					updateIconAndCover();
				} else {

					onException(respCode, exception,
							R.string.upload_cover_icon_fail_tip);

				}
			}
		});
		// The progress bar starts after the task thread is created and receives that thread; type
		// 0 is a cover upload.
		if (type == 0) {
			removeDialog(6);
			startProgressBar(R.string.photo_uploading_cover, thread);
		} else {
			removeDialog(3);
			startProgressBar(R.string.photo_uploading_icon, thread);
		}
	}
	
	private void updateIconAndCover() {
		if (null == mProfile)
			return;

		// The icon comes from the profile and the cover from its cover value, loaded as a
		// thumbnail through the shared DownloadedImageManager.
		ImageLoader.loadUserIcon(mIconPreview, this, mProfile);
		
		ImageLoader.load(DownloadedImageManager.getInstance(), mProfile.cover, ImageProtocol.Shrink.THUMBNAIL, mCoverPreview, this);		
	}


    /**
     * Scans forward past finished steps; returns -1 at STEP_LAST or when every later step is done.
     */
    private int findNextStep(int current) {
    	if (current == STEP_LAST) {
    		return -1;
    	}
    	
    	int next = current + 1;
    	while (next <= STEP_LAST && isViewDone[next]) {
    		next ++;
    	}
    	
    	if (next <= STEP_LAST) {
    		return next;
    	} else {
    		return -1;
    	}
    }

    /**
     * Mirrors findNextStep backwards, returning -1 at STEP_FIRST or when every earlier step is
     * done.
     */
    private int findPrevStep(int current) {
    	if (current == STEP_FIRST) {
    		return -1;
    	}
    	
    	int prev = current - 1;
    	while (prev >= STEP_FIRST && isViewDone[prev]) {
    		prev --;
    	}
    	
    	if (prev >= STEP_FIRST) {
    		return prev;
    	} else {
    		return -1;
    	}    	
    }

    private void go(int step, int inAnimationRes, int outAnimationRes, boolean ignoreCurrent) {
    	// On normal moves, staying on the current step or entering a finished step does nothing.
    	if (!ignoreCurrent && (currentStep == step || isViewDone[step])) {
    		return;
    	}
    	
    	int titleRes = R.string.first_signin_title_update_profile;
    	int rightBtnStringRes = R.string.common_done;
    	int leftBtnImgRes = R.drawable.ic_homepage;
    	
		mTitleBar.setTitleActionBar(1, null,
				leftBtnImgRes, getString(titleRes),
				getString(rightBtnStringRes));
    	// The left button shows the home icon when there is no earlier unfinished step, and back
    	// text otherwise.
    	if (findPrevStep(step) == -1) {
    		mTitleBar.setLeftImage(R.drawable.ic_homepage);
    	} else {
    		mTitleBar.setLeftText(getString(R.string.common_back));
    	}
    	
    	currentStep = step;
    	// A forced redisplay clears the animations so resuming does not slide the step in.
    	if (ignoreCurrent) {
    		mFlipper.setInAnimation(null);
    		mFlipper.setOutAnimation(null);    		
    	} else {
    		mFlipper.setInAnimation(this, inAnimationRes);
    		mFlipper.setOutAnimation(this, outAnimationRes);
    	}
    	mFlipper.setDisplayedChild(currentStep);
    }

    /**
     * After a successful update, finishes from the only step because findNextStep returns -1.
     */
    private void showNextNew() {
    	int next = findNextStep(currentStep);
    	if (next == -1) {
    		finish();
    	} else {
    		go(next, R.anim.pull_slide_left_in, R.anim.pull_slide_left_out, false);
    	}
    }
    
    private void showPrevNew() {
    	int prev = findPrevStep(currentStep);
    	if (prev == -1) {
    		finish();
    	} else {
    		go(prev, R.anim.pull_slide_right_in, R.anim.pull_slide_right_out, false);
    	}
    }

}
