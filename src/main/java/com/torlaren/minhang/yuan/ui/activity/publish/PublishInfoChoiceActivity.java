/*
 * Shows a confirmation screen for a post already composed elsewhere (text, a voice recording,
 * images or a video), or for a repost of an existing note, where the user picks a category
 * (mEntry) and an audience range before sending. Range choice goes through
 * PublishInfoRangeActivity2 and comes back in onActivityResult, which rewrites mRangeType,
 * mRangeIds, mRangeClass or mMasterRangeMap and then calls setPublishRange to redraw the range
 * label. Sending runs PublishTask through TaskUtil: getNoteRange turns the range into a
 * NoteRangeInfo, insertDraftNote stores the note in one database transaction, and onPublishDone
 * closes the screen.
 */
package com.torlaren.minhang.yuan.ui.activity.publish;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.torlaren.minhang.yuan.publish_expression.PublishExpression;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.AfterCameraActivity;
import com.torlaren.minhang.yuan.ui.activity.CameraActivity;
import com.torlaren.minhang.yuan.ui.activity.ImageChooseActivity;
import com.torlaren.minhang.yuan.ui.activity.PublishActivity;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity;
import com.torlaren.minhang.yuan.ui.adapter.PublishPhotoAdapter;
import com.torlaren.minhang.yuan.ui.adapter.TimelinePhotoAdapter;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.MiscUtils;
import com.torlaren.minhang.yuan.util.SpfUtil;
import com.torlaren.minhang.yuan.util.StringUtil;
import com.torlaren.minhang.yuan.util.SystemUtil;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;
import com.torlaren.minhang.yuan.util.VideoUtil;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.helpers.TimeNoteItemViewHolder;
import com.torlaren.minhang.yuan.wxapi.MMAlert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * The activity is its own click listener for the title-bar cancel and send areas and the type and
 * range rows, and its own MediaPlayer error and completion listener for playing back the voice
 * recording.
 */
@SuppressLint("NewApi")
public class PublishInfoChoiceActivity extends BaseActivity implements
		View.OnClickListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {
	private static final int CAMERA_ALL = 0;
	private static final int CAMERA_PHOTO_ONLY = 0x01;
	private static final int CAMERA_VIDEO_ONLY = 0x02;

	/**
	 * Error code that insertDraftNote wraps into HztException when building or storing the draft
	 * fails; onPublishDone compares the completion code against it to decide whether to report the
	 * error and show the save-failure toast.
	 */
	private static final int ERROR_FAILED_TO_SAVE_DRAFT = 120001;
	/**
	 * Audience range codes kept in mRangeType, saved across recreation and exchanged with the
	 * range chooser through the "com.torlaren.minhang.yuan.Int" extra; RANGE_NONE (0) means
	 * nothing has been chosen, and both the send button and getNoteRange refuse that value.
	 */
	public static final int RANGE_TYPE_ALL_IN_SCHOOL = 1;
	public static final int RANGE_TYPE_ALL_TEACHERS = 2;
	public static final int RANGE_TYPE_ALL_IN_CLASS = 3;
	public static final int RANGE_TYPE_SPEC_STUDENTS = 4;
	public static final int RANGE_TYPE_SPEC_CLASS = 5;
	public static final int RANGE_TYPE_CLASS_WITH_STUDENT = 6;
	private static final int RANGE_NONE = 0;

	/**
	 * Value placed in NoteRangeInfo.to for the all-teachers range; every other range that
	 * getNoteRange accepts uses 1.
	 */
	public static final int TO_CO_WORKER = 2;
	public static final int TYPE_COMMENT = 1;
	/**
	 * TYPE_NOTE (0) is the starting mEntry, and an mEntry of 0 is also how isPublishEnabled and
	 * the send handler recognise that no category has been picked yet.
	 */
	public static final int TYPE_NOTE = 0;

	public static final String TAG = PublishActivity.class.getSimpleName();
	/**
	 * Extra keys shared with the range chooser: a flat id list, a class-id-to-ids map for
	 * whole-scope publishers, and the selected images serialised as JSON strings.
	 */
	public static final String EXTRA_RANGE_ID_LIST = "publish.range_id_list";
	public static final String EXTRA_RANGE_ID_MAP = "publish.range_id_map";
	public static final String EXTRA_RANGE_IMAGE_LIST = "publish.range_image_list";

	/**
	 * Keys written by onSaveInstanceState and read back in onCreate; the images key holds
	 * ImageEntry JSON strings and the class key holds only the class id, which is reloaded from
	 * ClassDao.
	 */
	private static final String SAVED_BUNDLE_KEY_PUBLISH_TYPE = "com.haizitiong.minhang.publish_activity.bundles.publish_type";
	private static final String SAVED_BUNDLE_KEY_IS_VIDEO = "com.haizitiong.minhang.publish_activity.bundles.is_video";
	private static final String SAVED_BUNDLE_KEY_NOTE_ENTRY = "com.haizitiong.minhang.publish_activity.bundles.note_entry";
	private static final String SAVED_BUNDLE_KEY_RANGE_TYPE = "com.haizitiong.minhang.publish_activity.bundles.range_type";
	private static final String SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST = "com.haizitiong.minhang.publish_activity.bundles.range_student_id_list";
	private static final String SAVED_BUNDLE_KEY_RANGE_CLASS_ID = "com.haizitiong.minhang.publish_activity.bundles.range_class_id";
	private static final String SAVED_BUNDLE_KEY_RANGE_MAP = "com.haizitiong.minhang.publish_activity.bundles.range_map";
	private static final String SAVED_BUNDLE_KEY_VIDEO_PATH = "com.haizitiong.minhang.publish_activity.bundles.video_path";
	private static final String SAVED_BUNDLE_KEY_RECORD_TIME = "com.haizitiong.minhang.publish_activity.bundles.record_time";
	private static final String SAVED_BUNDLE_KEY_IMAGES = "com.haizitiong.minhang.publish_activity.bundles.images";
	/**
	 * Cap on repost text, used both as the EditText length filter and as the base of the
	 * remaining-characters counter.
	 */
	public static final int REPOST_MSG_MAX_LENGTH = 140;
	private String mVideoPath = null;

	/**
	 * Input states for the composed content; publishing only distinguishes STATE_TEXT from the
	 * others, and setRecordStopUI switches a voice post to STATE_VOICE_RECORD.
	 */
	public static final int STATE_TEXT = 0;
	public static final int STATE_VOICE_RECORD = 1;
	public static final int STATE_VOICE_RECORDING = 2;
	public static final int STATE_VOICE_RECORDED = 3;
	private static final String SAVED_BUNDLE_KEY_INPUT_STATE = "com.haizitiong.minhang.publish_activity.bundles.input_state";

	private int maxSmsLength;
	private boolean isVideo = false;
	/**
	 * Category code chosen for the post: 1 to 6, 10 or 11 as mapped by changeTypeByButtonText, 0
	 * while unset; the same codes select the draft store in storeDraftBySubType.
	 */
	private int mEntry = TYPE_NOTE;
	private int mRangeType = RANGE_NONE;
	private List<ClassEntity> mRangeClassList = new ArrayList<ClassEntity>();
	/**
	 * Selected audience ids; depending on the range these are user ids, class user ids or sentinel
	 * strings such as "item_id_all", which the range methods test for and strip before sending.
	 */
	private ArrayList<String> mRangeIds = new ArrayList<String>();
	private ClassEntity mRangeClass;
	private Profile mMyProfile;
	/**
	 * Class id to selected-member map returned by the whole-scope range chooser; while it is
	 * non-null it is sent back to the chooser instead of the flat id list so the previous
	 * selection reappears.
	 */
	private Map<String, List<String>> mMasterRangeMap;

	/**
	 * Id of the note being reposted; for a note that is itself a repost this is its repostId, so a
	 * repost of a repost points at the earlier source note.
	 */
	private String repostNoteId;
	private String atName = null;
	private float latitude = 0;
	private float longitude = 0;
	private int mSmsNotiType = -1;
	private boolean isRepost = false;
	private boolean isNoteDeleted = false;

	private int inputState = STATE_TEXT;
	private ArrayList<ImageEntry> mSelectedImages = new ArrayList<ImageEntry>();
	/**
	 * Set just before PublishTask starts and cleared in onPublishDone, so repeated taps on send
	 * cannot queue a second publish while one is running.
	 */
	private boolean isPublishing = false;
	private boolean isAllowComment = true;
	private int mRecordTime = 0;
	private boolean isRecoding = false;

	/**
	 * Handler created on the main thread; the playback countdown posts to it every second.
	 */
	private Handler handler = new Handler();
	private Note note;

	/**
	 * Kind of the composed post passed in by the caller; 2 (images) and 10 (video) make doPhoto
	 * show the preview grid and getImages read dimensions, any other value hides the grid.
	 */
	private int requestType;
	private String mPublishText;
	/**
	 * Paths of the media to preview in the grid, taken from the launching intent; getImages builds
	 * its list from these.
	 */
	private ArrayList<String> picUrls = new ArrayList<String>();
	private String mRecordTempPath;
	private int mPublishType;
	private List<String> withPeople;
	private int photoContainerWidth;
	/**
	 * Guards calcImageSize so the shared photo sizes are computed once per instance.
	 */
	private boolean isCalcPhotoWidth = false;
	private String mCurrentTitle;

	/**
	 * Builds state in a fixed order: intent extras first, then repost data loaded by note id, then
	 * any saved instance state, which overrides both; only after that are the views created and
	 * filled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_choice_activity);

		// mInitViewFail comes from BaseActivity; when it is set, none of the state or views below
		// are set up.
		if (mInitViewFail == false) {

			Bundle bundle = getIntent().getExtras();
			String noteId = null;
			if (bundle != null) {
				mEntry = bundle.getInt("com.torlaren.minhang.yuan.Type",
						TYPE_NOTE);
				mCurrentTitle = bundle.getString("publish_title");
				noteId = bundle.getString("com.torlaren.minhang.yuan.String");

				//编辑发表信息界面需要
				if (!getString(R.string.repost_title).equals(mCurrentTitle)) {
					requestType = bundle.getInt("requestType", 1);
					mPublishText = bundle
							.getString("publish_text");
					picUrls = bundle
							.getStringArrayList("picUrls");
					mSelectedImages = (ArrayList<ImageEntry>) bundle
							.getSerializable("mSelectedImages");

					inputState =
							bundle.getInt("inputState",
									STATE_TEXT);
					mRecordTime  = bundle.getInt("mRecordTime",0);
					mRecordTempPath = bundle.getString("recordTempPath");
					
					mRangeType = bundle.getInt("mRangeType",
							RANGE_NONE);
					mRangeIds = bundle
							.getStringArrayList(EXTRA_RANGE_ID_LIST);
					mRangeClass = (ClassEntity) bundle.getSerializable("mRangeClass");
					mVideoPath = bundle.getString("mVideoPath");
					isAllowComment = bundle.getBoolean("isAllowComment",
							true);
					// Code 10 marks a video post, the same value PublishTask and getImages use for
					// video.
					if(requestType == 10)
						isVideo = true;
				}
			}

			// The title string decides repost mode; if the note cannot be loaded the screen closes
			// at once, since every repost path below reads from note.
			if (getString(R.string.repost_title).equals(mCurrentTitle)) {
				isRepost = true;
				note = NoteDao.getNoteByID(noteId);
				if (note == null) {
					finish();
					return;
				}
				// noteType 18 is the repost type that PublishTask also uses, so reposting a repost
				// reuses its repostId.
				if (note.noteType == 18) {
					repostNoteId = note.repostId;
				} else {
					repostNoteId = note.id;
				}
				// The repost keeps the original note's category; initChoiceViews hides the type
				// row so it cannot be changed.
				mEntry = note.entry;
			}

			// Each getter falls back to the value already set from the intent, so keys missing
			// from the saved state keep the intent value; mVideoPath and mMasterRangeMap are
			// replaced outright.
			if (savedInstanceState != null) {
				mPublishType = savedInstanceState.getInt(SAVED_BUNDLE_KEY_PUBLISH_TYPE, mPublishType);
				mEntry = savedInstanceState.getInt(SAVED_BUNDLE_KEY_NOTE_ENTRY, mEntry);
				isVideo = savedInstanceState.getBoolean(SAVED_BUNDLE_KEY_IS_VIDEO, isVideo);
				inputState = savedInstanceState.getInt(SAVED_BUNDLE_KEY_INPUT_STATE, inputState);
				mRangeType = savedInstanceState.getInt(SAVED_BUNDLE_KEY_RANGE_TYPE, mRangeType);
				ArrayList<String> savedIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST);
				if (savedIds != null) {
					mRangeIds = savedIds;
				}
				String savedClassId = savedInstanceState.getString(SAVED_BUNDLE_KEY_RANGE_CLASS_ID);
				if (savedClassId != null) {
					mRangeClass = ClassDao.getClassById(savedClassId);
				}
				mMasterRangeMap = (Map<String, List<String>>) savedInstanceState.getSerializable(SAVED_BUNDLE_KEY_RANGE_MAP);
				mVideoPath = savedInstanceState.getString(SAVED_BUNDLE_KEY_VIDEO_PATH);
				mRecordTime = savedInstanceState.getInt(SAVED_BUNDLE_KEY_RECORD_TIME, mRecordTime);
				// Images come back as JSON strings; the list is rebuilt from scratch, so with no
				// saved images it ends up empty rather than keeping the intent's list.
				ArrayList<String> savedImages = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_IMAGES);
				mSelectedImages = new ArrayList<ImageEntry>();
				if (savedImages != null) {
					for (String s : savedImages) {
						mSelectedImages.add(ImageEntry.fromJson(s));
					}
				}
			}

			// Profile of the signed-in user; its role checks decide which categories, which range
			// chooser and whether the comment switch are offered.
			mMyProfile = ProfileDao.getCurrent();
			if (mMyProfile != null) {

			}
			// initViews relies on isRepost, note and mMyProfile set above, and setUpViews uses
			// mMessageTextView, mVoiceContent and mPhotoContainer found by initViews, so these
			// calls keep this order.
			initTitle();
			initChoiceViews();
			initViews();
			setUpViews();
		}
	}

	private EditText mMessageView;
	private TextView mSendText;
	private RelativeLayout containerLayout;
	private ImageView mVideoThumbnail;
	private View mVideoViewContainer;
	private Timer mRecordTimer;
	private MediaRecorder mRecorder;
	private RelativeLayout mVoiceContent;
	private ImageView mVoiceLabel;
	private ImageView mVoicePlayButton;
	private TextView mRecordTimeTv;
	private TextView mMessageTextView, mPackUpOrOpen, mRemainCount;
	private RelativeLayout mPhotoContainer;
	private RelativeLayout mReSend, mReCancel, mReType, mReRange;
	private ImageView mRangeIcon, mCommentIcon;
	private TextView mTitleBar, mTvCheckedType, mTvCheckedNames;
	private RelativeLayout mMasterCommentSwitchRelativeLayout;
	private ToggleButton mMasterCommentSwitchCheckBox;
	private void initViews() {
		mVoiceContent = (RelativeLayout) findViewById(R.id.voice_content);
		// Tapping the voice area toggles playback: nothing happens without a recording or with a
		// zero length, an existing player is paused or resumed with the countdown restarted,
		// otherwise recorderPlay creates a new player.
		mVoiceContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRecordTempPath == null || mRecordTime == 0) {
					return;
				}
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					} else {
						mediaPlayer.start();
						recorderPlayUI();
					}
				} else {
					recorderPlay();
				}
			}
		});
		mVoiceLabel = (ImageView) findViewById(R.id.voice_label);
		mVoicePlayButton = (ImageView) findViewById(R.id.voice_play_button);
		// Same toggle as the voice area, so both the bubble and its play button control one shared
		// player.
		mVoicePlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRecordTempPath == null || mRecordTime == 0) {
					return;
				}
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					} else {
						mediaPlayer.start();
						recorderPlayUI();
					}
				} else {
					recorderPlay();
				}
			}
		});
		mRecordTimeTv = (TextView) findViewById(R.id.voice_time);

		mMessageView = (EditText) findViewById(R.id.publish_comtent_edit);
		mMessageTextView = (TextView) findViewById(R.id.publish_comtent_text);

		mPackUpOrOpen = (TextView) findViewById(R.id.pack_up_and_open);
		mPackUpOrOpen.setOnClickListener(PackUpOrOpenClickListener);
		
		mRemainCount = (TextView) findViewById(R.id.remain_count);
		
		// In repost mode the editable box replaces the read-only text, and an existing repost
		// comment is prefilled after "//" so the earlier comment stays in the chain; the counter
		// is then updated for that prefilled length.
		if (isRepost) {
			mMessageView.setVisibility(View.VISIBLE);
			mMessageTextView.setVisibility(View.GONE);
			if (note != null && note.noteType == 18) {
				// For a repost-type note the translated flag picks which stored text is quoted:
				// repostText when set, otherwise text.
				if(note.translated){
					if (note.repostText == null || note.repostText.length() <=0) {
						mMessageView.setHint(R.string.repost_input_hint);
					} else {
						mMessageView.setText("//" + note.repostText);
						checkIfRepostLengthValid();
					}
				}else{
					if (note.text == null || note.text.length() <=0) {
						mMessageView.setHint(R.string.repost_input_hint);
					} else {
						mMessageView.setText("//" + note.text);
						checkIfRepostLengthValid();
					}
				}
				
			}else{
				mMessageView.setHint(R.string.repost_input_hint);
			}
			// The length filter stops typed input at REPOST_MSG_MAX_LENGTH characters, so in
			// practice the counter bottoms out at 0.
			InputFilter filter = new InputFilter.LengthFilter(REPOST_MSG_MAX_LENGTH);
			mMessageView.setFilters(new InputFilter[] { filter});
		}
		mVideoViewContainer = findViewById(R.id.publish_video_preview_container);
		mVideoThumbnail = (ImageView) findViewById(R.id.publish_video_preview);
		// Tapping the thumbnail of a video post opens AfterCameraActivity in viewing mode; its
		// result under REQUEST_VIDEO_VIEW carries a delete flag handled in onActivityResult.
		mVideoThumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HztApp.clickEReport("发表视频按钮");
					Intent intent = new Intent(PublishInfoChoiceActivity.this,
							AfterCameraActivity.class);
				if (isVideo) {
					intent.putExtra("com.torlaren.minhang.yuan.String",
							mVideoPath);
					intent.putExtra("com.torlaren.minhang.yuan.Type", AfterCameraActivity.TYPE_VIDEO);
					intent.putExtra("com.torlaren.minhang.yuan.flag", true);
					startActivityForResult(intent, REQUEST_VIDEO_VIEW);
				}
			}
		});

		mPhotoContainer = (RelativeLayout) findViewById(R.id.photo_container);
		// EmotionTextWatcher wraps InputTextChangeWatcher, so every edit ends in afterTextChanged,
		// which recounts the repost length and recolours the send button.
		mMessageView.addTextChangedListener(new EmotionTextWatcher(mMessageView,
				new InputTextChangeWatcher(this)));
		
		mMasterCommentSwitchRelativeLayout = (RelativeLayout) findViewById(R.id.re_close_comment);
		mCommentIcon = (ImageView) findViewById(R.id.comment_img_label);
		mMasterCommentSwitchCheckBox = (ToggleButton) findViewById(R.id.comment_check_switch_button);
		// Keeps isAllowComment and the icon in step with the toggle; PublishTask itself reads the
		// toggle's checked state at send time.
		mMasterCommentSwitchCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					isAllowComment = true;
					mCommentIcon.setBackgroundResource(R.drawable.icon_allow_comment);
				} else {
					isAllowComment = false;
					mCommentIcon.setBackgroundResource(R.drawable.icon_forbidden_comment);
				}
				
			}
		});
		
		// Initial icon and toggle state come from isAllowComment, which defaults to true unless
		// the caller passed an isAllowComment extra.
		if(isAllowComment)
			mCommentIcon.setBackgroundResource(R.drawable.icon_allow_comment);
		else
			mCommentIcon.setBackgroundResource(R.drawable.icon_forbidden_comment);
		mMasterCommentSwitchCheckBox.setChecked(isAllowComment);
		
		// Only master, admin and nurse profiles see the comment switch; for everyone else the
		// toggle keeps the state set just above.
		if (mMyProfile.isMaster() || mMyProfile.isAdmin() || mMyProfile.isNurse()) {
			mMasterCommentSwitchRelativeLayout.setVisibility(View.VISIBLE);
		} else {
			mMasterCommentSwitchRelativeLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 判断发表转发时字数是否有效
	 */
	private boolean checkIfRepostLengthValid() {
	
		boolean isValid = true;
		if (isRepost) {
			int inputLength = 0;
			if (mMessageView != null) {
				inputLength = mMessageView.getText().toString().length();
			}

			mRemainCount.setText("" + (REPOST_MSG_MAX_LENGTH - inputLength));
			if (inputLength > REPOST_MSG_MAX_LENGTH) {
				mRemainCount.setVisibility(View.VISIBLE);
				mRemainCount.setTextColor(Color.RED);
				isValid = false;
			} else {
				mRemainCount.setTextColor(getResources().getColor(R.color.hint_light_gray));
			}
		}
		return isValid;
	}

	/**
	 * The type row is hidden for reposts; setTypeText fills the label from mEntry, which onCreate
	 * has already settled.
	 */
	private void initChoiceViews() {
		mReType = (RelativeLayout) findViewById(R.id.re_choice_type);
		if (isRepost) {
			mReType.setVisibility(View.GONE);
		}
		mTvCheckedType = (TextView) findViewById(R.id.type_text);
		mReType.setOnClickListener(this);
		setTypeText();
		
		mReRange = (RelativeLayout) findViewById(R.id.re_choice_range);
		mRangeIcon = (ImageView) findViewById(R.id.range_img_label);
		mTvCheckedNames = (TextView) findViewById(R.id.range_text);
		mReRange.setOnClickListener(this);
	}

	/**
	 * The send label starts light gray; syncPublishButton turns it white once isPublishEnabled
	 * holds.
	 */
	private void initTitle() {
		mReCancel = (RelativeLayout) findViewById(R.id.re_common_cancel);
		ImageView mBackImg = (ImageView) findViewById(R.id.btn_back_img);
		TextView mBackLabel = (TextView) findViewById(R.id.back_label_text);
		mReSend = (RelativeLayout) findViewById(R.id.re_right_container);
		mTitleBar = (TextView) findViewById(R.id.title_bar_name);
		mSendText = (TextView) findViewById(R.id.title_right_bar);

		mReCancel.setVisibility(View.VISIBLE);
		mBackImg.setVisibility(View.VISIBLE);
		mReSend.setVisibility(View.VISIBLE);
		mSendText.setTextColor(getResources().getColor(R.color.light_gray));
		mBackLabel.setText("返回");
		mTitleBar.setText(mCurrentTitle);
		mReCancel.setOnClickListener(this);
		mReSend.setOnClickListener(this);
	}

	/**
	 * Lays out the read-only preview: text or voice bar, then the photo grid sized from
	 * calcImageSize.
	 */
	private void setUpViews() {

		/***编辑发表信息界面需要*****/

		ViewTreeObserver observer = mMessageTextView.getViewTreeObserver();
		// The layout listener removes itself on its first call, so the line count is checked once
		// after the text is laid out; more than 5 lines collapses the text to 5 with an ellipsis
		// and shows the expand control.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = mMessageTextView.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
				if (mMessageTextView.getLineCount() > 5) {
					isPickUp = true;
					mPackUpOrOpen.setVisibility(View.VISIBLE);
					mPackUpOrOpen.setText(R.string.show_all_text);
					mMessageTextView.setEllipsize(TextUtils.TruncateAt.END);
					mMessageTextView.setLines(5);
				}
			}
		});

		// A text post shows its content rendered with emoticons, or hides the text view when
		// empty; any other state hides the text and shows the voice bar via setRecordStopUI.
		if (inputState == STATE_TEXT) {
			if (mPublishText != null && !"".equals(mPublishText)) {
				EmotionManager.dealContent(mMessageTextView, mPublishText);
			}else{
				mMessageTextView.setVisibility(View.GONE);
			}
			mVoiceContent.setVisibility(View.GONE);
		} else {
			mMessageTextView.setVisibility(View.GONE);

			mVoiceContent.setVisibility(View.VISIBLE);
			setRecordStopUI();
		}
		// Must run before doPhoto, which sizes the grid from photoContainerWidth.
		if (!isCalcPhotoWidth) {
			calcImageSize();
		}
		doPhoto();
	}

	/**
	 * True while the preview text is collapsed to 5 lines.
	 */
	private boolean isPickUp = true;
	View.OnClickListener PackUpOrOpenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isPickUp) {
				isPickUp = false;
				mPackUpOrOpen.setText(R.string.collapse_text);
				mMessageTextView.setEllipsize(null);
				// isPickUp is false at this point, so this turns single-line mode off and lets the
				// expanded text use all its lines.
				mMessageTextView.setSingleLine(isPickUp);
			} else {
				isPickUp = true;
				mPackUpOrOpen.setText(R.string.show_all_text);
				mMessageTextView.setEllipsize(TextUtils.TruncateAt.END);
				mMessageTextView.setLines(5);
			}
		}

	};

	private void entryInputMode(int mode, boolean showKeyBoard) {
		if (mode == STATE_TEXT
				&& inputState != PublishInfoChoiceActivity.STATE_TEXT) {
			inputState = STATE_TEXT;
			if (showKeyBoard) {
				containerLayout.setVisibility(View.GONE);
			} else {
				containerLayout.setVisibility(View.VISIBLE);
			}
		} else if (inputState == PublishInfoChoiceActivity.STATE_TEXT
				&& mode != STATE_VOICE_RECORD) {
			if (mode == STATE_VOICE_RECORDING) {
			}
		}
	}

	private PublishExpression pubExss;
	
	private void keyboardStateChanged(boolean isShowed) {
		if (!isShowed && pubExss.getVisibility() != View.VISIBLE) {
			containerLayout.setVisibility(View.VISIBLE);
			if (inputState == STATE_VOICE_RECORD) {

			}
		} else {
			if(isShowed)
				pubExss.hidden();
			containerLayout.setVisibility(View.GONE);
		}
		entryInputMode(inputState, isShowed);
	}

	/**
	 * Returns RESULT_OK with the chosen category, range type, range ids, class and comment flag,
	 * so the calling screen keeps these choices even when the user backs out.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("com.torlaren.minhang.yuan.Type", mEntry);
		intent.putExtra("mRangeType", mRangeType);
		intent.putStringArrayListExtra(EXTRA_RANGE_ID_LIST,
				mRangeIds);
		Bundle bundle = new Bundle();
		bundle.putSerializable("RangeClass", (Serializable) mRangeClass);
		intent.putExtras(bundle);
		intent.putExtra("isAllowComment", isAllowComment);
		setResult(RESULT_OK, intent);
		finish();

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.re_common_cancel:
			//发表返回按钮
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mMessageView.getWindowToken(), 0);
			onBackPressed();
			HztApp.clickEReport("发表返回按钮");
			break;
		case R.id.re_right_container:
			//发表发送按钮
			HztApp.clickEReport("发表点击发送按钮");
			// Publishing needs isPublishEnabled and no publish in flight; isPublishing is set
			// before the task starts and the progress layer is closed again in onPublishDone.
			if (isPublishEnabled() && !isPublishing) {
				if (checkPublishValid()) {
					if (mRangeType == RANGE_NONE) {
						Toast.makeText(PublishInfoChoiceActivity.this,
								getString(R.string.publish_set_range_hint),
								Toast.LENGTH_LONG).show();
					} else {
						// The repost length check runs again here, so an over-long repost is
						// refused with a toast instead of being sent.
						if (!checkIfRepostLengthValid()) {
							Toast.makeText(PublishInfoChoiceActivity.this,
									getString(R.string.common_input_reach_limit),
									Toast.LENGTH_LONG).show();
						}else{
							isPublishing = true;
							TaskUtil.executeProtocol(new PublishTask(),
									onPublishDone);
							showProgressLayer(getString(R.string.processing_reset));
						}
					}
				}
			} else {
				// When publishing is not enabled, the toasts explain which precondition failed: a
				// missing range first, then a missing category (mEntry of 0), then an over-long
				// repost.
				if (mRangeType == RANGE_NONE) {
					Toast.makeText(PublishInfoChoiceActivity.this,
							getString(R.string.publish_set_range_hint),
							Toast.LENGTH_LONG).show();
				} else {
					if (mEntry == RANGE_NONE) {
						Toast.makeText(PublishInfoChoiceActivity.this,
								getString(R.string.publish_choose_type_title),
								Toast.LENGTH_LONG).show();
					}
					
					if (!checkIfRepostLengthValid()) {
						Toast.makeText(PublishInfoChoiceActivity.this,
								getString(R.string.common_input_reach_limit),
								Toast.LENGTH_LONG).show();
					}
				}
			}
			
			break;
		case R.id.re_choice_type:
		{
			// The dialog lists the role-dependent categories from getUserTypes; whichButton
			// indexes into that array and indexes past its end are ignored, otherwise the picked
			// label is mapped to a category code.
			final String[] operateItems = getUserTypes();

			MMAlert.showAlert(PublishInfoChoiceActivity.this, null, operateItems, null, new MMAlert.OnAlertSelectId() {
				@Override
				public void onClick(int whichButton) {
					if (whichButton + 1 <= operateItems.length) {
						String itemText = "";
						for (int i = 0; i < operateItems.length; i++) {
							if (whichButton == i) {
								itemText = operateItems[whichButton];
							}
						}
						changeTypeByButtonText(itemText);
					}

				}
			});

			break;
		}
		case R.id.re_choice_range:
				// Whole-scope publishers choose classes or the school in the range chooser; other
				// users choose students from their own classes.
				if (mMyProfile
						.canPublishWholeScopeNote()) {
						entryRangeChooseActivity();
				} else {
					entryStudentsChooseActivity();
				}
			break;
		default:
			break;
		}
	}

	/**
	 * Notice is always the first entry; masters and admins add daily school, teachers add four
	 * class categories and nurse teachers add two nurse categories, so a teacher sees five items.
	 */
	private String[] getUserTypes() {
		List<String> operateList = new ArrayList<String>();
		operateList.add(getString(R.string.message_info_notice));
		if (mMyProfile.who == User.WHO_MASTER
				|| mMyProfile.who == User.WHO_ADMIN) {
			operateList.add(getString(R.string.message_info_dailyschool));

		} else if (mMyProfile.who == User.WHO_TEACHER) {
			operateList.add(getString(R.string.message_info_life));
			operateList.add(getString(R.string.message_info_game));
			operateList.add(getString(R.string.message_info_sport));
			operateList.add(getString(R.string.message_info_study));
		} else if (mMyProfile.who == User.WHO_NURSE_TEACHER) {
			operateList.add(getString(R.string.left_menu_str_food));
			operateList.add(getString(R.string.left_menu_str_health));
		}

		String[] operateItems = operateList.toArray(new String[operateList
				.size()]);
		return operateItems;
	}

	/**
	 * Maps a dialog label to the numeric category, the inverse of setTypeText; a label matching
	 * none of these leaves mEntry unchanged while the label text is still shown, and the send
	 * button is recoloured afterwards.
	 */
	public void changeTypeByButtonText(String text) {
		if (text.equals(getString(R.string.message_info_notice))) {
			mEntry = 1;
		} else if (text.equals(getString(R.string.message_info_dailyschool))) {
			mEntry = 2;
		} else if (text.equals(getString(R.string.message_info_life))) {
			mEntry = 3;
		} else if (text.equals(getString(R.string.message_info_game))) {
			mEntry = 4;
		} else if (text.equals(getString(R.string.message_info_sport))) {
			mEntry = 5;
		} else if (text.equals(getString(R.string.message_info_study))) {
			mEntry = 6;
		} else if (text.equals(getString(R.string.left_menu_str_food))) {
			mEntry = 10;
		} else if (text.equals(getString(R.string.left_menu_str_health))) {
			mEntry = 11;
		}  else if ("".equals(text) || text == null){
			mEntry = 0;
		} 
		mTvCheckedType.setText(text);
		syncPublishButton();
		
	}
	
	/**
	 * Shows the label for the current category, or the choose-category prompt for 0; codes outside
	 * the listed ones leave the label untouched.
	 */
	public void setTypeText() {
		
		switch (mEntry) {
		case 0:
			mTvCheckedType.setText(getString(R.string.publish_choose_type_title));
			break;
		case 1:
			mTvCheckedType.setText(getString(R.string.message_info_notice));
			break;
		case 2:
			mTvCheckedType.setText(getString(R.string.message_info_dailyschool));
			break;
		case 3:
			mTvCheckedType.setText(getString(R.string.message_info_life));
			break;
		case 4:
			mTvCheckedType.setText(getString(R.string.message_info_game));
			break;
		case 5:
			mTvCheckedType.setText(getString(R.string.message_info_sport));
			break;
		case 6:
			mTvCheckedType.setText(getString(R.string.message_info_study));
			break;
		case 10:
			mTvCheckedType.setText(getString(R.string.left_menu_str_food));
			break;
		case 11:
			mTvCheckedType.setText(getString(R.string.left_menu_str_health));
			break;
		}
	}

	/**
	 * Copies the argument into mRangeType only for the two whole-school range types; any other
	 * value leaves mRangeType as it is.
	 */
	private void updateMasterRange(int rangeType) {
		if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL
				|| rangeType == RANGE_TYPE_ALL_TEACHERS) {
			if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL) {
				mRangeType = RANGE_TYPE_ALL_IN_SCHOOL;
			} else if (rangeType == RANGE_TYPE_ALL_TEACHERS ) {
				mRangeType = RANGE_TYPE_ALL_TEACHERS;
			}
		}
	}

	/**
	 * Builds the range label and icon for the given type and recolours the send button. For school
	 * and teacher ranges the "item_id_all" sentinel shows the whole-school text when the profile
	 * may publish school notes, otherwise selected names are summarised with a role suffix.
	 */
	private void setPublishRange(int rangeType) {
		switch (rangeType) {
		case RANGE_TYPE_ALL_IN_SCHOOL:
		case RANGE_TYPE_ALL_TEACHERS: {
			updateMasterRange(rangeType);
			String names = "";
			if (mRangeIds != null && mRangeIds.size() > 0) {
			}
			if (mRangeIds.contains("item_id_all")) {
				if (mMyProfile.canPublishSchoolNote()) {
					if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL) {
						mTvCheckedNames
								.setText(getString(R.string.publish_range_all_in_school));
					} else {
						mTvCheckedNames
								.setText(getString(R.string.publish_range_all_teachers));
					}
				} else if (mMyProfile
						.canPublishGradeNote()) {
					if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL) {
					}
				}
			} else {
				// One selected id shows that user's full name, cut to 14 characters plus "..."
				// when longer, followed by the suffix for all members or teachers only.
				if (mRangeIds.size() == 1) {
					User user = UserDao.getUserByID(mRangeIds.get(0));
					if (user != null) {
						names += user.getFullName();
					}
					if (names.length() > 14) {
						names = names.substring(0, 14) + "...";
					}
					if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL) {
						names = names + "师生";
					} else {
						names = names + "老师";
					}
					EmotionManager.dealContent(mTvCheckedNames, names);
				} else if (mRangeIds.size() == 2) {
					for (String userId : mRangeIds) {
						User user = UserDao.getUserByID(userId);
						String sep = getString(R.string.common_item_splitter);
						if (user != null) {
							names += user.getFullName() + sep;
						}
					}
					names = names.substring(0, names.length() - 1);
					if (names.length() > 7) {
						names = names.substring(0, 7) + "...";
						if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL) {
							names = names + "2个班师生";
						} else {
							names = names + "2个班老师";
						}
					} else {
						if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL) {
							names = names + "师生";
						} else {
							names = names + "老师";
						}
					}
					EmotionManager.dealContent(mTvCheckedNames, names);
				} else if (mRangeIds.size() > 2) {
					for (String userId : mRangeIds) {
						User user = UserDao.getUserByID(userId);
						String sep = getString(R.string.common_item_splitter);
						if (user != null) {
							names += user.getFullName() + sep;
						}
					}
					names = names.substring(0, names.length() - 1);
					if (names.length() > 7) {
						names = names.substring(0, 7) + "...";
					}
					if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL) {
						names = names
								+ String.format("等%d个班师生", mRangeIds.size());
					} else {
						names = names
								+ String.format("等%d个班老师", mRangeIds.size());
					}
					if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL) {
						EmotionManager.dealContent(mTvCheckedNames, names);
					} else {
						EmotionManager.dealContent(mTvCheckedNames, names);
					}
				}
			}
		}
			break;
		// Each selected student is shown by full name, or by the raw id when the user is not found
		// locally, and the count suffix uses the total number of ids.
		case RANGE_TYPE_SPEC_STUDENTS:
		{
			String tempname = "";
			String sep = getString(R.string.common_item_splitter);
			for (String id : mRangeIds) {
				User user = UserDao.getUserByID(id);
				if (user != null) {
					tempname += user.getFullName() + sep;
				} else {
					tempname += id + sep;
				}
			}
			tempname = tempname.substring(0, tempname.length() - 1);
			if (tempname.length() > 7) {
				tempname = tempname.substring(0, 7) + "...";
			}
			tempname = tempname + String.format("等%d人", mRangeIds.size());
			EmotionManager.dealContent(mTvCheckedNames, tempname);
		}
			break;
		// Whole-scope publishers may not use a single-class range and this throws; for others a
		// known class turns the range into ALL_IN_CLASS, and an unknown class returns early
		// without updating icon or button.
		case RANGE_TYPE_SPEC_CLASS:
		{
			if (mMyProfile.canPublishWholeScopeNote()) {
				throw new HztException(HztException.CONTENT_ERROR,
						"master chose SPEC_CLASS:");
			} else {
				if(mRangeClass != null){
					mRangeType = RANGE_TYPE_ALL_IN_CLASS;
				}else{
					return;
				}
			}
		}
			break;
		case RANGE_TYPE_ALL_IN_CLASS:
		{
			// The whole-class label needs mRangeClass; a whole-scope profile reaches it only as a
			// nurse, otherwise this throws.
			if (mMyProfile.canPublishWholeScopeNote()
					&& !mMyProfile.isNurse()) {
				throw new HztException(HztException.CONTENT_ERROR,
						"master chose ALL_IN_CLASS");
			} else {
				String tempname = "";
				tempname += mRangeClass.name + "全班";
				EmotionManager.dealContent(mTvCheckedNames, tempname);
			}
		}
			break;
		}

		// The icon reflects the type passed in, pressed for any chosen range and normal for
		// RANGE_NONE.
		if (rangeType != RANGE_NONE) {
			mRangeIcon.setBackgroundResource(R.drawable.icon_range_pressed);
		} else {
			mRangeIcon.setBackgroundResource(R.drawable.icon_range_normal);
		}

		syncPublishButton();
	}

	/**
	 * Always returns true, so the send path is gated only by isPublishEnabled, the range check and
	 * the repost length check.
	 */
	private boolean checkPublishValid() {
		return true;
	}

	private boolean isMasterOrFormMaster() {
		return mMyProfile.isMaster() || mMyProfile.isFormMaster();
	}

	private void disableSmsMode() {
	}

	private void enableSmsMode() {
	}

	/**
	 * Range data for the note: to is the audience kind (1 or TO_CO_WORKER), abouts the selected
	 * ids and xrep the user id of the class or school the note goes through.
	 */
	private class NoteRangeInfo {
		int to;
		List<String> abouts;
		String xrep;
	}

	/**
	 * Translates mRangeType into NoteRangeInfo for PublishTask; an unset range or a range the
	 * profile's role may not use throws HztException, which ends the task with that error.
	 */
	private NoteRangeInfo getNoteRange() {
		NoteRangeInfo nri = new NoteRangeInfo();
		switch (mRangeType) {
		case RANGE_NONE:
			throw new HztException(HztException.CONTENT_ERROR,
					"RANGE not set but clicked Finish");

		case RANGE_TYPE_SPEC_CLASS:
		case RANGE_TYPE_ALL_IN_CLASS:
			if (mMyProfile.canPublishWholeScopeNote()) {
				throw new HztException(HztException.CONTENT_ERROR,
						"master chose ALL_IN_CLASS");
			}
			// Class ranges send through the class's own user id with no abouts list.
			nri.xrep = mRangeClass.userId;
			nri.to = 1;
			break;

		// The school is looked up from the profile's current school and its user id becomes xrep.
		case RANGE_TYPE_ALL_IN_SCHOOL: {
			School school = SchoolDao
					.getSchoolByID(mMyProfile.getCurrentSchoolId());
			nri.xrep = school.userId;
			nri.to = 1;
			// The "item_id_all" sentinel clears mRangeIds itself, so abouts is empty and the note
			// covers the whole school; otherwise abouts holds the selected ids.
			if (mRangeIds.contains("item_id_all")) {
				mRangeIds.clear();
			}
			nri.abouts = new ArrayList<String>(mRangeIds);
		}
		break;

		// The all-teachers range has no xrep; as above, the sentinel empties both mRangeIds and
		// abouts.
		case RANGE_TYPE_ALL_TEACHERS:
			nri.to = TO_CO_WORKER;
			if (mRangeIds.contains("item_id_all")) {
				mRangeIds.clear();
			}
			nri.abouts = new ArrayList<String>(mRangeIds);
			break;

		case RANGE_TYPE_SPEC_STUDENTS:
			if (mMyProfile.canPublishWholeScopeNote()) {
				throw new HztException(HztException.CONTENT_ERROR,
						"master chose SPEC_STUDENTS");
			}
			// A specific-students range needs at least one id and a class, whose user id becomes
			// xrep; an empty list throws.
			if (mRangeIds.size() > 0) {
				nri.to = 1;
				nri.xrep = mRangeClass.userId;
				nri.abouts = new ArrayList<String>(mRangeIds);
			} else {
				throw new HztException(HztException.CONTENT_ERROR,
						"mRangeStudentIds not set");
			}
			break;
		}
		return nri;
	}

	// 插入草稿
	private void insertDraftNote(int requestType, int entry, int to,
			String xrep, List<String> aboutList, String text, List<String> picUrls, String voicePath,
			int len, List<String> with, String atName, float longitude,
			float latitude, boolean isPrivate, Calendar userTime,
			boolean isDraft, int shareType, int smsType, long eventTime,
			List<String> options, boolean isCommentEnabled) {

		// Builds the draft note, stores it and its list entries in one transaction, then opens
		// MainBoardActivity with its ids and remembers the category in preferences. A repost uses
		// mEntry, the original's repostNoteId and the with argument; a normal post uses the entry
		// argument and the withPeople field.
		Note note = null;
		try {
			if (isRepost) {
				note = new Note(requestType, mEntry, to, xrep, aboutList,
						text, picUrls, voicePath, len, with, atName, longitude, latitude,
						isPrivate, userTime, repostNoteId, true, shareType,
						smsType, eventTime, options, isCommentEnabled,isNoteDeleted);
			} else {
				note = new Note(requestType, entry, to, xrep, aboutList, text,
						picUrls, voicePath, len, withPeople, atName, longitude, latitude, isPrivate,
						userTime, null, true, shareType, smsType, eventTime,
						options, isCommentEnabled,isNoteDeleted);
			}
			
		} catch (Exception e) {
			// Construction failures are wrapped with ERROR_FAILED_TO_SAVE_DRAFT so onPublishDone
			// shows the draft-save toast for them too.
			throw new HztException(ERROR_FAILED_TO_SAVE_DRAFT, e);
		}

		// Each store receives the same map: the note id plus a combined id derived by
		// MiscUtils.getCombinId from the creation time in milliseconds and the id; the combined id
		// is also passed to MainBoardActivity.
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", note.id);

		String combinId = MiscUtils.getCombinId(note.createAt
				.getTimeInMillis(), note.id);
		map.put("combinId", combinId);

		try {
			// Follows the begin, mark-successful, end pattern: an exception before
			// setTransactionSuccessful leaves the inserts uncommitted, and it is rethrown with the
			// draft-save error code after logging.
			HztApp.database.beginTransaction();

			NoteDao.insert(note);

			StoreMgr.openHomeStore().insertDraft(map);
			// The note is also listed among the user's own notes when its sender is the current
			// profile.
			if (note.senderId.equals(ProfileDao.getCurrent().id)) {
				StoreMgr.openMyNotesStore().insertDraft(map);
			}

			// The category-specific store is chosen from the mEntry field, not from the entry
			// argument.
			storeDraftBySubType(mEntry, map);

			if (note.isSecret) {
				StoreMgr.openPrivateNotesStore().insertDraft(map);
			}

			if (!note.isDraft()) {
				Profile profile = ProfileDao.getCurrent();
				if (profile != null) {
					StoreMgr.openUserNotesStore(profile.id).insertDraft(map);
				}
			}

			HztApp.database.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtils.e(TAG, "Save note draft failure", e);
			throw new HztException(ERROR_FAILED_TO_SAVE_DRAFT, e);
		} finally {
			HztApp.database.endTransaction();
		}
		// Runs only after the transaction has ended without error; it opens the main board with
		// the new note's ids and category and stores that category in the draft preferences.
		Intent mIt = new Intent(this, MainBoardActivity.class);
		mIt.putExtra("id", note.id);
		mIt.putExtra("combinId", combinId);
		mIt.putExtra("entry", mEntry);
		startActivity(mIt);
		SpfUtil sft = new SpfUtil(mActivity, "com.torlaren.minhang.draft");
		sft.putIntPrefs("com.torlaren.minhang.draft_entry", mEntry);
	}

	/**
	 * Category 1 goes to the notice store, 2 to daily school, 3 to 6 to class notes and 10 or 11
	 * to nurse notes; any other code adds no category-specific entry.
	 */
	private void storeDraftBySubType(int mEntry, Map<String, String> map) {
		switch (mEntry) {
		case 1:
			StoreMgr.openNoticeNotesStore(Note.NotesFromNotice)
					.insertDraft(map);
			break;
		case 2:
			StoreMgr.openDailySchoolNotesStore().insertDraft(map);
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			StoreMgr.openClassNotesStore().insertDraft(map);
			break;
		case 10:
		case 11:
			StoreMgr.openNurseNotesStore().insertDraft(map);
			break;
		default:
		}
	}

	/**
	 * Checks run in order: a range and a category are required; then a video with a path, or any
	 * selected image, is enough. Otherwise text must be non-blank in text state, or a recording
	 * with a path and positive length in voice state. An empty repost gets a fixed placeholder, so
	 * a repost with no comment still counts as text.
	 */
	private boolean isPublishEnabled() {
		if (mRangeType == RANGE_NONE
				|| mEntry == 0) {
			return false;
		} else if (isVideo && mVideoPath != null) {
			return true;
		} else if (mSelectedImages.size() > 0) {
			return true;
		} else {
			String text;
			if (isRepost) {
				text = mMessageView.getText().toString();
				if("".equals(text))
					text += "(转发)";
			} else {
				text = mMessageTextView.getText().toString();
			}
			text = text.trim();
			// mSmsNotiType of 1 or 2 makes text longer than maxSmsLength disable publishing before
			// the text and voice checks run.
			if ((mSmsNotiType == 1
					|| mSmsNotiType == 2)
					&& maxSmsLength < text.length()) {
				return false;
			} else if (text != null && text.length() != 0
					&& inputState == STATE_TEXT) {
				return true;
			} else if (mRecordTempPath != null && mRecordTempPath.length() > 0
					&& mRecordTime > 0 && inputState != STATE_TEXT) {
				return true;
			}
		}
		return false;
	}

	private class InputTextChangeWatcher implements TextWatcher {
		private PublishInfoChoiceActivity activity;

		public InputTextChangeWatcher(PublishInfoChoiceActivity activity) {
			this.activity = activity;

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			
			// In repost mode a toast appears once the text reaches REPOST_MSG_MAX_LENGTH, then the
			// counter is recomputed; every edit ends by recolouring the send button.
			String name = s.toString();
			if(isRepost){
				if (name != null && name.length() > 0
						&& name.length() >= REPOST_MSG_MAX_LENGTH) {
					Toast toast = Toast.makeText(activity,
							R.string.common_input_reach_limit, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, -100);
					toast.show();
				}
				checkIfRepostLengthValid();
				
			}
			if (mSmsNotiType == 1
					|| mSmsNotiType == 2) {

				String text = mMessageView.getText().toString();
				text.trim();
				if (maxSmsLength < text.length()) {
				}
			}

			syncPublishButton();
		}
	}

	/**
	 * Only the label colour changes; the send area stays clickable and onClick checks
	 * isPublishEnabled again, showing the reason when it fails.
	 */
	private void syncPublishButton() {
		if (isPublishEnabled() && mRangeType != RANGE_NONE) {

			mSendText.setTextColor(getResources().getColor(R.color.white));
		} else {
			
			mSendText.setTextColor(getResources().getColor(R.color.light_gray));
		}
		
	}

	/**
	 * Flattens the chooser's map into mRangeIds: a school-wide key sets ALL_IN_SCHOOL with no ids.
	 * Otherwise each class adds its selected members, or the class's own user id when its list is
	 * empty, missing or holds the whole-class sentinel, and sentinels are removed. For example
	 * {c1:[u1,u2], c2:[sentinel]} gives u1, u2 and c2's user id; mRangeType changes only in the
	 * school-wide case.
	 */
	private void updateRangeIdFromMap(Map<String, List<String>> map) {
		mRangeIds.clear();
		if (map != null && map.size() > 0) {

			if (map.containsKey("item_id_all_in_school")) {
				mRangeType = RANGE_TYPE_ALL_IN_SCHOOL;
			} else {
				for (String clsId : map.keySet()) {
					List<String> v = map.get(clsId);
					if (v != null
							&& v.size() > 0
							&& !v.contains("item_id_all_in_class")) {
						mRangeIds.addAll(v);
					} else {
						ClassEntity c = ClassDao.getClassById(clsId);
						if (c != null) {
							mRangeIds.add(c.userId);
						}
					}
				}

				mRangeIds.remove("item_id_all_in_class");
				mRangeIds.remove("item_id_all_in_school");
				mRangeIds.remove("item_id_all_teachers");
			}

		}
	}
	
	

	/**
	 * Runs on every resume, including after returning from the choosers, before onActivityResult's
	 * state has been redrawn again.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// A non-whole-scope user with no class yet gets the first class in chargeOf and mRangeType
		// reset to 0, so a range still has to be chosen before sending.
		if (!mMyProfile.canPublishWholeScopeNote()
				&& mRangeClass == null) {
			if (mMyProfile.chargeOf != null && mMyProfile.chargeOf.size() > 0) {
				mRangeClass = ClassDao.getClassByUserId(mMyProfile.chargeOf
						.get(0));
				mRangeType = 0;
			} else {
				mRangeType = 0;
			}
			if (mRangeType == RANGE_TYPE_SPEC_CLASS && mRangeClass == null) {
				mRangeType = 0;
			}
		}
		
		//如果是老师 初始化返回的班级
		if(mMyProfile.chargeOf != null && mMyProfile.chargeOf.size() > 0) {
			mRangeClassList.clear();
			for(String classUserId: mMyProfile.chargeOf) {
				ClassEntity classEntity = ClassDao.getClassByUserId(classUserId);
				mRangeClassList.add(classEntity);
			}
		}
		
		// Redraws the range label and send button for any range already chosen.
		if (mRangeType != RANGE_NONE) {
			setPublishRange(mRangeType);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Mirrors the restore in onCreate: the class is saved by id only, the range map only when
		// present and the images as JSON only when any are selected.
		if (outState != null) {
			outState.putInt(SAVED_BUNDLE_KEY_PUBLISH_TYPE, mPublishType);
			outState.putInt(SAVED_BUNDLE_KEY_NOTE_ENTRY, mEntry);
			outState.putBoolean(SAVED_BUNDLE_KEY_IS_VIDEO, isVideo);
			
			outState.putInt(SAVED_BUNDLE_KEY_INPUT_STATE, inputState);
			outState.putInt(SAVED_BUNDLE_KEY_RANGE_TYPE, mRangeType);
			outState.putStringArrayList(SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST, mRangeIds);
			if (mRangeClass != null) {
				outState.putString(SAVED_BUNDLE_KEY_RANGE_CLASS_ID, mRangeClass.id);
			}
			if (mMasterRangeMap != null) {
				outState.putSerializable(SAVED_BUNDLE_KEY_RANGE_MAP, (Serializable)mMasterRangeMap);
			}
			outState.putString(SAVED_BUNDLE_KEY_VIDEO_PATH, mVideoPath);
			outState.putInt(SAVED_BUNDLE_KEY_RECORD_TIME, mRecordTime);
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
	 * Runs through TaskUtil.executeProtocol and stores the post as a draft note. The request type
	 * is picked in order: 10 for a video with a path, 2 for images, 17 for a voice recording in
	 * voice state, otherwise 1 for text; so images plus a video path without the video flag give
	 * 2.
	 */
	private class PublishTask extends AbstractTask {
		@Override
		public void execute() throws Exception {
			
			String text;
			if (isRepost) {
				text = mMessageView.getText().toString();
			} else {
				text = mMessageTextView.getText().toString();
			}
			// 执行去掉后面空格的操作
			text = StringUtil.trimEnd(text);
			int shareType = 0;
			boolean isPrivate = false;
			int dstEntry = mEntry;
			// The comment flag is read from the toggle at send time.
			boolean isCommentEnabled = mMasterCommentSwitchCheckBox.isChecked();
			long eventTime = 0;
			List<String> options = new ArrayList<String>();
			int requestType = 1;
			if (isVideo && mVideoPath != null && mVideoPath.length() != 0) {
				requestType = 10;
			} else if (mSelectedImages.size() > 0) {
				requestType = 2;
			} else if (mRecordTempPath != null &&  mRecordTempPath.length() > 0  && mRecordTime > 0 && inputState != STATE_TEXT) {
				requestType = 17;
			}
			
			// A usable voice recording replaces the text with null; otherwise the recording path
			// and length are cleared so the note carries no audio.
			if ((mRecordTempPath != null && mRecordTempPath.length() > 0  && mRecordTime > 0 && inputState != STATE_TEXT)) {
				text = null;
			} else {
				mRecordTempPath = null;
				mRecordTime = 0;
			}
			
			// getNoteRange can throw for an unset or disallowed range, which ends the task before
			// anything is stored.
			NoteRangeInfo nri = getNoteRange();
			List<String> picUrls = new ArrayList<String>();
			// A video post sends its video path as the only media entry; otherwise each image's
			// actualPath is sent in selection order.
			if(requestType == 10) {
				picUrls.add(mVideoPath);
			} else {
				for (ImageEntry ie : mSelectedImages) {
					picUrls.add(ie.actualPath);
				}
			}
			if (isPrivate) {
				insertDraftNote(
						requestType,
						dstEntry,
						1, null, nri.abouts, text, picUrls, mRecordTempPath, mRecordTime, withPeople, atName, longitude, latitude, isPrivate,
						Calendar.getInstance(),
						true, shareType, mSmsNotiType, eventTime, options, isCommentEnabled);
			} else if (isRepost) {
				// A repost is stored as type 18 with the range info but no media, voice, location
				// or options.
				insertDraftNote(
						18,
						dstEntry, nri.to, nri.xrep, nri.abouts, text, null,
						null, 0, null, null, 0, 0, isPrivate, Calendar.getInstance(),
						true, shareType, 0,
						0, null, isCommentEnabled);
			} else {
				insertDraftNote(
						requestType,
						dstEntry,
						nri.to, nri.xrep, nri.abouts, text, picUrls, mRecordTempPath, mRecordTime, withPeople, atName, longitude, latitude, isPrivate,
						Calendar.getInstance(),
						true, shareType, mSmsNotiType, eventTime, options, isCommentEnabled);
			}
			// The publish service is started only after insertDraftNote has committed the draft.
			HztApp.startPublishService();
		}
	}

	/**
	 * On code 0 it hides the keyboard, returns "close" to the caller and finishes; on the
	 * draft-save error it reports the exception and shows a toast. isPublishing is reset in every
	 * case so the user can try again.
	 */
	private TaskUtil.ProtocolCompletion onPublishDone = new TaskUtil.ProtocolCompletion() {
		@Override
		public void onComplete(int code, HztException exception) {
			closeLoadingLayer();
			if (code == 0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mMessageView.getWindowToken(), 0);
				Intent intent = new Intent();
				intent.putExtra("com.torlaren.minhang.yuan.String", "close");
				setResult(RESULT_OK, intent);
				finish();
			} else {

				if (code == ERROR_FAILED_TO_SAVE_DRAFT) {
					UmengAnalyticsUtil.errorReport(exception);
					activityToast.show(R.string.publish_failed_to_save_draft,
							Toast.LENGTH_SHORT);
				}
			}
			isPublishing = false;
		}
	};

	/**
	 * For a video post with a path it shows the thumbnail scaled so its longer side is 160dp and
	 * the shorter side at least 30dp. For example, with 160dp equal to 480px, a 1080x1920 frame
	 * gives 270x480. Without a frame, for instance when frame extraction is unsupported, a 160dp
	 * gray square is shown; with no path the preview is hidden.
	 */
	public void updateVideo() {
		if (isVideo) {
			if (mVideoPath != null && mVideoPath.length() > 0) {
				mVideoViewContainer.setVisibility(View.VISIBLE);
				int maxSize = ViewUtils.dipToPx(this, 160);

				Bitmap bitmap = null;
				if (SystemUtil.isSupportGetVideoFrame()) {
					bitmap = VideoUtil.getVideoFileBitmap(mVideoPath, false);
				}
				ViewGroup.LayoutParams params = mVideoThumbnail
						.getLayoutParams();
				if (bitmap != null) {
					if (bitmap.getHeight() > bitmap.getWidth()) {
						int maxWidth = bitmap.getWidth() * maxSize
								/ bitmap.getHeight();
						if (maxWidth < ViewUtils.dipToPx(this, 30)) {
							maxWidth = ViewUtils.dipToPx(this, 30);
						}
						params.width = maxWidth;
						params.height = maxSize;
					} else {
						int maxHeight = bitmap.getHeight() * maxSize
								/ bitmap.getWidth();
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

	private void chooseImage(int dest) {
		Intent intent = new Intent(this, ImageChooseActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.Type", dest);
		intent.putExtra("com.torlaren.minhang.yuan.flag", false);
		int flag = 0;
		if (mPublishType == 2) {
			flag |= CameraActivity.FLAG_CAMCORDER_ONLY;
		} else if (mPublishType == 1) {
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
		startActivityForResultWithTitle(intent, REQUEST_CHOOSE_IMAGE, this.curTitle, this.curTitlePicId);
	}

	/**
	 * The string is an ImageEntry in JSON form; the decoded entry is appended after any images
	 * already selected.
	 */
	private void addFilteredImage(String filteredImageString) {
		ImageEntry ie = ImageEntry.fromJson(filteredImageString);
		mSelectedImages.add(ie);
	}

	/**
	 * Opens the class or school range chooser with the current choice preselected: the saved map
	 * when there is one, otherwise the selected ids. An empty school or teacher range sends the
	 * "item_id_all" sentinel, and a single-class range sends its class id. Student selection is
	 * allowed only for whole-scope publishers with a whole-school range, and the images travel
	 * along as JSON.
	 */
	private void entryRangeChooseActivity() {
		Intent intent = new Intent(this, PublishInfoRangeActivity2.class);
		if (mMyProfile.canPublishWholeScopeNote()
				&& (mRangeType == RANGE_TYPE_ALL_IN_SCHOOL)) {
			intent.putExtra("com.torlaren.minhang.select.student", true);
		} else {
			intent.putExtra("com.torlaren.minhang.select.student", false);
		}
		intent.putExtra("com.torlaren.minhang.yuan.Type", PublishInfoRangeActivity2.TYPE_CLASS);
		intent.putExtra("com.torlaren.minhang.yuan.Int",
				mRangeType);

		if (mMasterRangeMap != null) {
			intent.putExtra(EXTRA_RANGE_ID_MAP,
					(Serializable) mMasterRangeMap);
		} else {
			ArrayList<String> tmpIds = new ArrayList<String>();
			switch (mRangeType) {
			case RANGE_TYPE_ALL_IN_SCHOOL:
			case RANGE_TYPE_ALL_TEACHERS:
				if (mRangeIds != null && mRangeIds.size() > 0) {
					tmpIds.addAll(mRangeIds);
				} else {
					tmpIds.add("item_id_all");
				}
				break;
			case RANGE_TYPE_SPEC_CLASS:
				if (mRangeClass != null) {
					tmpIds.add(mRangeClass.id);
				}
				break;
			}
			intent.putStringArrayListExtra(PublishInfoChoiceActivity.EXTRA_RANGE_ID_LIST,
					tmpIds);
		}
		if (mSelectedImages != null && mSelectedImages.size() > 0) {
			ArrayList<String> imagesArray = new ArrayList<String>();
			for (ImageEntry i : mSelectedImages) {
				imagesArray.add(i.toJson());
			}
			intent.putExtra(PublishInfoChoiceActivity.EXTRA_RANGE_IMAGE_LIST,
					imagesArray);
		}
		this.startActivityForResultWithTitle(intent, REQUEST_CHOOSE_RANGE, curTitle, curTitlePicId);
	}

	/**
	 * Opens the student chooser, preselecting the current ids for class and student ranges, along
	 * with the current class id and the ids of the classes this user is in charge of.
	 */
	private void entryStudentsChooseActivity() {

		ArrayList<String> tmpIds = new ArrayList<String>();
		switch (mRangeType) {
		case RANGE_TYPE_ALL_IN_CLASS:
			tmpIds.addAll(mRangeIds);
			break;
		case RANGE_TYPE_SPEC_STUDENTS:
			tmpIds.addAll(mRangeIds);
			break;
		}
		Intent intent = new Intent(this, PublishInfoRangeActivity2.class);
		if (mRangeClass != null) {
			intent.putExtra("com.torlaren.minhang.yuan.String",
					mRangeClass.id);
		}
		intent.putExtra("com.torlaren.minhang.yuan.Type", PublishInfoRangeActivity2.TYPE_STUDENTS);
		intent.putStringArrayListExtra(PublishInfoChoiceActivity.EXTRA_RANGE_ID_LIST,
				tmpIds);
		intent.putStringArrayListExtra("publish.range_class_id_list", (ArrayList<String>)getMyClassUserId());
		if (mSelectedImages.size() > 0) {
			ArrayList<String> imagesArray = new ArrayList<String>();
			for (ImageEntry i : mSelectedImages) {
				imagesArray.add(i.toJson());
			}
			intent.putExtra(PublishInfoChoiceActivity.EXTRA_RANGE_IMAGE_LIST,
					imagesArray);
		}
		this.startActivityForResultWithTitle(intent, REQUEST_CHOOSE_RANGE, curTitle, curTitlePicId);
	}
	
	/**
	 * Collects the id of each class in mRangeClassList, which onResume fills from the profile's
	 * chargeOf list; empty when no classes are loaded.
	 */
	private List<String> getMyClassUserId() {
		List<String> classIdList = new ArrayList<String>();
		if(mRangeClassList != null && mRangeClassList.size() > 0) {
			for (ClassEntity classEntity : mRangeClassList) {
				classIdList.add(classEntity.id);
			}
		}
		return classIdList;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, so cancelling a chooser keeps the earlier
		// choice.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CHOOSE_RANGE:
				if (data != null) {
					Bundle extras = data.getExtras();
					// A map result replaces the ids through updateRangeIdFromMap and keeps the map
					// for the next chooser visit.
					if (extras.containsKey(PublishInfoChoiceActivity.EXTRA_RANGE_ID_MAP)) {
						mMasterRangeMap = (Map<String, List<String>>) data
								.getSerializableExtra(PublishInfoChoiceActivity.EXTRA_RANGE_ID_MAP);
						updateRangeIdFromMap(mMasterRangeMap);
					} else {
						// A list result clears the map and sentinels decide the range in order:
						// whole class keeps the ids, all teachers and whole school clear them,
						// "item_id_all" keeps them with the returned type, selectType 2 means
						// specific students, a single-class range reloads its class, otherwise the
						// returned type (default ALL_IN_SCHOOL) is used. For example
						// ["item_id_all_teachers", "u1"] gives ALL_TEACHERS with no ids.
						mMasterRangeMap = null;
						List<String> selected = extras
								.getStringArrayList(EXTRA_RANGE_ID_LIST);
						int selectType = data.getIntExtra("com.torlaren.minhang.yuan.Type",
								0);
						int rangeType = data.getIntExtra("com.torlaren.minhang.yuan.Int",
								RANGE_TYPE_ALL_IN_SCHOOL);
						String classId = data.getStringExtra("com.torlaren.minhang.class_id");
						if (classId != null && !"".equals(classId)) {
							mRangeClass = ClassDao.getClassById(classId);
						}
						if (selected
								.contains("item_id_all_in_class")) {
							mRangeIds.clear();
							mRangeIds.addAll(selected);
							mRangeType = RANGE_TYPE_ALL_IN_CLASS;
						} else if (selected
								.contains("item_id_all_teachers")) {
							mRangeIds.clear();
							mRangeType = RANGE_TYPE_ALL_TEACHERS;
						} else if (selected
								.contains("item_id_all_in_school")) {
							mRangeIds.clear();
							mRangeType = RANGE_TYPE_ALL_IN_SCHOOL;
						} else if (selected
								.contains("item_id_all")) {
							mRangeIds.clear();
							mRangeIds.addAll(selected);
							mRangeType = rangeType;
						} else if (selectType == 2) {
							mRangeType = RANGE_TYPE_SPEC_STUDENTS;
							mRangeIds.clear();
							mRangeIds.addAll(selected);
						} else if (mRangeType == RANGE_TYPE_SPEC_CLASS) {
								mRangeClass = ClassDao.getClassById(classId);
								
								if(mRangeClass == null){
									mRangeType = RANGE_NONE;
								}
						} else {
							mRangeIds.clear();
							mRangeIds.addAll(selected);
							mRangeType = rangeType;
						}
					}
					// The label and button are redrawn after every range result.
					setPublishRange(mRangeType);
				}
				break;
			case REQUEST_VIDEO_VIEW:
				// The video viewer's flag means the video was deleted, which clears the path and
				// hides the preview.
				boolean isDelete = data.getBooleanExtra(
						"com.torlaren.minhang.yuan.flag", false);
				if (isDelete) {
					mVideoPath = null;
					updateVideo();
				}
				setPublishRange(mRangeType);
				break;
			case REQUEST_CHOOSE_IMAGE:
				if (data != null) {
					String path = data
							.getStringExtra("com.torlaren.minhang.yuan.String");
					int type = data.getIntExtra("com.torlaren.minhang.yuan.Type",
							-1);
					// Only the listed image destinations are accepted; a video result replaces all
					// selected images, while an image result drops any video path and appends the
					// image.
					if (path != null && path.length() > 0
							&& (type == ImageChooseActivity.IMAGE_DEST_PUBLISH || type == ImageChooseActivity.IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY || type == ImageChooseActivity.IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY)) {
						isVideo = data.getBooleanExtra(
								"com.torlaren.minhang.yuan.flag", false);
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
				setPublishRange(mRangeType);
				break;
			// Filter and album results replace the whole image list with the returned entries and
			// drop any video.
			case REQUEST_FILTER_IMAGE:
			case REQUEST_SELECT_IMAGE_FROM_ALBUM:
				if (isVideo) {
					isVideo = false;
					mVideoPath = null;
				}
				ArrayList<String> filterImageResult = data
						.getStringArrayListExtra("com.torlaren.minhang.filter_image_list");
				mSelectedImages.clear();
				mSelectedImages.addAll(ImageEntry.parseFilterStringList(filterImageResult));
				setPublishRange(mRangeType);
			}

		}

	}


	// 录音放音
	private MediaPlayer mediaPlayer;
	/**
	 * Countdown runnable for the current playback; kept so it can be cancelled before a new one
	 * starts and in onDestroy.
	 */
	private Runnable updatePlayTimeTask;

	/**
	 * Cancels any earlier countdown so only one runs, then shows remaining seconds each second as
	 * (duration - position) / 1000 with integer division; for example 5400 ms and a 1000 ms
	 * position shows 4. At 0 it shows the recorded length and stops rescheduling, and it also
	 * stops once the player has been released.
	 */
	private void recorderPlayUI() {// 放音时更新倒计时UI

		if (updatePlayTimeTask != null) {
			handler.removeCallbacks(updatePlayTimeTask);
			updatePlayTimeTask = null;
		}
		updatePlayTimeTask = new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null) {
					int current = (mediaPlayer.getDuration() - mediaPlayer
							.getCurrentPosition()) / 1000;
					if (current == 0) {
						// 播放完毕后
						mRecordTimeTv.setText(String.valueOf(mRecordTime + "秒"));
					} else {
						mRecordTimeTv.setText(String.valueOf(current + "秒"));
						handler.postDelayed(updatePlayTimeTask, 1000);
					}
				}
			}
		};
		handler.post(updatePlayTimeTask);
	}

	/**
	 * Releases any earlier player, then creates one from the recording path parsed as a Uri;
	 * MediaPlayer.create returns null when it cannot prepare the source, which shows the
	 * play-failure toast.
	 */
	private void recorderPlay() {
		Uri uri = Uri.parse(mRecordTempPath);
		mediaPlayReset();
		mediaPlayer = MediaPlayer.create(this, uri);

		if (mediaPlayer != null) {// 放音
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.start();
			recorderPlayUI();

		} else {
			activityToast.show(R.string.voice_play_fail, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Resets and releases the player and restores the recorded length in the time label.
	 */
	private void mediaPlayReset() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			mRecordTimeTv.setText(String.valueOf(mRecordTime + "秒"));
		}
	}

	/**
	 * Releasing on completion leaves mediaPlayer null, so the next tap goes through recorderPlay
	 * and starts from the beginning.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mediaPlayRelease();
	}

	/**
	 * The pending countdown is removed before the player is released so no callback runs after the
	 * activity is gone.
	 */
	@Override
	protected void onDestroy() {
		if (updatePlayTimeTask != null) {
			handler.removeCallbacks(updatePlayTimeTask);
			updatePlayTimeTask = null;
		}
		mediaPlayRelease();
		super.onDestroy();
	}

	/**
	 * Stops the player if still playing, releases it and shows the recorded length again.
	 */
	private void mediaPlayRelease() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
			mRecordTimeTv.setText(String.valueOf(mRecordTime + "秒"));
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtils.d(TAG, "voice error!");
		return false;
	}

	/**
	 * Switches the screen to voice display: the edit box is hidden and, for recordings of at least
	 * one second, the play button is widened according to the length and the length is shown.
	 */
	private void setRecordStopUI() {
		isRecoding = false;
		inputState = STATE_VOICE_RECORD;
		if (mRecordTime >= 1) {
			mMessageView.setVisibility(View.GONE);
			mVoiceLabel.setVisibility(View.VISIBLE);
			mVoicePlayButton.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams para = mVoicePlayButton
					.getLayoutParams();
			para.width = ViewUtils.setUpPlayButtonWidthByTime(this, mRecordTime);
			mVoicePlayButton.setLayoutParams(para);
			mRecordTimeTv.setText(String.valueOf(mRecordTime + "秒"));
		}

	}
	
	/**
	 * Sizes the preview from the screen: the container width is 73% of the display width less its
	 * side margins, and two static ImageUtil sizes are set that other code reading them will also
	 * see. For example, a 1080x1920 display with 30px margins gives 744 wide, a 600 max photo
	 * height (31.25% of 1920) and a timeline photo width of 732.
	 */
	private void calcImageSize() {
		int displayWidth = ViewUtils.getDisplayWidth(mActivity);
		int autherPhotoWidth = 0;

		RelativeLayout photoContainer = mPhotoContainer;

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) photoContainer
				.getLayoutParams();
		int marginAll = lp.rightMargin + autherPhotoWidth
				+ lp.leftMargin;
		photoContainerWidth = (int) ((displayWidth - marginAll) * 0.73f);
		ImageUtil.MAX_PHOTO_SHOW_HEIGHT = (int) (ViewUtils.getDisplayHeight(mActivity) * 0.3125f);
		int photoWrapperWidth = 12;
		ImageUtil.HOME_TIMELINE_PHOTO_WIDTH = photoContainerWidth
				- photoWrapperWidth;

		isCalcPhotoWidth = true;
	}
	
	/**
	 * Width and height in pixels for the photo grid or a single photo.
	 */
	public class CurrentImageContainer {
		public int height;
		public int width;
	}

	/**
	 * Scales the longer side down to ImageUtil.MAX_PHOTO_SHOW_HEIGHT keeping the aspect ratio, and
	 * keeps smaller images at their own size; for example a 600 limit turns 1200x800 into 600x400,
	 * and square images take the first branch.
	 */
	public CurrentImageContainer getOnePictSize(
			ImageUtil.Image image) {

		CurrentImageContainer cImageContainer = new CurrentImageContainer();
		
		if (image.picWidth >= image.picHeight) {

			if (image.picWidth > ImageUtil.MAX_PHOTO_SHOW_HEIGHT) {

				cImageContainer.width = ImageUtil.MAX_PHOTO_SHOW_HEIGHT;
				cImageContainer.height = (int) (ImageUtil.MAX_PHOTO_SHOW_HEIGHT
						* 1.0f * image.picHeight / image.picWidth);

			} else {
				cImageContainer.width = image.picWidth;
				cImageContainer.height = image.picHeight;
			}

		} else if (image.picWidth < image.picHeight) {

			if (image.picHeight > ImageUtil.MAX_PHOTO_SHOW_HEIGHT) {
				cImageContainer.height = ImageUtil.MAX_PHOTO_SHOW_HEIGHT;
				cImageContainer.width = (int) (ImageUtil.MAX_PHOTO_SHOW_HEIGHT
						* 1.0f * image.picWidth / image.picHeight);

			} else {
				cImageContainer.width = image.picWidth;
				cImageContainer.height = image.picHeight;
			}
		}
		return cImageContainer;
	}

	/**
	 * Grid size by image count, using a 10px gap: one image uses its own scaled size, two or three
	 * share a single row height, four form a square of two columns, five and six a full-width
	 * block, and any other count, zero included, a full-width square. For example a 744 width with
	 * two images gives 489 wide and 241 high.
	 */
	private CurrentImageContainer getPhotoContainerHeight(
			List<ImageUtil.Image> images,
			int photoContainerWidth) {
		int photoMargin = 10;
		CurrentImageContainer cImageContainer = new CurrentImageContainer();

		CurrentImageContainer result;
		switch (images.size()) {
			case 1:
				ImageUtil.Image im0 = images.get(0);
				cImageContainer = getOnePictSize(im0);
				result = cImageContainer;
				break;
			case 2:
				cImageContainer.height = (photoContainerWidth - 20) / 3;
				cImageContainer.width = (photoContainerWidth - photoMargin) * 2
						/ 3;
				result = cImageContainer;
				break;
			case 3:
				// 高度和两列时一致
				cImageContainer.height = (photoContainerWidth - 20) / 3;
				cImageContainer.width = photoContainerWidth;
				result = cImageContainer;
				break;
			case 4:
				// 高度与宽度一致
				cImageContainer.height = (photoContainerWidth - photoMargin)
						* 2 / 3;
				cImageContainer.width = (photoContainerWidth - photoMargin)
						* 2 / 3;
				result = cImageContainer;
				break;
			case 5:
				// 高度和3列时一致
				cImageContainer.height = (photoContainerWidth - photoMargin)
						* 2 / 3;
				cImageContainer.width = photoContainerWidth;
				result = cImageContainer;
				break;
			case 6:
				// 高度和3列时一致
				cImageContainer.height = (photoContainerWidth - photoMargin)
						* 2 / 3;
				cImageContainer.width = photoContainerWidth;
				result = cImageContainer;
				break;
			default:
				// 大于6张图片
				// 高度宽度一致。
				cImageContainer.height = photoContainerWidth;
				cImageContainer.width = photoContainerWidth;
				result = cImageContainer;
				break;
		}
		
		return result;
	}

	/**
	 * Columns by image count: 1 for one image, 2 for two or four so they form even rows, 3 for
	 * every other count, zero included.
	 */
	private int getProperNumColumns(List<ImageUtil.Image> images) {
		int i;
		switch (images.size()) {
			case 1:
				i = 1;
				break;
			case 2:
			case 4:
				i = 2;
				break;
			default:
				i = 3;
				break;
		}
		return i;
	}

	/**
	 * Lets the grid's adapter release its photos before the grid is cleared.
	 */
	private void cleanPhotoGridView(GridView gv) {
		TimelinePhotoAdapter adapter = (TimelinePhotoAdapter) gv
				.getAdapter();
		if (adapter != null) {
			adapter.cleanPhotoes();
		}
	}
	
	/**
	 * Shows the media preview only for image (2) and video (10) requests; any other type hides the
	 * container and clears the grid's adapter.
	 */
	private void doPhoto() {
		RelativeLayout photoContainer = mPhotoContainer;

		TimeNoteItemViewHolder.PhotoHolder photoHolder = new TimeNoteItemViewHolder.PhotoHolder();
		photoHolder.photoGv = (GridView)mPhotoContainer.findViewById(R.id.photo_grid);
		if (requestType == 2 || requestType == 10) {

			GridView gv = photoHolder.photoGv;
			List<ImageUtil.Image> images = getImages();

			int i = ImageUtil.HOME_TIMELINE_PHOTO_WIDTH;

			CurrentImageContainer mCurrentImageContainer
					= new CurrentImageContainer();

			if (images != null) {
				mCurrentImageContainer = getPhotoContainerHeight(
						images, photoContainerWidth);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						mCurrentImageContainer.width,
						mCurrentImageContainer.height);
				gv.setLayoutParams(lp);
			}

			RelativeLayout.LayoutParams videolp = new RelativeLayout.LayoutParams(50, 50);
			videolp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

			photoContainer.setVisibility(View.VISIBLE);

			int photoMargin = 10;
			if (images != null) {
				gv.setNumColumns(getProperNumColumns(images));
			}
			// Vertical spacing is used only when more than three images fill several rows,
			// horizontal spacing only when there is more than one image.
			if (images != null && images.size() > 3) {
				gv.setVerticalSpacing(photoMargin);
			} else {
				gv.setVerticalSpacing(0);
			}

			if (images != null && images.size() > 1) {
				gv.setHorizontalSpacing(photoMargin);
			} else {
				gv.setHorizontalSpacing(0);
			}

			if (images != null) {
				// The adapter gets the computed cell width and a flag marking video content; the
				// note's id is handed over only when the profile may delete pictures on that note.
				PublishPhotoAdapter adapter = new PublishPhotoAdapter(images,
						mActivity, mCurrentImageContainer.width,
						requestType == 10, true, true);
				Profile profile = ProfileDao.getCurrent();
				if (profile != null && profile.canDeleteNotePicture(note)) {
					adapter.setOpNoteId(note.id);
				}
				gv.setAdapter(adapter);
			} else {
				gv.setAdapter(null);
			}

		} else {

			photoContainer.setVisibility(View.GONE);
			cleanPhotoGridView(photoHolder.photoGv);
			photoHolder.photoGv.setAdapter(null);

		}
	}
	
	/**
	 * Builds preview image data from picUrls: a video reads its pixel size, falling back to the
	 * camera defaults when none is found, and an image is loaded through ImageUtil.compressPicture
	 * with 512000L as its size argument. A failed decode or a zero width or height throws
	 * HztException.
	 */
	public ArrayList<ImageUtil.Image> getImages() {
		ArrayList<ImageUtil.Image> images = new ArrayList<ImageUtil.Image>();
		if (picUrls != null) {
			for (String url : picUrls) {
				ImageUtil.Image image;
				if (requestType == 10) {
					VideoUtil.Size size = VideoUtil.getVideoSize(url);
					int picWidth;
					int picHeight;
					if (size != null) {
						picWidth = size.width;
						picHeight = size.height;
					} else {
						picWidth = CameraActivity.mVideoDefaultWidth;
						picHeight = CameraActivity.mVideoDefaultHeight;
					}
					if(picWidth == 0 || picHeight == 0){
						throw new HztException(HztException.BAD_PROTOCOL_PARAM, "No video size info.");
					}
					image = new ImageUtil.Image(url, picWidth, picHeight);
					images.add(image);
				} else if (requestType == 2) {
					image = ImageUtil.compressPicture(url, 512000L);
					if (image == null) {// compress failed
						throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
					}
					if(image.picWidth == 0 || image.picHeight == 0){
						throw new HztException(HztException.BAD_PROTOCOL_PARAM,  "picWidth or picHeight can't be 0");
					}
					images.add(image);
				}
			}
		}

		return images;
	}
}
