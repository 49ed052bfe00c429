/*
 * Composes a note from text, up to nine images or one video and sends it to a chosen audience.
 * onCreate reads the launch extras and the current profile, and finishes at once when the profile
 * has no charge rights. It then restores any saved state and builds the views. Picker and range
 * screens return through onActivityResult, which updates the shared fields mSelectedImages,
 * mVideoPath, isVideo, mRangeType, mRangeIds and mRangeClass; onResume then redraws the media.
 * Sending runs PublishTask through TaskUtil, which resolves the range with getNoteRange, stores
 * the note as a draft in one database transaction, broadcasts it and starts the publish service.
 */
package com.torlaren.minhang.yuan.ui.activity.publish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.ImageEntry;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.AfterCameraActivity;
import com.torlaren.minhang.yuan.ui.activity.CameraActivity;
import com.torlaren.minhang.yuan.ui.activity.FilterImageActivity;
import com.torlaren.minhang.yuan.ui.activity.ImageChooseActivity;
import com.torlaren.minhang.yuan.ui.activity.ImageSelectActivity;
import com.torlaren.minhang.yuan.ui.activity.PublishActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.MiscUtils;
import com.torlaren.minhang.yuan.util.StringUtil;
import com.torlaren.minhang.yuan.util.SystemUtil;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;
import com.torlaren.minhang.yuan.util.VideoUtil;
import com.torlaren.minhang.yuan.util.ViewUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * A single activity handles its own title, menu and range clicks through onClick, and inner
 * classes handle the grid, the text watcher and the publish task.
 */
@SuppressLint("NewApi")
public class PublishInfoActivity2  extends BaseActivity implements View.OnClickListener{


	private static final int CAMERA_ALL = 0;
	private static final int CAMERA_PHOTO_ONLY = 1;
	private static final int CAMERA_VIDEO_ONLY = 2;


	public static final String TAG = PublishActivity.class.getSimpleName();


	/**
	 * Values for mPublishType. Launch extras set TYPE_COMMENT for images and 2, the same value as
	 * TO_CO_WORKER, for a video; chooseImage turns the value into a camera flag.
	 */
	public final static int TYPE_NOTE = 0;
	public final static int TYPE_COMMENT = 1;
	public final static int TO_CO_WORKER = 2;


	/**
	 * Bundle keys under which onSaveInstanceState stores state and onCreate reads it back after
	 * recreation.
	 */
	private static final String SAVED_BUNDLE_KEY_LOCATION_POI = "com.haizitiong.minhang.publish_activity.bundles.location_poi";
	private static final String SAVED_BUNDLE_KEY_IS_VIDEO = "com.haizitiong.minhang.publish_activity.bundles.is_video";
	private static final String SAVED_BUNDLE_KEY_IS_MEETING = "com.haizitiong.minhang.publish_activity.bundles.is_meeting";
	private static final String SAVED_BUNDLE_KEY_MEETING_TIME = "com.haizitiong.minhang.publish_activity.bundles.meeting_time";
	private static final String SAVED_BUNDLE_KEY_IS_SURVEY = "com.haizitiong.minhang.publish_activity.bundles.is_survey";
	private static final String SAVED_BUNDLE_KEY_PUBLISH_TYPE = "com.haizitiong.minhang.publish_activity.bundles.publish_type";
	private static final String SAVED_BUNDLE_KEY_NOTE_ENTRY = "com.haizitiong.minhang.publish_activity.bundles.note_entry";
	private static final String SAVED_BUNDLE_KEY_INPUT_STATE = "com.haizitiong.minhang.publish_activity.bundles.input_state";


	

	/**
	 * Range keys: the type, the selected ids, the class (saved by id only) and the serialized
	 * class-to-ids map.
	 */
	private static final String SAVED_BUNDLE_KEY_RANGE_TYPE = "com.haizitiong.minhang.publish_activity.bundles.range_type";
	private static final String SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST = "com.haizitiong.minhang.publish_activity.bundles.range_student_id_list";
	private static final String SAVED_BUNDLE_KEY_RANGE_CLASS_ID = "com.haizitiong.minhang.publish_activity.bundles.range_class_id";
	private static final String SAVED_BUNDLE_KEY_RANGE_MAP = "com.haizitiong.minhang.publish_activity.bundles.range_map";
	

	private static final String SAVED_BUNDLE_KEY_SURVEY_TIME = "com.haizitiong.minhang.publish_activity.bundles.survey_time";
	private static final String SAVED_BUNDLE_KEY_SURVEY_OPTION_COUNT = "com.haizitiong.minhang.publish_activity.bundles.survey_option_count";
	private static final String SAVED_BUNDLE_KEY_SURVEY_OPTION_NAME_LIST = "com.haizitiong.minhang.publish_activity.bundles.survey_option_name_list";
	private static final String SAVED_BUNDLE_KEY_SURVEY_CLASS_USER_ID_LIST = "com.haizitiong.minhang.publish_activity.bundles.survey_class_user_id_list";
	private static final String SAVED_BUNDLE_KEY_SURVEY_CLASS_SELECT_ALL = "com.haizitiong.minhang.publish_activity.bundles.survey_class_select_all";

	/**
	 * Media keys: images are stored as a list of ImageEntry JSON strings, and the video path and
	 * record time are stored as plain values.
	 */
	private static final String SAVED_BUNDLE_KEY_VIDEO_PATH = "com.haizitiong.minhang.publish_activity.bundles.video_path";
	private static final String SAVED_BUNDLE_KEY_IMAGES = "com.haizitiong.minhang.publish_activity.bundles.images";
	private static final String SAVED_BUNDLE_KEY_RECORD_PATH = "com.haizitiong.minhang.publish_activity.bundles.record_path";
	private static final String SAVED_BUNDLE_KEY_RECORD_TIME = "com.haizitiong.minhang.publish_activity.bundles.record_time";
	
	private RelativeLayout mGridContainer;
	private GridView mImageGridView;
	private ImageThumbAdapter mThumbAdapter;

	private ImageView mRangeIcon;
	private TextView mTvCheckedNames;

	private EditText mMessageView;

	private RelativeLayout mReCancel;
	private RelativeLayout mReSend;
	private TextView mTitleBar;

	private RelativeLayout mRangeRelativeLayout;

	private RadioButton mCameraButton;
	private RadioButton mPictButton;
	private RadioButton mVedioButton;
	private RadioButton mVoiceButton;

	private View mVideoViewContainer;
	private ImageView mVideoThumbnail;
	/**
	 * A non-empty value together with isVideo makes the note a video note, with request type 10.
	 */
	private String mVideoPath = null;
	/**
	 * A recording counts only when this path is non-empty, mRecordTime is positive and inputState
	 * is not STATE_TEXT; PublishTask nulls it otherwise.
	 */
	private String mRecordTempPath;

	private ToggleButton mMasterCommentSwitchCheckBox;
	private RelativeLayout mBottomOperateMenusRelativeLayout;

	/**
	 * Chooses between the video preview and the image grid in onResume, and gives the video
	 * precedence when the request type is picked.
	 */
	private boolean isVideo = false;


	private Timer mRecordTimer;
	private int mRecordTime = 0;

	private int mPublishType;
	private String mCurrentTitle;

	/**
	 * getNoteRange throws on this value; onActivityResult sets it when a chosen class id has no
	 * ClassEntity.
	 */
	private static final int RANGE_NONE = 0;

	/**
	 * Range types kept in mRangeType. getNoteRange turns each one into an xrep, to and abouts
	 * triple for the note.
	 */
	public static final int RANGE_TYPE_ALL_IN_SCHOOL = 1;
	public static final int RANGE_TYPE_ALL_TEACHERS = 2;
	public static final int RANGE_TYPE_ALL_IN_CLASS = 3;
	public static final int RANGE_TYPE_SPEC_STUDENTS = 4;
	public static final int RANGE_TYPE_SPEC_CLASS = 5;
	public static final int RANGE_TYPE_CLASS_WITH_STUDENT = 6;
	/**
	 * A fresh screen starts with the whole-school range.
	 */
	private int mRangeType = RANGE_TYPE_ALL_IN_SCHOOL;
	/**
	 * Class used by the class and student range types. onCreate sets it to the first class in
	 * charge for profiles without whole-scope rights, and the student chooser requires it to be
	 * non-null.
	 */
	private ClassEntity mRangeClass;
	/**
	 * User ids in the range. For the whole-school and all-teachers types an empty list means
	 * everyone; with a master map it holds class user ids and student ids flattened by
	 * updateRangeIdFromMap.
	 */
	private ArrayList<String> mRangeIds = new ArrayList<String>();
	/**
	 * Class id to selected ids, as returned by the range screen. When it is set, it goes back to
	 * that screen in place of a flat id list.
	 */
	private Map<String, List<String>> mMasterRangeMap;
	
	private String atName = null;

	private float latitude = 0.0f;
	private float longitude = 0.0f;

	private List<String> withPeople;

	/**
	 * Only consulted when mSmsNotiType is 1 or 2, as the largest allowed trimmed text length.
	 */
	private int maxSmsLength;
	private int mSmsNotiType = -1;

	private boolean isNoteDeleted = false;

	private Profile mMyProfile;

	/**
	 * Input states. Only STATE_TEXT lets plain text enable sending, and any other state lets a
	 * finished recording enable it.
	 */
	public static final int STATE_TEXT = 0;
	public static final int STATE_VOICE_RECORD = 1;
	public static final int STATE_VOICE_RECORDING = 2;
	public static final int STATE_VOICE_RECORDED = 3;

	/**
	 * The entry comes from the "com.torlaren.minhang.yuan.Type" extra, and PublishTask sends it
	 * as the note's entry unless the profile is a master or form master.
	 */
	private int mEntry = 0;
	private int inputState = STATE_TEXT;


	/**
	 * onPublishDone reports this code and shows the draft-failure toast.
	 */
	private static final int ERROR_FAILED_TO_SAVE_DRAFT = 120001;

	/** 图片链表 */
	private List<ImageEntry> mSelectedImages = new ArrayList<ImageEntry>();

	private ImageView masterRangeAllMarker;
	private ImageView  masterRangeTeacherMarker;

	private TextView masterRangeAllLabel;
	private TextView masterRangeTeacherLabel;

	private boolean isShowKeyboard = false;


	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {

			// Saves the publish kind and the entry so that a recreated screen does not depend on
			// reprocessing the launch extras.
			outState.putInt(SAVED_BUNDLE_KEY_PUBLISH_TYPE, mPublishType);
			outState.putInt(SAVED_BUNDLE_KEY_NOTE_ENTRY, mEntry);
			outState.putBoolean(SAVED_BUNDLE_KEY_IS_VIDEO, isVideo);
			outState.putInt(SAVED_BUNDLE_KEY_INPUT_STATE, inputState);

			outState.putInt(SAVED_BUNDLE_KEY_RANGE_TYPE, mRangeType);
			outState.putStringArrayList(SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST, mRangeIds);
			if (mRangeClass != null) {
				// Only the id is saved, and onCreate looks the class up again through ClassDao.
				outState.putString(SAVED_BUNDLE_KEY_RANGE_CLASS_ID, mRangeClass.id);
			}
			if (mMasterRangeMap != null) {
				// The map comes from getSerializableExtra, so the stored instance can be written
				// to the bundle.
				outState.putSerializable(SAVED_BUNDLE_KEY_RANGE_MAP, (Serializable)mMasterRangeMap);
			}

			outState.putString(SAVED_BUNDLE_KEY_VIDEO_PATH, mVideoPath);
			outState.putInt(SAVED_BUNDLE_KEY_RECORD_TIME, mRecordTime);
			// The key is left out when there are no images, and onCreate clears the list before
			// reading it, so a missing key restores an empty selection.
			if (mSelectedImages != null && mSelectedImages.size() > 0) {
				ArrayList<String> images = new ArrayList<String>();
				for (ImageEntry ie : mSelectedImages) {
					images.add(ie.toJson());
				}
				outState.putStringArrayList(SAVED_BUNDLE_KEY_IMAGES, images);
			}


			
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Initialization for the activity.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_info_activity);
		// Default title; when extras exist, the "publish_title" extra replaces it, and
		// Bundle.getString yields null if that key is missing.
		mCurrentTitle = getResources().getString(R.string.publish_title_notice);
		if (mInitViewFail) return; 

		{
			Bundle extras = this.getIntent().getExtras();
			if (extras != null) {
				// getInt gives 0 when the key is absent, so only entry 1 preloads media below.
				mEntry = extras.getInt("com.torlaren.minhang.yuan.Type");
				switch(mEntry){

				// Entry 1 arrives with media already chosen: a flagged video path, else one image
				// JSON string, else a list of them. Each string is parsed by addFilteredImage.
				case 1:
					isVideo = extras.getBoolean("com.torlaren.minhang.yuan.flag");

					String url = extras.getString("com.torlaren.minhang.yuan.String");
					ArrayList<String> urls = extras.getStringArrayList("com.torlaren.minhang.yuan.Object");

					//单类型视频
					if (isVideo) {
						// 2 equals TO_CO_WORKER, so a later camera launch from chooseImage asks
						// for the camcorder only.
						mPublishType = 2;
						mVideoPath = url;
					}
					//单张图片
					else if (url != null && url.length() > 0) {
						mPublishType = TYPE_COMMENT;
						addFilteredImage(url);
					}
					//多张图片
					else if (urls != null && urls.size() > 0) {
						mPublishType = TYPE_COMMENT;
						for (String str : urls) {
								addFilteredImage(str);
						}
				        
					} 
					break;
				}

				
				mCurrentTitle = extras.getString("publish_title");
			}
			// The profile is checked before any saved state or view is touched, and finish plus
			// return leaves the rest of onCreate unrun.
			mMyProfile = ProfileDao.getCurrent();
			//用户为空或用户已登录，但没有权限
			if (mMyProfile == null || !mMyProfile.hasChargeOf())	{

				finish();
			
				return;
			}
			// Without whole-scope rights the first class in charge is the class the range
			// screens and the note's xrep work from.
			if (!mMyProfile.canPublishWholeScopeNote()) {
				// chargeOf must have at least one entry here; later class and student ranges all
				// resolve through this class.
				mRangeClass = ClassDao.getClassByUserId(mMyProfile.chargeOf.get(0));
			}
		}

		// Saved values override the ones just read from the launch extras, because the same intent
		// is delivered again when the activity is recreated.
		if (savedInstanceState != null) {
			mPublishType = savedInstanceState.getInt(SAVED_BUNDLE_KEY_PUBLISH_TYPE, mPublishType);
			mEntry = savedInstanceState.getInt(SAVED_BUNDLE_KEY_NOTE_ENTRY, mEntry);
			isVideo = savedInstanceState.getBoolean(SAVED_BUNDLE_KEY_IS_VIDEO, isVideo);
			inputState = savedInstanceState.getInt(SAVED_BUNDLE_KEY_INPUT_STATE, inputState);
			mRangeType = savedInstanceState.getInt(SAVED_BUNDLE_KEY_RANGE_TYPE, mRangeType);
			ArrayList<String> savedIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST);
			if (savedIds != null) {
				mRangeIds.clear();
				mRangeIds.addAll(savedIds);
			}
			String savedClassId = savedInstanceState.getString(SAVED_BUNDLE_KEY_RANGE_CLASS_ID);
			if (savedClassId != null) {
				// A saved class id replaces the class chosen from chargeOf above, and keeps the
				// one picked on the range screen.
				mRangeClass = ClassDao.getClassById(savedClassId);
			}
			mMasterRangeMap = (Map<String, List<String>>) savedInstanceState.getSerializable(SAVED_BUNDLE_KEY_RANGE_MAP);
			mVideoPath = savedInstanceState.getString(SAVED_BUNDLE_KEY_VIDEO_PATH);
			mRecordTime = savedInstanceState.getInt(SAVED_BUNDLE_KEY_RECORD_TIME, mRecordTime);
			// Clearing first drops the images that the extras block has just added again, so a
			// restore does not duplicate them.
			mSelectedImages.clear();
			ArrayList<String> savedImages = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_IMAGES);
			if (savedImages != null) {
				for (String str : savedImages) {
					addFilteredImage(str);
				}
			}
		}

		// Views are built after all state is known, so initTitle can show mCurrentTitle.
		initTitle();
		initMenus();
		
		initCommentAndRangeViews();
		initContentViews();
		// Only a restored screen redraws the range label here. setPublishRange writes into
		// mTvCheckedNames, so it must run after initCommentAndRangeViews.
		if (savedInstanceState != null) {
			setPublishRange(mRangeType);
		}
	

	}


	private void initContentViews() {

		mMessageView = (EditText) this.findViewById(R.id.publish_comtent_edit);

		mVideoViewContainer = (RelativeLayout) findViewById(R.id.publish_video_preview_container);
		mVideoThumbnail = (ImageView) findViewById(R.id.publish_video_preview);
		// Tapping the thumbnail opens the video preview; a result under PICK_VIDEO with the flag
		// set deletes the video.
		mVideoThumbnail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PublishInfoActivity2.this, AfterCameraActivity.class);
				if (isVideo) {
					intent.putExtra("com.torlaren.minhang.yuan.String", mVideoPath);
					intent.putExtra("com.torlaren.minhang.yuan.Type", AfterCameraActivity.TYPE_VIDEO);
					intent.putExtra("com.torlaren.minhang.yuan.flag", true);
					startActivityForResult(intent, PICK_VIDEO);
				}

			}
		});

		mGridContainer = (RelativeLayout) findViewById(R.id.photo_container);
		mImageGridView = (GridView) findViewById(R.id.photo_grid);
		mThumbAdapter = new ImageThumbAdapter();
		mImageGridView.setAdapter(mThumbAdapter);
		// The cell at index mSelectedImages.size() is the add tile of ImageThumbAdapter. With 3
		// images, positions 0 to 2 open the editor at that index and position 3 opens the image
		// selector.
		mImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= 0 && position <= mSelectedImages.size()) {
					if (position == mSelectedImages.size()) {
						startImageSelectActivity();
					} else {
						Intent intent = new Intent(PublishInfoActivity2.this, FilterImageActivity.class);
						if (mSelectedImages.size() > 0) {
							ArrayList<String> filterStringArray = new ArrayList<String>();
							for (ImageEntry i : mSelectedImages) {
								filterStringArray.add(i.toJson());
							}
							// The editor gets the whole list plus the tapped index, and its
							// EDIT_IMAGE result replaces mSelectedImages completely.
							intent.putStringArrayListExtra("com.torlaren.minhang.filter_image_list", filterStringArray);
							intent.putExtra("com.torlaren.minhang.yuan.Int", position);
							startActivityForResult(intent, EDIT_IMAGE);
						}
					}
				}
			}
		});

		// The emotion watcher wraps InputTextChangeWatcher, so each edit also re-evaluates whether
		// sending is possible.
		mMessageView.addTextChangedListener(new EmotionTextWatcher(mMessageView, new InputTextChangeWatcher()));

	}

	@SuppressLint("ResourceAsColor")
	private void initCommentAndRangeViews() {
		// PublishTask reads this toggle as the note's isCommentEnabled value.
		mMasterCommentSwitchCheckBox = (ToggleButton)findViewById(R.id.comment_check_switch_button);


		mRangeRelativeLayout = (RelativeLayout)findViewById(R.id.re_range_content);

		mRangeIcon = (ImageView)findViewById(R.id.icon_range_list);
		mTvCheckedNames = (TextView)findViewById(R.id.range_checked_name_text);
		mRangeRelativeLayout.setOnClickListener(this);

	}

	private void initTitle(){

		mReCancel = (RelativeLayout)findViewById(R.id.re_common_cancel);
		mReSend = (RelativeLayout)findViewById(R.id.re_right_container);

		mTitleBar = (TextView)findViewById(R.id.title_bar_name);

		mReCancel.setVisibility(View.VISIBLE);
		mReSend.setVisibility(View.VISIBLE);
		mTitleBar.setText(mCurrentTitle);

		// Cancel and send share the activity's onClick, which tells them apart by view id.
		mReCancel.setOnClickListener(this);
		mReSend.setOnClickListener(this);

	}

	private void initMenus(){
		mCameraButton = (RadioButton)findViewById(R.id.tab_rb_camera);
		mPictButton = (RadioButton)findViewById(R.id.tab_rb_pict);
		mVedioButton = (RadioButton)findViewById(R.id.tab_rb_video);
		mVoiceButton = (RadioButton)findViewById(R.id.tab_rb_voice);

		mCameraButton.setOnClickListener(this);
		mPictButton.setOnClickListener(this);
		mVedioButton.setOnClickListener(this);
		mVoiceButton.setOnClickListener(this);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	@Override
	public void onClick(View view) {


		switch (view.getId()) {
		case R.id.re_common_cancel:{
			finish();
			break;
		}
		// isPublishing blocks a second send until onPublishDone clears it. When sending is not
		// possible or a send is in progress, the empty-message toast appears.
		case R.id.re_right_container:{

			if (isPublishEnabled() && !isPublishing) {
				if (checkPublishValid()) {
					isPublishing = true;

					// The progress bar is bound to the returned task thread, and onPublishDone
					// closes it.
					TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new PublishTask(), onPublishDone);
					startProgressBar(R.string.common_processing, thread);
				}
			}
			else {

				Toast.makeText(PublishInfoActivity2.this, getString(R.string.forum_send_null_message), Toast.LENGTH_LONG).show();


			}
			break;


		}

		// Whole-scope profiles get the school-wide range screen; the others pick students within
		// mRangeClass.
		case R.id.re_range_content:{
			if (mMyProfile.canPublishWholeScopeNote()) {
				entryRangeChooseActivity() ;

			}
			else {
				entryStudentsChooseActivity() ;
			}
			break;


		}
		case R.id.tab_rb_camera:{
			// Nine images is the cap, the same limit ImageThumbAdapter uses for its add tile.
			if(mSelectedImages.size() >= 9){
				showImageAlert() ;
			}
			else{
				chooseImage(PICK_IMAGE_CAMERA);
			}
			break;
		}
		case R.id.tab_rb_pict:{

			startImageSelectActivity();
			break;
		}

		case R.id.tab_rb_video:{

			// A gallery video returns under PICK_IMAGE_CAMERA, and the boolean flag in its result
			// marks it as video.
			Intent intent = new Intent(this, ImageChooseActivity.class);
			intent.putExtra("com.torlaren.minhang.yuan.Type", ImageChooseActivity.IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY);
			intent.putExtra("com.torlaren.minhang.yuan.flag", false);		
			intent.putExtra("com.torlaren.minhang.camera_activity.length_limitation", CameraActivity.LENGTH_LONG);		
			startActivityForResultWithTitle(intent, PICK_IMAGE_CAMERA, curTitle, curTitlePicId);

			break;
		}

		case R.id.tab_rb_voice:{

			break;
		}
		default:
			break;
		}


	}
	/**
	 * Request codes 20, 16, 25, 31 and 15 are all distinct, so onActivityResult can switch on
	 * them.
	 */
	private static final int PICK_IMAGE_CAMERA = 20;

	private final static int PICK_VIDEO = 16;

	/**
	 * Thrown when the chosen range type does not fit the profile's rights or lacks the data it
	 * needs.
	 */
	private static final int ERROR_UNHANDLED_UNSENT_CONTENT = 20000;

	private static final int EDIT_IMAGE = 25;



	/**
	 * Only the two school-wide types are stored, and any other value leaves mRangeType as it was.
	 */
	private void updateMasterRange(int rangeType) {


		if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL
				|| rangeType == RANGE_TYPE_ALL_TEACHERS) {

			if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL) {
				mRangeType = RANGE_TYPE_ALL_IN_SCHOOL;
			
			}
			else if (rangeType == RANGE_TYPE_ALL_TEACHERS) {
				mRangeType = RANGE_TYPE_ALL_TEACHERS;
			
			}
		}
	}

	/**
	 * Writes the range label for rangeType, may normalise mRangeType, and finally re-evaluates the
	 * send button. A profile that can publish neither school nor grade notes gets no label for the
	 * school-wide types with no ids.
	 */
	private void setPublishRange(int rangeType) {

		boolean rangeIdsAvailable;
		String names = "";
		String sep = getString(R.string.common_item_splitter);
		switch (rangeType) {
		case RANGE_TYPE_ALL_IN_SCHOOL:
		case RANGE_TYPE_ALL_TEACHERS: {

			updateMasterRange(rangeType);
			// No ids means everyone in the chosen school-wide type, so a fixed label is shown in
			// place of names.
			if ((mRangeIds == null || mRangeIds.size()<=0))

				rangeIdsAvailable = false;
			else
				rangeIdsAvailable = true;

			if(!rangeIdsAvailable){

				if (mMyProfile.canPublishSchoolNote()) {

					if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL)
						EmotionManager.dealContent(mTvCheckedNames,getString(R.string.publish_range_all_in_school));
					else
						EmotionManager.dealContent(mTvCheckedNames,getString(R.string.publish_range_all_teachers));

				}
				else if (mMyProfile.canPublishGradeNote()) {

					if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL)
						EmotionManager.dealContent(mTvCheckedNames,getString(R.string.publish_range_all_in_school));
					else
						EmotionManager.dealContent(mTvCheckedNames,getString(R.string.publish_range_all_teachers));

				}
				// break leaves the switch, so control goes on to syncPublishButton.
				break;
			}else{

				// Ids with no stored User are skipped in this label, while the student case below
				// shows the raw id.
				for (final String userId : mRangeIds) {
					final User user = UserDao.getUserByID(userId);

					if (user != null) {
						names = names + user.getFullName() + sep;

					} 
				}

				// drop the trailing separator
				if (names.length() > 0)
					names = names.substring(0, names.length() - 1);
				// Long labels are cut to 7 characters: names "Alpha" and "Beta" with separator ","
				// give "Alpha,Beta", shown as "Alpha,B...".
				if(names.length()>7)
					names = names.substring(0, 7) + "...";

				if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL)
					EmotionManager.dealContent(mTvCheckedNames,names);

				else
					EmotionManager.dealContent(mTvCheckedNames,names);
				break;

			}

		}


		// Whole-scope profiles never get a class range, and the others need mRangeClass to be set
		// for the "@" label.
		case RANGE_TYPE_ALL_IN_CLASS:{

			if (mMyProfile.canPublishWholeScopeNote()) {

				throw new HztException(ERROR_UNHANDLED_UNSENT_CONTENT, "master chose ALL_IN_CLASS");
			}
			else {

				EmotionManager.dealContent(mTvCheckedNames,"@" + mRangeClass.name);

			}
			
			break;
			
		}
		   
		// Every id is listed, with the raw id standing in for a missing user, and the label is not
		// truncated.
		case RANGE_TYPE_SPEC_STUDENTS:{

			for (final String id : mRangeIds) {
				final User user = UserDao.getUserByID(id);
				if (user != null) {
					names = names + user.getFullName() + sep;
				} else {
					names = names + id + sep;
				}
			}

			if (names.length() > 0)
				names = names.substring(0, names.length() - 1);
			EmotionManager.dealContent(mTvCheckedNames,names);

			break;

		}
		// A known class becomes ALL_IN_CLASS; with no class the method returns early, leaving the
		// label and the send button untouched.
		case RANGE_TYPE_SPEC_CLASS:
			if (mMyProfile.canPublishWholeScopeNote()) {

				throw new HztException(ERROR_UNHANDLED_UNSENT_CONTENT , "master chose SPEC_CLASS:") ;
			} else if (mRangeClass != null) {
				mRangeType = RANGE_TYPE_ALL_IN_CLASS;

			}
			else {

				return;
			}

			break;

		}

		syncPublishButton();



	}



	private boolean checkPublishValid(){
		return true;

	}
	/**
	 * Range fields handed to the Note constructor by PublishTask.
	 */
	private class NoteRangeInfo {
		String xrep;
		int to;
		List<String> abouts;
	}

	/**
	 * A master or form master has the note's entry forced to 6 in PublishTask.
	 */
	private boolean isMasterOrFormMaster(){
		if (mMyProfile.isMaster() || mMyProfile.isFormMaster())
			return true;
		else {

			return false;
		}

	}


private void disableSmsMode() {
		
		

	}
private void enableSmsMode() {
	
	

}

	/**
	 * Maps mRangeType to note fields. Whole school uses the school's userId with to 1, all
	 * teachers uses to 2 with a null xrep, a class uses the class userId with to 1 and no abouts,
	 * and students add their ids as abouts. Any throw here stops PublishTask before anything is
	 * written.
	 */
	private NoteRangeInfo getNoteRange() {
		NoteRangeInfo nri = new NoteRangeInfo();
		switch (mRangeType) {
		case RANGE_NONE:
			throw new HztException(ERROR_UNHANDLED_UNSENT_CONTENT, "RANGE not set but clicked Finish");

		case RANGE_TYPE_ALL_IN_SCHOOL: {

			// The school must exist for the current school id, since its userId is read without a
			// check.
			School school = SchoolDao.getSchoolByID(mMyProfile.getCurrentSchoolId());
			nri.xrep = school.userId;
			nri.to = 1;
			// A copy, so later changes to mRangeIds do not alter the list the note holds.
			nri.abouts = new ArrayList<String>(mRangeIds);
		}
		break;

		case RANGE_TYPE_ALL_TEACHERS:{

			nri.to = 2;
			nri.abouts = new ArrayList<String>(mRangeIds);
		}
		break;

		case RANGE_TYPE_ALL_IN_CLASS:
		case RANGE_TYPE_SPEC_CLASS:
			if (mMyProfile.canPublishWholeScopeNote()) {
				throw new HztException(ERROR_UNHANDLED_UNSENT_CONTENT, "master chose ALL_IN_CLASS");
			}
			nri.xrep = mRangeClass.userId;
			nri.to = 1;
			break;

		case RANGE_TYPE_SPEC_STUDENTS:
			if (mMyProfile.canPublishWholeScopeNote()) {
				throw new HztException(ERROR_UNHANDLED_UNSENT_CONTENT, "master chose SPEC_STUDENTS");
			}
			// A student range with no ids cannot be sent.
			if (mRangeIds.size() <= 0) {
				throw new HztException(ERROR_UNHANDLED_UNSENT_CONTENT, "mRangeStudentIds not set");
			}
			nri.to = 1;
			nri.xrep = mRangeClass.userId;
			nri.abouts = new ArrayList<String>(mRangeIds);
			break;
		}
		return nri;
	}

	private class PublishTask extends AbstractTask {

		@Override
		public void execute() throws Exception {

			int requestType;
			// The text is read from the EditText inside the task, so it is the content at send
			// time.
			String text = mMessageView.getText().toString();
			text = StringUtil.trimEnd(text);
			NoteRangeInfo nri;
			// Share type, privacy, event time and options are fixed values for this screen.
			int shareType = 0;
			boolean isPrivate = false;
			int dstEntry = mEntry;
			boolean isCommentEnabled = mMasterCommentSwitchCheckBox.isChecked();
			long eventTime = 0;
			List<String> options = new ArrayList<String>();



			// Request type precedence is video (10), then images (2), then recording (17), then
			// text (1). A video with a path wins even if images are present.
			if (isVideo && mVideoPath != null && mVideoPath.length() != 0){
				requestType = 10;

			}else if (mSelectedImages.size() > 0) {
				requestType = 2;
			}else if (mRecordTempPath != null && mRecordTempPath.length() > 0 && mRecordTime > 0
					&& inputState != STATE_TEXT) {
				requestType = 17;
			} else {
				requestType = 1;


			}

			// A voice note is sent without text; otherwise the recording fields are cleared so an
			// old recording is never attached to a text or media note.
			if (mRecordTempPath != null && mRecordTempPath.length() > 0 && mRecordTime > 0
					&& inputState != STATE_TEXT){
				text = null;

			} else {

				mRecordTempPath = null;
				mRecordTime = 0;
			}

			nri = getNoteRange();

			if(isMasterOrFormMaster()){ dstEntry = 6;}

			// A video note carries its file path as the single picture entry, and image notes
			// carry each image's actualPath.
			List<String> picUrls = new ArrayList<String>();
			if (requestType == 10) {
				picUrls.add(mVideoPath);
			} else {

				for (ImageEntry ie : mSelectedImages) {
					picUrls.add(ie.actualPath);

				}
			}
			if (isPrivate) {

				insertDraftNote(requestType, dstEntry, 1, null, nri.abouts, text,
						picUrls, mRecordTempPath, mRecordTime, withPeople, atName, longitude, latitude, isPrivate,
						Calendar.getInstance(), true, shareType, mSmsNotiType, eventTime, options, isCommentEnabled);
			} else {
				insertDraftNote(requestType, dstEntry, nri.to, nri.xrep, nri.abouts, text, picUrls, mRecordTempPath,
						mRecordTime, withPeople, atName, longitude, latitude, isPrivate, Calendar.getInstance(), true,
						shareType, mSmsNotiType, eventTime, options, isCommentEnabled);
			}
			// Started only after insertDraftNote has committed and broadcast the draft, so the
			// service finds the note stored.
			HztApp.startPublishService();
		}
	}

	/**
	 * Stores the note locally as a draft, registers it in the feed stores and broadcasts it.
	 * Construction or storage failures become HztException with ERROR_FAILED_TO_SAVE_DRAFT, the
	 * code that onPublishDone handles.
	 */
	private void insertDraftNote(int requestType, int entry, int to, String xrep, List<String> aboutList, String text,
			List<String> picUrls, String voicePath, int len, List<String> with, String atName, float longitude,
			float latitude, boolean isPrivate, Calendar userTime, boolean isDraft, int shareType, int smsType,
			long eventTime, List<String> options, boolean isCommentEnabled) {
		Note note;
		try {
			note = new Note(requestType, entry, to, xrep, aboutList, text, picUrls, voicePath, len, withPeople,
					atName, longitude, latitude, isPrivate, userTime, null, true, shareType, smsType, eventTime,
					options, isCommentEnabled, isNoteDeleted);

		} catch (Exception e) {
			throw new HztException(ERROR_FAILED_TO_SAVE_DRAFT, e);
		}
		// The same id and combinId pair keys the draft row in every store below.
		final Map<String, String> map = new HashMap<String, String>();
		map.put("id", note.id);

		// combinId is built from the note's creation time in milliseconds and its id.
		String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);

		map.put("combinId", combinId);


		try {
			// The note and all its draft rows follow the begin, mark-successful, end pattern, so
			// an exception in any insert leaves none of them committed.
			HztApp.database.beginTransaction();
		
			NoteDao.insert(note);
			
			StoreMgr.openHomeStore().insertDraft(map);
			// The my-notes store gets the draft only when the current profile sent it, and the
			// private store only for secret notes.
			if (note.senderId.equals(ProfileDao.getCurrent().id)) {
				StoreMgr.openMyNotesStore().insertDraft(map);
			}
			if (note.isSecret) {
				StoreMgr.openPrivateNotesStore().insertDraft(map);
			}
	
			
			
			if (!note.isDraft()) {
				Profile profile = ProfileDao.getCurrent();
				if (profile != null) {
					StoreMgr.openUserNotesStore(profile.id).insertDraft(map);
				}
			}
			
			// Marking success is the last step inside the try, so only a run with no exception
			// commits.
			HztApp.database.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtils.e(TAG, "Save note draft failure", e);
			throw new HztException(ERROR_FAILED_TO_SAVE_DRAFT, e);
		} finally {
			HztApp.database.endTransaction();
		}
		// Sent after the transaction ends and only when no exception was thrown, since the catch
		// rethrows; listeners therefore see committed notes.
		Intent intent = new Intent("com.torlaren.zella.draftadded");
		intent.putExtra("id", note.id);
		intent.putExtra("combinId", combinId);
		HztApp.context.sendBroadcast(intent);
	}


	/**
	 * True from the moment a send starts until onPublishDone runs.
	 */
	private boolean isPublishing = false;

	/**
	 * Any selected image or video enables sending. Otherwise the trimmed text decides: for SMS types 1 and
	 * 2 it must fit within maxSmsLength, entry 3 also needs atName, and entry 2 also needs
	 * withPeople. Plain text counts only in the text input state, and a recording counts only
	 * outside it with a path and a positive time. A video path alone also enables sending.
	 */
	private boolean isPublishEnabled() {

		boolean isEnable ;

		if (mSelectedImages.size() > 0 || (isVideo && mVideoPath != null && mVideoPath.length() > 0)) {

			isEnable = true;
		} else {
			String text = mMessageView.getText().toString();
			text = text.trim();
			// Over the SMS length limit, sending is disabled regardless of the entry rules below.
			if ((mSmsNotiType == 1 || mSmsNotiType == 2) && maxSmsLength < text.length()) {

				isEnable = false;

			} else if (mEntry == 3 && atName != null && text != null
					&& text.length() != 0)
				isEnable = true;
			else if (mEntry == 2 && withPeople != null && withPeople.size() > 0 && text !=null && text.length()!=0){
				isEnable = true;

			} else if (text != null && text.length() != 0 && inputState == STATE_TEXT)
				isEnable = true;
			else if (mRecordTempPath != null && mRecordTempPath.length() > 0
					&& mRecordTime > 0 && inputState != STATE_TEXT)
				isEnable = true;

			else {

				isEnable = false;
			}
		}
		return isEnable;
	}

	private void syncPublishButton() {
		if (isPublishEnabled()) {

		}

	}


	private void startImageSelectActivity() {
		// At nine images the selector is not opened and the limit toast appears instead.
		if(mSelectedImages.size() >= 9  ){
			showImageAlert();
		}
		else{
			Intent intent = new Intent(this, ImageSelectActivity.class);
			final ArrayList<String> selected = new ArrayList<String>();
			for (final ImageEntry ie : mSelectedImages) {
				selected.add(ie.toJson());
			}

			// The current selection is passed as JSON so the selector starts from it; the
			// EDIT_NEW_IMAGES result replaces the list.
			intent.putStringArrayListExtra("com.torlaren.minhang.filter_image_list", selected);
			startActivityForResultWithTitle(intent, EDIT_NEW_IMAGES, curTitle, curTitlePicId);

		}

	}

	private void showImageAlert(){
		Toast.makeText(this, R.string.publish_can_not_add_more_than_9_images, Toast.LENGTH_SHORT).show();
	}

	private static final int EDIT_NEW_IMAGES = 31;

	/**
	 * Flattens the range screen's class-to-ids map into mRangeIds. For example, {c1:
	 * [item_id_all_in_class], c2: [u5, u6]} gives [userId of c1, u5, u6], while a map with the
	 * all-in-school key gives the whole-school type and no ids.
	 */
	private void updateRangeIdFromMap(Map<String, List<String>> map) {
		mRangeIds.clear();
		if (map != null && map.size() > 0) {
			if (map.containsKey("item_id_all_in_school")) {
				mRangeType = RANGE_TYPE_ALL_IN_SCHOOL;
			} else {
				for (final String clsId : map.keySet()) {
					final List<String> value = map.get(clsId);
					// An empty or missing list, or the all-in-class marker, stands for the whole
					// class, represented by its class userId.
					if (value == null 
							|| value.size() <= 0
							|| value.contains("item_id_all_in_class")) {
						final ClassEntity c = ClassDao.getClassById(clsId);
						if (c != null) {
							mRangeIds.add(c.userId);
						}
					} else {
						mRangeIds.addAll(value);
					}
				}
				// Marker strings may arrive among the student ids and are removed so that only
				// real ids stay.
				mRangeIds.remove("item_id_all_in_class");
				mRangeIds.remove("item_id_all_in_school");
				mRangeIds.remove("item_id_all_teachers");


			}
		}
	}

	public void updateImages() {

		// An empty selection hides the grid; otherwise the adapter is told to redraw from
		// mSelectedImages.
		if (mSelectedImages.size() == 0) {
			mGridContainer.setVisibility(View.GONE);
			mImageGridView.setVisibility(View.GONE);
			enableSmsMode();

		} else {
			mGridContainer.setVisibility(View.VISIBLE);
			mImageGridView.setVisibility(View.VISIBLE);
			mThumbAdapter.notifyDataSetChanged();
			disableSmsMode();
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		if (isVideo) {
			updateVideo();
		} else {
			mVideoViewContainer.setVisibility(View.GONE);
			updateImages();
		}
	}

	/**
	 * Sizes the preview into an 80dp box with the longer side at 80dp and the shorter side scaled
	 * to match, with at least 30dp. At a density of 2, a 720 by 1280 frame gives 90 by 160 px,
	 * while a 1920 by 200 frame gives height 16 px, raised to 60.
	 */
	public void updateVideo() {
		if (isVideo) {
			mImageGridView.setVisibility(View.GONE);
			if (mVideoPath != null && mVideoPath.length() > 0) {
				mVideoViewContainer.setVisibility(View.VISIBLE);
				int maxSize = ViewUtils.dipToPx(this,80);
				Bitmap bitmap = null;
				// Frame grabbing is attempted only where SystemUtil reports support; otherwise a
				// gray 80dp square stands in.
				if (SystemUtil.isSupportGetVideoFrame()) {
					bitmap = VideoUtil.getVideoFileBitmap(mVideoPath, false);
				}
				ViewGroup.LayoutParams params = mVideoThumbnail.getLayoutParams();
				if (bitmap != null) {
					if (bitmap.getHeight() > bitmap.getWidth()) {
						int maxWidth = (bitmap.getWidth() * maxSize) / bitmap.getHeight();
						if (maxWidth < ViewUtils.dipToPx(this, 30)) {
							maxWidth = ViewUtils.dipToPx(this, 30);
						}
						params.width = maxWidth;
						params.height = maxSize;
					} else {
						int maxHeight = (bitmap.getHeight() * maxSize) / bitmap.getWidth();
						params.width = maxSize;
						if (maxHeight < ViewUtils.dipToPx(this, 30)) {
							maxHeight = ViewUtils.dipToPx(this, 30);
						}
						params.height = maxHeight;
					}
					mVideoThumbnail.setImageBitmap(bitmap);
				} else {
					params.height = maxSize;
					params.width = maxSize;
					mVideoThumbnail.setLayoutParams(params);
					mVideoThumbnail.setImageResource(R.color.gray);
				}
				disableSmsMode();
			} else {
				mVideoViewContainer.setVisibility(View.GONE);
				enableSmsMode();
			}
		}
	}

	/**
	 * Picks the camera mode from mPublishType: TO_CO_WORKER allows only the camcorder and
	 * TYPE_COMMENT only the camera. For other types, 2 or more images force camera only, while 0
	 * or 1 allow both.
	 */
	private void chooseImage(int dest) {
		Intent intent = new Intent(this, ImageChooseActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.Type", dest);
		intent.putExtra("com.torlaren.minhang.yuan.flag", false);		
		int flag = 0;
		if (mPublishType == TO_CO_WORKER) {
			flag |= CameraActivity.FLAG_CAMCORDER_ONLY;
		} else if (mPublishType == TYPE_COMMENT) {
			flag |= CameraActivity.FLAG_CAMERA_ONLY;
		} else {
			if (mSelectedImages.size() > 1) {
				flag = CameraActivity.FLAG_CAMERA_ONLY;
			} else {
				flag = CameraActivity.FLAG_NONE;
			}
		}
		intent.putExtra("com.torlaren.minhang.imagechoose.cameraflag", flag);
		intent.putExtra("com.torlaren.minhang.camera_activity.length_limitation", CameraActivity.LENGTH_LONG);
		startActivityForResultWithTitle(intent, PICK_IMAGE_CAMERA,curTitle, curTitlePicId);
	}

	/**
	 * The string is ImageEntry JSON; no nine-image check is made here.
	 */
	private void addFilteredImage(String filteredImageString) {
		ImageEntry ie = ImageEntry.fromJson(filteredImageString);
		mSelectedImages.add(ie);
	}
	private void entryRangeChooseActivity(){
		Intent intent = new Intent(this, PublishInfoRangeActivity.class);

		if (mMyProfile.canPublishWholeScopeNote() && (mRangeType == RANGE_TYPE_ALL_IN_SCHOOL)) {
			intent.putExtra("com.torlaren.minhang.select.student", false);

		} else
			intent.putExtra("com.torlaren.minhang.select.student", false);

		// The range screen gets the current type, and either the master map or a flat preselection
		// list.
		intent.putExtra("com.torlaren.minhang.yuan.Type", RANGE_ACTIVITY_TYPE_NORMAL);
		intent.putExtra("com.torlaren.minhang.yuan.Int", mRangeType);

		if (mMasterRangeMap != null) {
			intent.putExtra("publish.range_id_map", (Serializable) mMasterRangeMap);
		}
		else {
			
			ArrayList<String> tmpIds = new ArrayList<String>();
			
			switch(mRangeType) {
			// The whole-school case falls through: both school-wide types preselect the chosen
			// ids, or the all-in-school marker when there are none.
			case RANGE_TYPE_ALL_IN_SCHOOL:

			case RANGE_TYPE_ALL_TEACHERS:
				if (mRangeIds!= null && mRangeIds.size()>0) {
					tmpIds.addAll(mRangeIds);
				} else {
					tmpIds.add("item_id_all_in_school");
				}
				break;
			case RANGE_TYPE_SPEC_CLASS:
				if (mRangeClass != null)
					tmpIds.add(mRangeClass.id);
				break;

			}
			intent.putStringArrayListExtra("publish.range_id_list", tmpIds);
		}
		startActivityForResultWithTitle(intent, CHOOSE_RANGE, curTitle, curTitlePicId);

	}

	/**
	 * Opens the student chooser for mRangeClass, which must be non-null, preselecting the whole
	 * class marker or the current student ids; other types preselect nothing.
	 */
	private void entryStudentsChooseActivity(){

		ArrayList<String> tmpIds = new ArrayList<String>();

		switch(mRangeType) {

		case RANGE_TYPE_ALL_IN_CLASS:
			tmpIds.add("item_id_all_in_class");
			break;
		case RANGE_TYPE_SPEC_STUDENTS:
			tmpIds.addAll(mRangeIds);
			break;

		default:
			break;
		}

		Intent intent = new Intent(this, PublishInfoRangeActivity.class);

		intent.putExtra("com.torlaren.minhang.yuan.String", mRangeClass.id);

		intent.putExtra("com.torlaren.minhang.yuan.Type", RANGE_ACTIVITY_TYPE_STUDENT_CHOOSE);
		intent.putStringArrayListExtra("publish.range_id_list", tmpIds);


		// The selected images go along as JSON strings only when there are any.
		if (mSelectedImages.size() > 0)

		{

			ArrayList<String> imagesArray = new ArrayList<String>();
			for (ImageEntry i : mSelectedImages) {
				imagesArray.add(i.toJson());
			}
			intent.putExtra("publish.range_image_list", imagesArray);

		}
		startActivityForResultWithTitle(intent, CHOOSE_RANGE, curTitle, curTitlePicId);
	}

	/**
	 * The chooser sends its Type back, and onActivityResult compares it with the student-choose
	 * value.
	 */
	private static final int RANGE_ACTIVITY_TYPE_NORMAL = 3;
	private static final int RANGE_ACTIVITY_TYPE_STUDENT_CHOOSE = 1;

	private static final int CHOOSE_RANGE = 15;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled results change nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

			case PICK_IMAGE_CAMERA:
				if (data != null) {
					String path = data.getStringExtra("com.torlaren.minhang.yuan.String");
					int type = data.getIntExtra("com.torlaren.minhang.yuan.Type", -1);
					if (path != null && path.length() > 0) {
						if (type == ImageChooseActivity.IMAGE_DEST_PUBLISH
								|| type == ImageChooseActivity.IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY
								|| type == ImageChooseActivity.IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY) {
							// Each return carries one path. A video replaces all images, while an
							// image clears any video path and is appended.
							isVideo = data.getBooleanExtra("com.torlaren.minhang.yuan.flag", false);
							if (isVideo) {
								mSelectedImages.clear();
								mVideoPath = path;
								updateVideo();
							} else {
								if (mVideoPath != null && mVideoPath.length() > 0) {
									mVideoPath = null;
								}
								addFilteredImage(path);
							}
						}
					}
				}
				break;
			// The preview reports deletion through the flag, and a deleted video is removed right
			// away.
			case PICK_VIDEO: {
				boolean isDelete = data.getBooleanExtra("com.torlaren.minhang.yuan.flag", false);
				if (isDelete) {
					mVideoPath = null;
					updateVideo();
				}
			}
			break;

			case EDIT_NEW_IMAGES:
			case EDIT_IMAGE:
				// Editing images ends video mode, and the editor's list then replaces the
				// selection whole.
				if (isVideo) {
					isVideo = false;
					mVideoPath = null;
				}
				final ArrayList<String> filterImageResult = data
				.getStringArrayListExtra("com.torlaren.minhang.filter_image_list");
				mSelectedImages.clear();
				mSelectedImages.addAll(ImageEntry.parseFilterStringList(filterImageResult));
				break;



			case CHOOSE_RANGE:

				if( data != null){
					Bundle extras= data.getExtras();

					// A map result replaces mMasterRangeMap and is flattened; a list result drops
					// the map.
					if (extras.containsKey("publish.range_id_map")) {
						mMasterRangeMap = (Map<String, List<String>>) data
								.getSerializableExtra("publish.range_id_map");
						updateRangeIdFromMap(mMasterRangeMap);
					} else {
						mMasterRangeMap = null;
						List<String> selected = extras.getStringArrayList("publish.range_id_list");
						int selectType = data.getIntExtra("com.torlaren.minhang.yuan.Type", 0);
						int rangetype_temp = data.getIntExtra("com.torlaren.minhang.yuan.Int", 1);

						{
							// The list must not be empty, because its first element decides the
							// range. Markers select a whole class, all teachers or the type echoed
							// under Int (default 1, whole school). A student-chooser result
							// becomes SPEC_STUDENTS, a SPEC_CLASS range reads a class id, and
							// anything else stores the ids with the echoed type.
							String first = selected.get(0);
							if (first.equals("item_id_all_in_class")) {
								mRangeIds.clear();
								mRangeType = RANGE_TYPE_ALL_IN_CLASS;
							} else if (first.equals("item_id_all_teachers")) {
								mRangeIds.clear();
								mRangeType = RANGE_TYPE_ALL_TEACHERS;
							} else if (first.equals("item_id_all_in_school")) {
								mRangeIds.clear();
								mRangeType = rangetype_temp;
							} else if (selectType == RANGE_ACTIVITY_TYPE_STUDENT_CHOOSE) {
								mRangeType = RANGE_TYPE_SPEC_STUDENTS;
								mRangeIds.clear();
								mRangeIds.addAll(selected);
							} else if (mRangeType == RANGE_TYPE_SPEC_CLASS ) {
								mRangeClass = ClassDao.getClassById(first);
								if (mRangeClass == null)
									mRangeType = RANGE_NONE;
							} 
							else {
								mRangeIds.clear();
								mRangeIds.addAll(selected);
								mRangeType = rangetype_temp;
							}
						}
					}

					// Each range result ends by redrawing the label for the new type.
					setPublishRange(mRangeType);

				}
				break;
			}
		}
	}



	private class InputTextChangeWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mSmsNotiType == 1 || mSmsNotiType == 2) {
				String text = mMessageView.getText().toString();
				text.trim();
				if (maxSmsLength < text.length()) {

				}
			}
			// Each text change re-evaluates the send button through isPublishEnabled.
			syncPublishButton();
		}
	}


	/**
	 * Feeds the image grid from mSelectedImages, with one extra add tile while fewer than nine
	 * images are selected.
	 */
	private class ImageThumbAdapter extends BaseAdapter {

		private ImageEntry itemAdd;

		public ImageThumbAdapter() {
			itemAdd = new ImageEntry();
			// id -2 is the marker that getView draws as the add button.
			itemAdd.id = -2;
		}

		@Override
		public int getCount() {
			// With 3 images the count is 4, the last cell being the add tile; with 9 it is 9 and
			// no add tile appears.
			int size = mSelectedImages.size();
			if (size < 9) {
				size++;
			}
			return size;
		}

		@Override
		public ImageEntry getItem(int position) {
			final int size = mSelectedImages.size();
			// size itself maps to the add tile, and positions outside 0 to size return null.
			if (position >= 0 && position <= size) {
				return position == size ? itemAdd : mSelectedImages.get(position);
			} else
				return null;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ImageView imageView = null;
			// The ImageView is stored as the row's tag, so recycled rows skip the lookup.
			if (view == null) {
				view = LayoutInflater.from(PublishInfoActivity2.this).inflate(R.layout.publish_info_image_thumb_item, null);
				imageView = (ImageView) view.findViewById(R.id.publish_image_thumb);
				view.setTag(imageView);
			} else {
				imageView = (ImageView) view.getTag();
			}
			final ImageEntry imageEntry = getItem(position);
			final long id = imageEntry.id;
			// A positive id is a MediaStore image and loads its micro thumbnail; any other id
			// except -2 loads a thumbnail from actualPath through ImageLoader.
			if (id > 0) {
				imageView.setBackgroundDrawable(null);
				imageView.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id,
						MediaStore.Images.Thumbnails.MICRO_KIND, new BitmapFactory.Options()));
			} else if (id == -2) {
				imageView.setBackgroundResource(R.drawable.btn_add_selector);
				imageView.setImageBitmap(null);
			} else {
				imageView.setBackgroundDrawable(null);
				ImageLoader.load(DownloadedImageManager.getInstance(),
						imageEntry.actualPath, ImageProtocol.Shrink.THUMBNAIL, imageView, PublishInfoActivity2.this);
			}
			return view;
		}

	}
	/**
	 * Runs when PublishTask ends: code 0 closes the screen, a draft failure is reported and shown,
	 * and other codes only close the progress bar.
	 */
	private TaskUtil.ProtocolCompletion onPublishDone = new TaskUtil.ProtocolCompletion() {

		@Override
		public void onComplete(int code, HztException exception) {
			closeProgressBar();
			if (code == 0)
				finish();
			else if (code == ERROR_FAILED_TO_SAVE_DRAFT) {
				UmengAnalyticsUtil.errorReport(exception);
				activityToast.show(R.string.publish_failed_to_save_draft, Toast.LENGTH_SHORT);
			}
			// Cleared in every branch, so a failed send can be retried.
			isPublishing = false;

		}

	};
	
	interface sendNotice{
		
	}

}
