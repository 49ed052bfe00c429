/*
 * Lets the signed-in user edit their profile: name, gender, description, personal URL, province
 * and city, birthday (solar or lunar), icon and cover. A working copy of the profile is kept in
 * mProfile. It is fetched through ProfileProtocol when onResume finds none, or it is read back
 * from the saved-state bundle. Gender, birthday, icon and cover are written into mProfile as soon
 * as they are picked, while the text fields and the area are copied in by updateProfile, which
 * also runs before saving state and on back. On Done, updateProfile(true) validates the name and
 * URL, compares the copy with ProfileDao.getCurrent(), and either finishes with RESULT_CANCELED or
 * uploads through submitChange.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.AreaDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.Area;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.AreaAdapter;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.util.ChineseCalendarAdvanced;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.util.UiUtils;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.DatePicker;
import com.torlaren.minhang.yuan.views.DatePickerDialog;
import com.torlaren.minhang.yuan.views.RoundedCornersImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ProfileEditActivity extends BaseActivity{
	
	/**
	 * Bundle key for mProfile, written in onSaveInstanceState and read back in both onCreate and
	 * onRestoreInstanceState.
	 */
	public static final String SAVED_BUNDLE_PROFILE_EDIT_PROFILE = "com.torlaren.minhang.yuan.profile_edit.profile";
	
    /**
     * Arguments for chooseImage. SET_PHOTO sends Type 0 to the picker and any other value sends
     * Type 1. onActivityResult reads the same Type back, updating the icon for 0 and the cover for
     * 1.
     */
    private static  final int SET_COVER = 0;
    private static  final int SET_PHOTO = 1;
    /**
     * Maximum description length passed to MultilineEditorActivity in editDesc.
     */
    private static final int USER_DESC_TEXT_LENGTH_MAX = 30;

    /**
     * Description shown in mDecs and handed to the editor as its starting text. updateProfile
     * reads the description back from mDecs, not from this field.
     */
    private String mUserDesc;
    /**
     * Set once a description returns from the editor, so that a later loadProfile completion keeps
     * mUserDesc instead of replacing it with the fetched profile's desc.
     */
    private boolean mIsFromDesc;
    private boolean isLunarChecked;
	/**
	 * Working copy being edited. It is null until the fetch completes or state is restored, and
	 * equals against ProfileDao.getCurrent() decides whether there are unsaved changes.
	 */
	private Profile mProfile;
	private ImageView mUserCricleCover;
	
	private TextView  mTextDoudouNumber;
	private EditText mEditFirstName;
	private TextView mEditGender;
	private TextView mDecs;
	private EditText mPersonUrl;
	private TextView mLocation;
	private TextView mEditBirthday;
	private ImageView lunarCheckBox;
	private RoundedCornersImage mIconPreview;
	private ImageView mCoverPreview;
	
	/**
	 * Province and city picked in the two-step area dialogs. city is also set from the stored area
	 * code in updateItems, and updateProfile writes city.code into the profile.
	 */
	private Area province;
	private Area city;
	/**
	 * One adapter serves both area dialogs; showSetAreaDialog reloads it with provinces or with
	 * the cities of province before each show.
	 */
	private AreaAdapter areaAdapter;
	private boolean isResuming;

    private TextView mRight_btn;
    private TextView mMidTitle;
    
    private TextView titleTV;
    private TextView rightTextView;
    private View titleImg;
    private View rightView;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initTitle and setViews look up their views.
        setContentView(R.layout.profile_edit_activity);
        initTitle();
        
        isResuming = false;

        setViews();
        
        // After recreation the saved copy is restored and lunar is cleared, so the birthday is
        // shown and picked as a solar date. A non-null mProfile then makes onResume skip the
        // server fetch.
        if (savedInstanceState != null) {
        	this.mProfile = (Profile) savedInstanceState.getSerializable(SAVED_BUNDLE_PROFILE_EDIT_PROFILE);
        	this.isLunarChecked = false;
        	if (this.mProfile != null) {
        		this.mProfile.lunar = 0;
        	}
        }
    }

    private void initTitle() {
    	mMidTitle = (TextView)findViewById(R.id.title_bar_name);
    	mMidTitle.setText(getResources().getString(R.string.profile_edit));
		
    	mUserCricleCover = (ImageView)findViewById(R.id.user_content_circle_cover);
		// The ring behind the avatar depends on the current user's role. A role not listed here
		// keeps the layout's own background.
		Account acc = AccountDao.getCurrent();
		User user = UserDao.getUserByID(acc.userid);
		if(user.who == User.WHO_MASTER){
			mUserCricleCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
		}else if(user.who == User.WHO_ADMIN){
			mUserCricleCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
		}else if(user.who == User.WHO_NURSE_TEACHER){
			mUserCricleCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
		}else if(user.who == User.WHO_DAD || user.who == User.WHO_MOM || user.who == User.WHO_KID){
			mUserCricleCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
		}else if(user.who == User.WHO_TEACHER){
			mUserCricleCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
		}
    	
    	
    	RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
    	mBackContainer.setVisibility(View.VISIBLE);
    	final ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
    	mBackArrow.setVisibility(View.VISIBLE);
    	final TextView mBackLabel = (TextView) findViewById(R.id.back_label_text);
    	mBackLabel.setText("我");
    	// Back in the title bar first hides the keyboard from the name field, then goes through
    	// onBackPressed so unsaved changes are still checked.
    	mBackContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditFirstName.getWindowToken(), 0); 
				ProfileEditActivity.this.onBackPressed();
			}
		});
    	
    	RelativeLayout mRightContainer = (RelativeLayout) findViewById(R.id.re_right_container);
    	mRightContainer.setVisibility(View.VISIBLE);
    	final TextView mRightBtn = (TextView) findViewById(R.id.title_right_bar);
    	mRightBtn.setText(getString(R.string.common_done));
    	// Done validates and uploads through updateProfile(true).
    	mRightContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ProfileEditActivity.this.updateProfile(true);
			}
		});
		
    }
    @Override
	    protected void onResume() {
	        super.onResume();
	        // With no copy in memory the profile is fetched from the server. Otherwise the widgets
	        // are refilled from the copy already held, which keeps edits made before the activity
	        // was paused or recreated.
	        if (this.mProfile == null) {
	        	loadProfile(!isResuming);
	        } else {
	        	updateItems();
	        }
	        
	    }

	    @Override
	    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    	if (savedInstanceState != null) {
	    		// Reads the same key as onCreate, but unlike onCreate it leaves lunar as it was
	    		// saved.
	    		this.mProfile = (Profile) savedInstanceState.getSerializable(SAVED_BUNDLE_PROFILE_EDIT_PROFILE);
	    	}
	    	super.onRestoreInstanceState(savedInstanceState);
	    }

	    @Override
	    protected void onSaveInstanceState(Bundle outState) {
	    	// Copies the current widget values into mProfile without validation (isUpload false),
	    	// so edits to name, URL, description and area survive recreation.
	    	updateProfile(false);
	    	outState.putSerializable(SAVED_BUNDLE_PROFILE_EDIT_PROFILE, this.mProfile);
	    	super.onSaveInstanceState(outState);
	    }

	    @Override
	    public void onBackPressed() {
	    	// updateProfile(false) must run before the comparison so that equals sees the latest
	    	// widget values. With a null profile, or no difference from the stored one, the
	    	// activity closes with RESULT_CANCELED; otherwise the user is asked before changes are
	    	// discarded.
	    	hideSubmitAttach();
	    	updateProfile(false);
	    	if (this.mProfile == null || this.mProfile.equals(ProfileDao.getCurrent())) {
	    		ProfileEditActivity.this.setResult(RESULT_CANCELED);
	    		ProfileEditActivity.this.finish();
	            overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
	    	} else {
	    		showConfirmDialog();
	    	}
	    }
	    
	    private void showConfirmDialog() {
			UiUtils.showDialog(this, "个人资料设置", getString(R.string.profile_confirm_message),
					R.string.app_ok, R.string.common_cancel, new AppDialog.OnClickListener() {
						
						@Override
						public void onDialogClick(int nButtonId) {
							// Only the positive button leaves, finishing without setting a result
							// and dropping mProfile; Cancel keeps the user editing.
							if ( nButtonId == DialogInterface.BUTTON_POSITIVE ) {
								ProfileEditActivity.this.finish();
					            overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
							}
						}
					});
		}

	    
	    @Override
	    protected Dialog onCreateDialog(int id) {
	    	Dialog dialog;
	    	
	    	// Id 4 is the birthday picker opened from mEditBirthday. Id 7 builds a list-based
	    	// gender chooser that uses the same value mapping as the dialog in setViews.
	    	if (id == 4) {
	    		Calendar mCalendar;
	    		// An unset birthday, meaning null or zero milliseconds, opens the picker on
	    		// today's date.
	    		if (this.mProfile.birthDay == null || this.mProfile.birthDay.getTimeInMillis() == 0) {
	    			mCalendar = Calendar.getInstance();
	    		} else {
	    			mCalendar = this.mProfile.birthDay;
	    		}
	    		dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
		    					@Override
		    					public void onDateSet(DatePicker view, int year,
		    							int monthOfYear, int dayOfMonth, boolean isLeapMonth) {
		    						// With lunar 0 the picked numbers are a Gregorian date, and
		    						// the month is the 0-based Calendar month passed straight to
		    						// Calendar.set. Otherwise they are a lunar date, converted
		    						// with Lunar2Solar so that birthDay always holds a solar date
		    						// while the field shows the lunar form.
		    						if(ProfileEditActivity.this.mProfile.lunar == 0){
		    							Calendar mCalendar = Calendar.getInstance();
		    							mCalendar.set(year, monthOfYear, dayOfMonth);
		    							ProfileEditActivity.this.mProfile.birthDay = mCalendar;
		    							ProfileEditActivity.this.mEditBirthday
		    							.setText(DateUtil.getShortDateFormat().format(mCalendar.getTime()));
		    						} else {
		    							ChineseCalendarAdvanced.MyCal mycallunar = new ChineseCalendarAdvanced.MyCal();
		    							mycallunar.year = year;
		    							mycallunar.day = dayOfMonth;
		    							mycallunar.month = monthOfYear;
		    							mycallunar.isLeap = isLeapMonth;
		    							
		    							ChineseCalendarAdvanced.MyCal mycal = ChineseCalendarAdvanced.Lunar2Solar(mycallunar);
		    							Calendar cal = Calendar.getInstance();
		    							cal.set(mycal.year, mycal.month, mycal.day);
		    							
		    							ProfileEditActivity.this.mProfile.birthDay = cal;
		    							ProfileEditActivity.this.mEditBirthday
		    										.setText(DateUtil.formatChineseCalControlTitle(mycallunar));
		    						}
		    						// Discards the managed dialog shortly after it closes, so the
		    						// next request for id 4 builds a new picker from the updated
		    						// birthday.
		    						HztApp.handler.postDelayed(new RemoveDialog(), 500);
		    					}

		    			}, new DatePickerDialog.OnCancel() {

		    				@Override
		    				public void OnCancelAction() {
		    					HztApp.handler.postDelayed(new RemoveDialog(), 500);
		    				}
		    			}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
		    					mCalendar.get(Calendar.DAY_OF_MONTH),
		    					(this.mProfile.lunar == 1) ? true : false);
	    	} else if (id == 7) {
	        	dialog = new AlertDialog.Builder(this)  
                .setTitle(R.string.settings_alert_title_gender)
                .setItems(R.array.setting_gender_items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If no profile is loaded yet, a fetch is started, and the choice is
						// dropped while mProfile is still null.
						if (ProfileEditActivity.this.mProfile == null) {
				        	loadProfile(!isResuming);
				        	if (ProfileEditActivity.this.mProfile == null) {
				        		return;
				        	}
				        }
				        // Maps list position to stored gender: 0 gives 2 (male), 1 gives 1
				        // (female), 2 gives 0 (unset). This is the inverse of the switch in
				        // updateItems.
				        switch(which) {
				        case 0:
				            mEditGender.setText(R.string.str_gender_male);
				            mProfile.gender = 2;
				            break;
				        case 1:
				            mEditGender.setText(R.string.str_gender_female);
				            mProfile.gender = 1;
				            break;
				        case 2:
				            mEditGender.setText(" ");
				            mProfile.gender = 0;
				            break;
				        }
						dialog.dismiss() ;
					}
                })
                .create();
	    	} else {
	    		dialog = super.onCreateDialog(id);
	    	}
	    	return dialog;
	    }
	
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch(requestCode) {
			case REQUEST_OPEN_ALBUM:
				if(resultCode == RESULT_OK){
					if(data != null){
						// Type echoes what chooseImage sent, 0 for the icon and 1 for the cover.
						// The new value comes from the stored current profile, not from the
						// intent, and only that field of mProfile is overwritten, so other unsaved
						// edits remain.
						int type = data.getIntExtra("com.torlaren.minhang.yuan.Type", -1);
						if(mProfile != null){
							
							Profile profile = ProfileDao.getCurrent();
							if(profile != null){
								if(type == 0){
									mProfile.icon = profile.icon;
								}else if(type == 1){
									mProfile.cover = profile.cover;
								}
								updateIconAndCover();
							}
						}
					}
				}
				break;
			case REQUEST_MULTILINE_INPUT:
                if (resultCode == RESULT_OK && data != null) {
                    // Marks the description as user-edited so that a later fetch does not replace
                    // it, then renders the text into mDecs through EmotionManager.
                    mIsFromDesc = true;
                    mUserDesc = data.getStringExtra("com.torlaren.minhang.yuan.String");
                    EmotionManager.dealContent(mDecs, mUserDesc);
                }
		}
}
		
		private void chooseImage(int toSet) {
			Intent intent = new Intent(this, PhotoGridActivity.class);
			if(toSet == SET_PHOTO){
				intent.putExtra("com.torlaren.minhang.yuan.Type", 0);
			}else{
				intent.putExtra("com.torlaren.minhang.yuan.Type", 1);
			}
			// Opens the photo grid under REQUEST_OPEN_ALBUM; the choice returns to
			// onActivityResult.
			startActivityForResultWithTitle(intent, REQUEST_OPEN_ALBUM, this.curTitle);
		}
		
		private void loadProfile(boolean isShowProgressBar) {
			showProgressLayer(getString(R.string.processing_setting_info));
	        // The fetch runs asynchronously through TaskUtil, and the returned thread is handed to
	        // registerThread.
	        ProfileProtocol protocol = ProfileProtocol.getFetchProtocol();
	        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			        @Override
			        public void onComplete(int code, HztException exception) {
			        	closeProgressLayer();
			        	// When a stored profile exists, mProfile takes the result of copy() on it,
			        	// and the description follows it unless the editor already supplied one.
			        	// When none exists, a toast is shown and the activity closes. A nonzero
			        	// code also goes to onException, even when a stored profile was found.
			        	if (ProfileDao.getCurrent() != null) {
			        		ProfileEditActivity.this.mProfile = ProfileDao.getCurrent().copy();
			        		if (!mIsFromDesc) {
			        			mUserDesc = ProfileEditActivity.this.mProfile.desc;
			        		}
			        		updateItems();
			        	} else {
			        		Toast.makeText(ProfileEditActivity.this, R.string.str_fetch_profile_fail, Toast.LENGTH_SHORT).show();
					    	//After failed retrieving, close the activity
			        		ProfileEditActivity.this.finish();
			        	}
			            if (code != 0) {
			                onException(code, exception, -1);
			            }
			        }
	        	});
	        registerThread(thread);
		}
		
		  /*上传修改的个人信息*/
		private void submitChange() {
	        showProgressLayer(getString(R.string.processing_saving_settings));
	        
	        // Mobile and email are cleared on mProfile before the update protocol is built from
	        // it.
	        mProfile.mobile = null;
	        mProfile.email = null;
	        ProfileProtocol protocol = ProfileProtocol.getUpdateProtocol(mProfile);
	        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			        @Override
			        public void onComplete(int code, HztException exception) {
			        	closeProgressLayer();
			            // The activity closes with RESULT_OK whatever the code; a nonzero code is
			            // also passed to onException.
			            if (code != 0) {
			                onException(code, exception, -1);
			            }
			            ProfileEditActivity.this.setResult(RESULT_OK);
			            ProfileEditActivity.this.finish();
			            overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
			        }
	        	});
	        registerThread(thread);
		}
		
		private void setViews() {
		    // Every settings row uses setting_key for its label and either setting_text_value or
		    // setting_edit_value for its value. The value widgets are kept in fields for
		    // updateItems and updateProfile.
		    View view = findViewById(R.id.settings_text_torlaren_number );
			TextView keyView  = (TextView)view.findViewById(R.id.setting_key );
			keyView.setText(R.string.str_number);
			mTextDoudouNumber = (TextView)view.findViewById(R.id.setting_text_value);
			view = findViewById(R.id.settings_edit_firstname);
			((TextView) view.findViewById(R.id.setting_key)).setText(R.string.str_first_name);
			mEditFirstName = (EditText)view.findViewById(R.id.setting_edit_value);
			mEditFirstName.addTextChangedListener(new EmotionTextWatcher(mEditFirstName, null));
			((ImageView)view.findViewById(R.id.item_arrows)).setVisibility(View.VISIBLE);
			
			view = findViewById(R.id.settings_text_gender);
			((TextView) view.findViewById(R.id.setting_key)).setText(R.string.str_gender);
			mEditGender = (TextView)view.findViewById(R.id.setting_text_value);
			((ImageView)view.findViewById(R.id.item_arrows)).setVisibility(View.VISIBLE);
			// The gender row hides the keyboard and shows a custom list dialog. Its items come
			// from getData in the positions used by the switch below.
			view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					    
					    
					    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				        imm.hideSoftInputFromWindow(mEditGender.getApplicationWindowToken(), 0);
					
					    // Gender selection dialog
					    View alertview = LayoutInflater.from(ProfileEditActivity.this)
					                .inflate(R.layout.alertdialog_layout, null);
					    AlertDialog mAlertDialog1 = new AlertDialog.Builder(
					                ProfileEditActivity.this).create();
					    // The window's content view is replaced after show(), so the custom layout
					    // takes the place of the builder's default content.
					    mAlertDialog1.show();
					    mAlertDialog1.setCancelable(true);
					    Window window = mAlertDialog1.getWindow();
					    window.setContentView(alertview);
					    String[] arrayoperation = new String[] { "男", "女", "不想设置" };
					    SimpleAdapter mAdapter = new SimpleAdapter(ProfileEditActivity.this, getData(),
					                R.layout.alertdialog_item_layout,
					                new String[] { "title" },
					                new int[] { R.id.alert_dialog_item });
					    TextView titleView = (TextView) alertview.findViewById(R.id.titleView);
					    titleView.setText(R.string.settings_alert_title_gender);
					    ListView listview = (ListView) alertview.findViewById(R.id.list_view);
					    listview.setAdapter(mAdapter);
					    final AlertDialog mAlertDialog = mAlertDialog1;
					    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					        @Override
					        public void onItemClick(AdapterView<?> parent, View view, int position,
					                    long id) {
					
					            mAlertDialog.dismiss();
					            if (mProfile == null) {
					                // force refreshing
					                loadProfile(!isResuming);
					                if (mProfile == null) {
					                    // loading profile failed, just return
					                    return;
					                }
					            }
					
					            // Uses the same position-to-gender mapping as dialog id 7: 0 to 2,
					            // 1 to 1, 2 to 0.
					            switch (position) {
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
					        }
					    });
					    
					}
				
					// Builds the three items in display order. Each map holds its text under
					// "title", the key the adapter binds to alert_dialog_item.
					private List<HashMap<String, Object>> getData() {
						List<HashMap<String, Object>> mHashMaps = new ArrayList<HashMap<String, Object>>();
						HashMap<String, Object> mHashMap = new HashMap<String, Object>();
		
				        mHashMap.put("title", "男");
						mHashMaps.add(mHashMap);
						
						mHashMap = new HashMap<String, Object>();
				
				        mHashMap.put("title", "女");
						HashMap<String, Object> mHashMap2 = new HashMap<String, Object>();
		
				        mHashMap2.put("title", "不想设置");
						mHashMaps.add(mHashMap);
						mHashMaps.add(mHashMap2);
						return mHashMaps;
					}
				});
			
			view = findViewById(R.id.settings_edit_information);
			((TextView) view.findViewById(R.id.setting_key)).setText(R.string.str_decs);
			mDecs = (TextView) view.findViewById(R.id.setting_text_value);
			((ImageView)view.findViewById(R.id.item_arrows)).setVisibility(View.VISIBLE);
			// The description is edited in a separate activity, and the result returns through
			// onActivityResult with REQUEST_MULTILINE_INPUT.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editDesc();
				}
			});
			/*个人主页*/
			view = findViewById(R.id.settings_edit_person_url);
			((TextView) view.findViewById(R.id.setting_key)).setText(R.string.str_person_url);
			mPersonUrl = (EditText)view.findViewById(R.id.setting_edit_value);
			// Sets a URI keyboard variation. The text is checked against Patterns.WEB_URL only
			// when uploading.
			mPersonUrl.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
			((ImageView)view.findViewById(R.id.item_arrows)).setVisibility(View.VISIBLE);
			/*所在地*/
			view = findViewById(R.id.settings_edit_location);
			((TextView) view.findViewById(R.id.setting_key)).setText(R.string.str_location);
			mLocation = (TextView)view.findViewById(R.id.setting_text_value);
			
			// Tapping the location opens the province dialog, and picking a province opens the
			// city dialog.
			mLocation.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showSetAreaDialog(0);
				}
			});
			
			areaAdapter = new AreaAdapter();
	    	// Preloads the top-level list (null parent, level 0) into the shared adapter.
	    	areaAdapter.loadData(null,0);
			((ImageView)view.findViewById(R.id.item_arrows)).setVisibility(View.VISIBLE);
			/*生日*/
			view = findViewById(R.id.settings_edit_birthday);  //生日
			final View stub = view.findViewById(R.id.bithday_stub);
			stub.setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.setting_key)).setText(R.string.str_birthday);
			
			//农历选择
			lunarCheckBox  = (ImageView) view.findViewById(R.id.checkBox_for_chinese_cal);
			
			// Resets the birthday to the solar form: lunar is set to 0 and, if a birthday exists,
			// setBirthdayTv rewrites the field.
			stub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ProfileEditActivity.this.mProfile == null) {
			        	loadProfile(!isResuming);
			        	if (ProfileEditActivity.this.mProfile == null) {
			        		return;
			        	}
			         }
					ProfileEditActivity.this.isLunarChecked = false;
					ProfileEditActivity.this.mProfile.lunar = 0;
					if (ProfileEditActivity.this.mProfile.birthDay == null || 
						ProfileEditActivity.this.mProfile.birthDay.getTimeInMillis() == 0) {
					} else {
						setBirthdayTv();
					}
				}
			});
			
			lunarCheckBox.setVisibility(View.VISIBLE);
			View verifyFailedView = view.findViewById(R.id.chinese_cal_edit_tip);
			verifyFailedView.setVisibility(View.VISIBLE);
			
			mEditBirthday  = (TextView)view.findViewById(R.id.setting_text_value);
			
			mEditBirthday.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the birthday picker built by onCreateDialog(4).
					showDialogEx(4);
				}
			});
			((ImageView)view.findViewById(R.id.item_arrows)).setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)mEditBirthday.getLayoutParams();
			// A 95dp left margin, converted to pixels for the current density.
			rl.leftMargin = ViewUtils.dipToPx(this, 95f);
			mEditBirthday.setLayoutParams(rl);
			
			/*个人头像和封面设置*/
			View mSetPicture = findViewById(R.id.settings_click_icon);
			((TextView) mSetPicture.findViewById(R.id.setting_icon_key)).setText(R.string.settings_item_set_icon);
			mIconPreview = (RoundedCornersImage)mSetPicture.findViewById(R.id.setting_icon_preview);
			
			View mSetCover = findViewById(R.id.settings_click_cover);
			((TextView) mSetCover.findViewById(R.id.setting_cover_key)).setText(R.string.settings_item_set_cover);
			mCoverPreview = (ImageView)mSetCover.findViewById(R.id.setting_cover_preview);
			
			// The icon and cover rows both open the photo grid and differ only in the Type extra.
			mSetPicture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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
		
		/**
		 * Shows birthDay, or today when it is null. With lunar 0 it uses the short solar format;
		 * otherwise it converts the stored solar date through buildCalendarParaForSolar2Lunar and
		 * Solar2Lunar and shows the lunar form.
		 */
		private void setBirthdayTv() {
			//Birthday
			Calendar myCalendar = null;
			if (this.mProfile.birthDay != null) {
				myCalendar = this.mProfile.birthDay;
			} else {
				myCalendar= Calendar.getInstance();
			}
			
			
			if(this.mProfile.lunar == 0){
				mEditBirthday
					.setText(DateUtil.getShortDateFormat().format(myCalendar.getTime()));
			} else {
				ChineseCalendarAdvanced.MyCal  cal = ChineseCalendarAdvanced.buildCalendarParaForSolar2Lunar(myCalendar);
				cal = ChineseCalendarAdvanced.Solar2Lunar(cal);
				mEditBirthday.setText(DateUtil.formatChineseCalControlTitle(cal));
			}
		}
		
		/**
		 * Loads the icon and a thumbnail of the cover from mProfile into the previews; called
		 * after each picker result and from updateItems.
		 */
		private void updateIconAndCover() {
			ImageLoader.loadUserIcon(mIconPreview, this, this.mProfile);
			ImageLoader.load(DownloadedImageManager.getInstance(), this.mProfile.cover,
					ImageProtocol.Shrink.THUMBNAIL, mCoverPreview, ProfileEditActivity.this);
		}
		
		/**
		 * Pushes mProfile into the widgets. It reads through profile without a null check, so it
		 * is called only after mProfile has been set.
		 */
		private void updateItems() {
			final Profile profile = this.mProfile;
			mTextDoudouNumber.setText(profile.doudouNo);
			mEditFirstName.setText(profile.getFullName());
			//Birthday
			if(profile.birthDay != null && profile.birthDay.getTimeInMillis() != 0) {
				this.isLunarChecked = false;
				lunarCheckBox.setImageResource(R.drawable.checkbox_black_normal);
				mEditBirthday.setText(DateUtil.getShortDateFormat().format(profile.birthDay.getTime()));
			}
			//Gender
			switch(profile.gender) {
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
			//Desc
			EmotionManager.dealContent(mDecs, mUserDesc);
			//Url
			if(profile.url != null && profile.url.length() > 0){
				mPersonUrl.setText(profile.url);
			}else{
				mPersonUrl.setText("");
			}
			//Location
			Area area = AreaDao.getAreaByCode(profile.area);
			if (area != null && area.pcode != null && area.pcode.length() != 0) {
				city = area;
				Area areaProvince = AreaDao.getAreaByCode(area.pcode);
				if (areaProvince != null && areaProvince.name != null
				&& areaProvince.name.length() != 0) {
					String locationString = areaProvince.name + area.name;
					mLocation.setText(locationString);
				}
			}
			
			//Photo
			updateIconAndCover();
		}
		
		/**
		 * Copies widget values into mProfile. With isUpload false it stores the raw text and
		 * stops; with true it validates first and then either finishes or uploads.
		 */
		private void updateProfile(boolean isUpload) {
			final Profile profile = this.mProfile;
			// Without a profile there is nothing to save: Done just closes, and the other callers
			// simply return.
			if (profile == null) {
				if (isUpload) {
			    	ProfileEditActivity.this.finish();
		            overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
				}
				return;
			}
			// An empty name stops the upload before any later field is copied. The alert that
			// follows refocuses the name field, selects its text and toggles the keyboard.
			if (isUpload) {
	            if (mEditFirstName.getText() != null
	    		        && mEditFirstName.getText().length() > 0) {
					profile.name = mEditFirstName.getText().toString();
	            } else {
	                new AlertDialog.Builder(this)
	                        .setMessage(R.string.settings_alert_name_is_empty)
	                        .setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
	
	                                    @Override
	                                    public void onClick(DialogInterface dialog, int which) {
	                                        dialog.dismiss();
	                                        mEditFirstName.requestFocus();
	                                        mEditFirstName.selectAll();
	                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	                                        imm.toggleSoftInputFromWindow(mEditFirstName.getApplicationWindowToken(),
	                                                0, 0); 
	                                    }
	                        })
	                       .show();
	                return;
	          }
			} else {
				profile.name = mEditFirstName.getText().toString();
			}
			
			//Location
			if (city != null && city.code != null && city.code.length() != 0) {
				profile.area = city.code;
			}
			
			//Desc
			profile.desc = mDecs.getText().toString();
			//Url
			if (isUpload) {
				// On upload, a non-empty URL must match Patterns.WEB_URL, or the upload stops with
				// a prompt that refocuses the field. An empty URL is stored as an empty string,
				// and without upload the raw text is stored unchecked.
				if(mPersonUrl.getText() != null && mPersonUrl.getText().length() > 0){
					if(!Patterns.WEB_URL.matcher(mPersonUrl.getText()).matches()){
						UiUtils.showDialog(this, "提示", getString(R.string.url_invalid), R.string.app_ok, new AppDialog.OnClickListener() {
							
							@Override
							public void onDialogClick(int nButtonId) {
								if ( nButtonId == DialogInterface.BUTTON_POSITIVE ) {
									mPersonUrl.requestFocus();
									mPersonUrl.selectAll();
									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									imm.toggleSoftInputFromWindow(mPersonUrl.getApplicationWindowToken(),
									                                                0, 0); 
								}
								
							}
						});
						return;
					}else{
						profile.url = mPersonUrl.getText().toString();
					}
				}else{
					profile.url = "";
				}
			} else {
				profile.url = mPersonUrl.getText().toString();
			}
			
			//if signaling upload, submit changes
			if (isUpload) {
				// equals against the stored profile decides whether the server call is needed at
				// all.
				if (profile.equals(ProfileDao.getCurrent())) {
					//no changes, no need to update to server
			    	ProfileEditActivity.this.setResult(RESULT_CANCELED);
			    	ProfileEditActivity.this.finish();
		            overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
				} else {
					submitChange();
				}
			}
		}
		
		/**
		 * Posted with a 500 ms delay after the birthday picker is set or cancelled.
		 * removeDialog(4) discards the managed dialog so that the next showDialogEx(4) builds it
		 * again.
		 */
		private class RemoveDialog implements Runnable{

			@Override
			public void run() {
				removeDialog(4);
			}
			
		}
		
		/**
		 * Builds the label as the province name directly followed by the city name; for example,
		 * province "A" and city "B" give "AB".
		 */
		public void updateLocation() {
			String locationString = null;
			if (province != null && province.name != null) {
				locationString = province.name;
			}
			if (city != null && city.name != null) {
				locationString += city.name;
			}
			mLocation.setText(locationString);
		}
		
		/**
		 * Type 0 handles the province list: the chosen item becomes province, and the city dialog
		 * opens for it. Any other type handles the city list and updates the label. which indexes
		 * areaAdapter as it was loaded for that dialog.
		 */
		private class AreaDialogListener implements DialogInterface.OnClickListener {
			
			private int type;
			
			public AreaDialogListener(int atype) {
				this.type = atype;
			}
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(this.type == 0){
					province = (Area)areaAdapter.getItem(which);
					showSetAreaDialog(1);
				} else{
					city = (Area)areaAdapter.getItem(which);
					updateLocation();
				}
			}
		}
		
		/**
		 * Both steps reuse areaAdapter: type 0 reloads it with top-level areas and type 1 with the
		 * children of province.code, so type 1 needs a province chosen first. A styled TextView
		 * serves as the title.
		 */
		private void showSetAreaDialog(int type) {		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater.from(this);
			TextView titleTV = new TextView(mActivity);
			final RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			titleTV.setLayoutParams(layoutParams2);
			titleTV.setBackgroundColor(Color.parseColor("#5b7fc9"));
			titleTV.setTextColor(Color.parseColor("#e5e5e5"));
			titleTV.setPadding(10, 25, 0, 25);
			titleTV.setTextSize(20);
			titleTV.setGravity(Gravity.CENTER);
			if(type == 0){
				areaAdapter.loadData(null,0);
				areaAdapter.notifyDataSetChanged();
				titleTV.setText(getString(R.string.school_select_province));
			} else{
				areaAdapter.loadData(province.code,1);
				areaAdapter.notifyDataSetChanged();
				titleTV.setText(getString(R.string.school_select_city));
			}
			builder.setCustomTitle(titleTV);
			
			builder.setAdapter(areaAdapter, new AreaDialogListener(type));
			Dialog areaDialog = builder.create();
			areaDialog.show();
		}
    /**
     * Opens MultilineEditorActivity with the current description and the 30-character limit; the
     * result returns under REQUEST_MULTILINE_INPUT.
     */
    public void editDesc() {
        Intent request = new Intent(ProfileEditActivity.this, MultilineEditorActivity.class);
        request.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.title_text", getString(R.string.str_decs));
        request.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.brief_text", getString(R.string.str_decs));
        request.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.hint_text", getString(R.string.str_decs));
        request.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.input_text", mUserDesc);
        request.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.text_max_length", USER_DESC_TEXT_LENGTH_MAX);
        ProfileEditActivity.this.startActivityForResult(request, REQUEST_MULTILINE_INPUT);
    }

  
    /**
     * Hides the soft keyboard through the decor view's window token and is called at the start of
     * onBackPressed. A NullPointerException during the lookup is reported through
     * UmengAnalyticsUtil instead of being thrown.
     */
    public void hideSubmitAttach() {
                try {
                    InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View docView = this.getWindow().getDecorView();
                    if (docView == null) {
                        return;
                    }
                    m.hideSoftInputFromWindow(docView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (NullPointerException e) {
        	        UmengAnalyticsUtil.errorReport(e);
                }
    }

}
