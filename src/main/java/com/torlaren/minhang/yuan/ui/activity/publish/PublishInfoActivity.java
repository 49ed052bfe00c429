/*
 * Lets the user compose a post and then hands it to a choice screen for the audience and a
 * preview. A post holds text with emoji, images (the pickers and camera refuse to open at nine), a
 * single video, or a recorded voice clip. onCreate reads the intent extras, builds the title bar,
 * bottom menu and content views, then restores any saved draft. Results from the picker, filter,
 * viewer and choice activities come back through onActivityResult, which rewrites mSelectedImages,
 * isVideo/mVideoPath and the range fields. onResume then redraws either the video preview or the
 * image grid. Voice recording runs a MediaRecorder, a one-second Timer and a Handler-driven
 * playback countdown, all released in onDestroy.
 */
package com.torlaren.minhang.yuan.ui.activity.publish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.ImageEntry;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.publish_expression.Publish;
import com.torlaren.minhang.yuan.publish_expression.PublishExpression;
import com.torlaren.minhang.yuan.system.AudioManager;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.task.util.TaskUtil.ProtocolCompletion;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.AfterCameraActivity;
import com.torlaren.minhang.yuan.ui.activity.CameraActivity;
import com.torlaren.minhang.yuan.ui.activity.FilterImageActivity;
import com.torlaren.minhang.yuan.ui.activity.ImageChooseActivity;
import com.torlaren.minhang.yuan.ui.activity.ImageSelectActivity;
import com.torlaren.minhang.yuan.ui.activity.PublishActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.minhang.yuan.util.InputStreamUtils;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.StorageUtil;
import com.torlaren.minhang.yuan.util.StringUtil;
import com.torlaren.minhang.yuan.util.SystemUtil;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;
import com.torlaren.minhang.yuan.util.VideoUtil;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.CustomEntryPanel;
import com.torlaren.minhang.yuan.views.CustomEntryPanel.PannelClickListener;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class PublishInfoActivity extends BaseActivity implements Publish, OnClickListener,
        MediaRecorder.OnInfoListener, OnErrorListener, OnCompletionListener {
    /**
     * Key for the range id list, both in the intent sent to the choice screen and in the bundle
     * that screen returns.
     */
    public static final String EXTRA_RANGE_ID_LIST = "publish.range_id_list";
    public static final String EXTRA_RANGE_ID_MAP = "publish.range_id_map";
    public static final String EXTRA_RANGE_IMAGE_LIST = "publish.range_image_list";

    public static final int RANGE_TYPE_ALL_IN_SCHOOL = 1;
    public static final int RANGE_TYPE_ALL_TEACHERS = 2;
    public static final int RANGE_TYPE_ALL_IN_CLASS = 3;
    public static final int RANGE_TYPE_SPEC_STUDENTS = 4;
    public static final int RANGE_TYPE_SPEC_CLASS = 5;
    public static final int RANGE_TYPE_CLASS_WITH_STUDENT = 6;

    /**
     * Initial value of mRangeType, kept until the choice screen returns a range through
     * onActivityResult.
     */
    private static final int RANGE_NONE = 0;

    private static final int CAMERA_ALL = 0;
    private static final int CAMERA_PHOTO_ONLY = 1;
    private static final int CAMERA_VIDEO_ONLY = 2;

    private static final int ERROR_FAILED_TO_SAVE_DRAFT = 120001;

    /**
     * Path of the chosen video, read only while isVideo is true; it is cleared when images are
     * picked or when the viewer reports the video as removed.
     */
    private String mVideoPath = null;
    private boolean isVideo = false;

    /**
     * Keys under which onSaveInstanceState stores the draft so that onCreate can rebuild it after
     * the activity is recreated.
     */
    private static final String SAVED_BUNDLE_KEY_PUBLISH_TYPE = "com.haizitiong.minhang.publish_activity.bundles.publish_type";
    private static final String SAVED_BUNDLE_KEY_NOTE_ENTRY = "com.haizitiong.minhang.publish_activity.bundles.note_entry";
    private static final String SAVED_BUNDLE_KEY_IS_VIDEO = "com.haizitiong.minhang.publish_activity.bundles.is_video";
    private static final String SAVED_BUNDLE_KEY_RANGE_MAP = "com.haizitiong.minhang.publish_activity.bundles.range_map";
    private static final String SAVED_BUNDLE_KEY_RANGE_TYPE = "com.haizitiong.minhang.publish_activity.bundles.range_type";
    private static final String SAVED_BUNDLE_KEY_RANGE_CLASS_ID = "com.haizitiong.minhang.publish_activity.bundles.range_class_id";
    private static final String SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST = "com.haizitiong.minhang.publish_activity.bundles.range_student_id_list";

    private static final String SAVED_BUNDLE_KEY_VIDEO_PATH = "com.haizitiong.minhang.publish_activity.bundles.video_path";

    private static final String SAVED_BUNDLE_KEY_IMAGES = "com.haizitiong.minhang.publish_activity.bundles.images";

    private static final String SAVED_BUNDLE_KEY_RECORD_TIME = "com.haizitiong.minhang.publish_activity.bundles.record_time";

    private static final String SAVED_BUNDLE_KEY_INPUT_STATE = "com.haizitiong.minhang.publish_activity.bundles.input_state";

    public static final int TYPE_COMMENT = 1;
    public static final int TYPE_NOTE = 0;

    public static final int TO_CO_WORKER = 2;

    public final static String TAG = PublishActivity.class.getSimpleName();

    /**
     * Values of inputState: STATE_TEXT shows the edit box, the voice states hide it and show the
     * record bar, and STATE_VOICE_RECORDING is set only after MediaRecorder.start succeeds.
     */
    public static final int STATE_TEXT = 0;
    public static final int STATE_VOICE_RECORD = 1;
    public static final int STATE_VOICE_RECORDING = 2;
    public static final int STATE_VOICE_RECORDED = 3;

    private ClassEntity mRangeClass;

    /**
     * Chooses the camera flag in chooseImage (2 camcorder only, 1 camera only, otherwise decided
     * by the image count); it is only ever set from the saved state.
     */
    private int mPublishType;

    private ImageView mVideoThumbnail;
    private View mVideoViewContainer;

    /**
     * Absolute path of the current voice file; together with mRecordTime > 0 it marks a clip that
     * goToChoice and isPublishEnabled accept.
     */
    private String mRecordTempPath;

    private Timer mRecordTimer;

    /**
     * Seconds recorded so far, counted by RecordingTimeUpdateTask ticks rather than read from the
     * file; it also drives the duration label and the play button width.
     */
    private int mRecordTime = 0;

    private MediaRecorder mRecorder;
    private MediaPlayer mediaPlayer;// 语音播放

    private RelativeLayout mVoiceContent;
    private TextView mRecordTimeTv;
    private RelativeLayout mRecordRl;
    private Button mRecordButton;

    private RelativeLayout mVoiceButton;
    private RelativeLayout mCameraButton;
    private RelativeLayout mPictButton;
    private RelativeLayout mVedioButton;
    private RelativeLayout mKeyboardButton;
    private RelativeLayout mEmojiButton;
    private RelativeLayout mPlusButton;
    private CustomEntryPanel mPanelView;

    private RelativeLayout voiceLayout;
    private ImageView voiceRotator;

    private ImageView mVoiceLabel;// 语音标记
    private ImageView mVoicePlayButton;// 语音播放按钮
    private Animation voiceAnimation;

    /**
     * Checked on each repeat of voiceAnimation, so the rotator stops at the end of the cycle in
     * which recording ended.
     */
    private boolean isRecoding = false;// 是否在录音中
    /**
     * Created with the activity, so it posts the playback countdown to the main thread; onDestroy
     * removes every pending callback.
     */
    private Handler handler = new Handler();
    private Runnable updatePlayTimeTask;

    private PublishExpression pubExss;// 发表表情面板
    /**
     * Entry type forwarded to the choice screen as its Type extra and overwritten by that screen's
     * result.
     */
    private int mEntry = TYPE_NOTE;
    private GridView mImageGridView;
    private RelativeLayout mMenuContent;

    private RelativeLayout mGridContainer;

    private int mRangeType = RANGE_NONE;

    private List<ClassEntity> mRangeClassList = new ArrayList<ClassEntity>();

    /**
     * Range ids from the choice screen; Bundle.getStringArrayList returns null when the key is
     * absent, so after a restore or a result without it this field is null.
     */
    private ArrayList<String> mRangeIds = new ArrayList<String>();

    private EditText mMessageView;

    private RelativeLayout mReNext;// 下一步

    private RelativeLayout mReCancel;

    private TextView mNextText;

    private TextView mTitleBar;

    private ImageThumbAdapter mThumbAdapter;

    private String mLeftText;// 返回标题

    private String atName = null;

    private float latitude = 0;
    private float longitude = 0;

    /**
     * The SMS length checks in isPublishEnabled and afterTextChanged apply only when mSmsNotiType
     * is 1 or 2; its initial -1 leaves them off.
     */
    private int maxSmsLength;

    private int mSmsNotiType = -1;

    private Profile mMyProfile;

    /**
     * Stored in the saved state as a Serializable and cast back to a map on restore.
     */
    private Map<String, List<String>> mMasterRangeMap;

    /**
     * Set in onCreate when the title extra equals the repost title string; it hides the bottom
     * menu and prefills the edit box.
     */
    private boolean isRepost = false;
    private String repostNoteId;
    private Note note;
    private boolean isNoteDeleted = false;

    private int inputState = STATE_TEXT;

    /**
     * Images of the draft, in display order, shared with ImageThumbAdapter; any change must be
     * followed by updateImages or notifyDataSetChanged to show up in the grid.
     */
    private List<ImageEntry> mSelectedImages = new ArrayList<ImageEntry>();
    private boolean isShowKeyboard = false;

    private String mCurrentTitle;

    /**
     * Forwarded to the choice screen and replaced by the value that screen returns.
     */
    private boolean isAllowComment = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class is set up first, then the layout is inflated; if the base flags
        // mInitViewFail, nothing else is touched.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_content_activity);
        if (mInitViewFail) {
            return;
        }
        String noteId = null;
        // Without extras the defaults stay in place: a note entry, null title, null back label and
        // no note id.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mEntry = extras.getInt("com.torlaren.minhang.yuan.Type",
                    TYPE_NOTE);
            mCurrentTitle = extras.getString("publish_title");
            mLeftText = extras.getString("from");
            noteId = extras
                    .getString("com.torlaren.minhang.yuan.String");
        }

        // A repost is recognised only by comparing the title extra with the repost_title resource.
        // For a note of type 18 the note's repostId becomes the target, otherwise the note's own
        // id does.
        if (getString(R.string.repost_title).equals(mCurrentTitle)) {
            isRepost = true;
            note = NoteDao.getNoteByID(noteId);
            // A repost whose note id is not found in NoteDao closes the screen at once.
            if (note == null) {
                finish();
                return;
            } else {
                if (note.noteType == 18) {
                    repostNoteId = note.repostId;
                } else {
                    repostNoteId = note.id;
                }
            }
        }

        mMyProfile = ProfileDao.getCurrent();

        // A teacher profile for which hasChargeOf() is false gets a toast and the activity closes
        // before any view is set up.
        if (mMyProfile != null && mMyProfile.who == User.WHO_TEACHER) {
            if (!mMyProfile.hasChargeOf()) {
                activityToast.show("您没有分配到班级，暂无发表权限。", Toast.LENGTH_SHORT);
                finish();
                return;
            }
        }
        // 标题栏
        initTitle();
        // This order matters: initMenus reads isRepost and initViews reads note, and both are set
        // above; the restore block below then calls onClick on views these create.
        initMenus();
        initViews();

        // Restores only what onSaveInstanceState wrote; keys that were absent fall back to the
        // current field values or to null.
        if (savedInstanceState != null) {
            mPublishType = savedInstanceState.getInt(SAVED_BUNDLE_KEY_PUBLISH_TYPE, mPublishType);
            mEntry = savedInstanceState.getInt(SAVED_BUNDLE_KEY_NOTE_ENTRY, mEntry);
            isVideo = savedInstanceState.getBoolean(SAVED_BUNDLE_KEY_IS_VIDEO, false);
            mVideoPath = savedInstanceState.getString(SAVED_BUNDLE_KEY_VIDEO_PATH);
            mRangeType = savedInstanceState.getInt(SAVED_BUNDLE_KEY_RANGE_TYPE, mRangeType);
            mRangeIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST);
            String rangeClassId = savedInstanceState.getString(SAVED_BUNDLE_KEY_RANGE_CLASS_ID);
            if (rangeClassId != null) {
                // The range class is saved only as its id, so the full entity is reloaded from
                // ClassDao.
                mRangeClass = ClassDao.getClassById(rangeClassId);
            }
            mMasterRangeMap = (Map<String, List<String>>) savedInstanceState
                    .getSerializable(SAVED_BUNDLE_KEY_RANGE_MAP);
            ArrayList<String> images = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_IMAGES);
            if (images != null) {
                // Images are saved as ImageEntry JSON strings and parsed back into entries here.
                mSelectedImages.addAll(ImageEntry.parseFilterStringList(images));
            }
            // Any saved voice state is replayed through the voice button click, so the menu and
            // content views switch to voice mode the same way a user tap would.
            if (savedInstanceState.getInt(SAVED_BUNDLE_KEY_INPUT_STATE, STATE_TEXT) != STATE_TEXT) {
                onClick(mVoiceButton);
            }
            // Restored images or video can make the draft publishable, so the next button colour
            // is recomputed.
            syncPublishButton();
        }

    }

    private void initViews() {

        // Tapping the voice area toggles playback of the recorded clip, but only when a path
        // exists and at least one timer tick was counted. A paused player is resumed and its
        // countdown restarted; with no player, a new one is created.
        mVoiceContent = (RelativeLayout) findViewById(R.id.voice_content);
        mVoiceContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 播放
                if (mRecordTempPath != null && mRecordTime != 0) {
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

            }
        });
        mVoiceLabel = (ImageView) findViewById(R.id.voice_label);
        mVoicePlayButton = (ImageView) findViewById(R.id.voice_play_button);
        mVoiceLabel.setVisibility(View.GONE);
        mVoicePlayButton.setVisibility(View.GONE);
        // Same playback toggle as the voice area, attached to the play button that setRecordStopUI
        // shows once a clip is at least one second long.
        mVoicePlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecordTempPath != null && mRecordTime != 0) {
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
            }
        });
        mRecordTimeTv = (TextView) findViewById(R.id.voice_time);

        mPanelView = (CustomEntryPanel) findViewById(R.id.reply_chart_pannel);
        mPanelView.setPannelClictListener(new PannelClickListener() {

            @Override
            public void videoClickHandle() {
                Intent intent = new Intent(PublishInfoActivity.this,
                        ImageChooseActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.Type", ImageChooseActivity.IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY);
                intent.putExtra("com.torlaren.minhang.yuan.flag", false);
                intent.putExtra(
                        "com.torlaren.minhang.camera_activity.length_limitation", CameraActivity.LENGTH_LONG);
                startActivityForResultWithTitle(intent, REQUEST_CHOOSE_IMAGE,
                        curTitle, curTitlePicId);
                mPanelView.hidePanel();
            }

            @Override
            public void photoClickHandle() {
                HztApp.clickEReport("发表点击选择图片");
                startImageSelectActivity();
                mPanelView.hidePanel();
            }

            @Override
            public void emotionClickHandle() {
                showPubExssPannel();
            }

            @Override
            public void cameraClickHandle() {
                HztApp.clickEReport("发表点击相机拍照");
                // The camera is not opened once nine images are selected; the limit toast is shown
                // instead.
                if (mSelectedImages.size() >= 9) {
                    showImageAlert();

                } else {
                    chooseImage(ImageChooseActivity.IMAGE_DEST_PUBLISH);
                    mPanelView.hidePanel();
                }
            }
        });
        mPanelView.hideEmothion();
        mMessageView = (EditText) findViewById(R.id.publish_comtent_edit);
        // Repost prefill: for a type 18 note, the repostText of a translated note or else its text
        // is put in with a "//" prefix, so text "hi" becomes "//hi". With no such text, and for
        // every other note type, only the repost hint is shown.
        if (isRepost) {
            if (note != null && note.noteType == 18) {
                if (note.translated) {
                    if (note.repostText != null && note.repostText.length() > 0) {
                        mMessageView.setText("//" + note.repostText);
                    } else {
                        mMessageView.setHint(R.string.repost_input_hint);
                    }
                } else {
                    if (note.text != null && note.text.length() > 0) {
                        mMessageView.setText("//" + note.text);
                    } else {
                        mMessageView.setHint(R.string.repost_input_hint);
                    }
                }
            } else {
                mMessageView.setHint(R.string.repost_input_hint);
            }
        }

        // Gaining focus shows the keyboard and hides the emoji panel through
        // showSubmitAttach(true).
        mMessageView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.isFocused()) {
                    showSubmitAttach(true);
                }
            }
        });
        mMessageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubmitAttach(true);
            }
        });
        mVideoViewContainer = (RelativeLayout) findViewById(R.id.publish_video_preview_container);
        mVideoThumbnail = (ImageView) findViewById(R.id.publish_video_preview);
        // Opens the recorded or chosen video in AfterCameraActivity; when its OK result carries
        // the flag as true, onActivityResult clears mVideoPath.
        mVideoThumbnail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HztApp.clickEReport("发表视频按钮");
                Intent intent = new Intent(PublishInfoActivity.this,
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

        voiceLayout = (RelativeLayout) findViewById(R.id.voice_layout);
        voiceRotator = (ImageView) findViewById(R.id.image_voice_rotator);
        voiceLayout.setVisibility(View.GONE);
        voiceAnimation = AnimationUtils.loadAnimation(PublishInfoActivity.this,
                R.anim.voice_animation);
        // The rotator animation repeats; once isRecoding is false, the next repeat clears it.
        voiceAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (!isRecoding) {
                    voiceRotator.clearAnimation();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        // 照片的网格布局
        mGridContainer = (RelativeLayout) findViewById(R.id.photo_container);
        // Grid for the selected images plus a trailing add cell from ImageThumbAdapter.
        mImageGridView = (GridView) findViewById(R.id.photo_grid);
        mThumbAdapter = new ImageThumbAdapter();
        mImageGridView.setAdapter(mThumbAdapter);
        mImageGridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // With three images, positions 0 to 2 open the filter screen at that index,
                // position 3 (the add cell) opens the album picker, and anything else is ignored.
                if (position < 0 || position > mSelectedImages.size()) {
                    return;
                }
                if (position == mSelectedImages.size()) {
                    startImageSelectActivity();
                } else {
                    Intent intent = new Intent(PublishInfoActivity.this,
                            FilterImageActivity.class);
                    if (mSelectedImages.size() > 0) {
                        // The filter screen gets every selected entry as JSON plus the tapped
                        // index; its result replaces the whole list under REQUEST_FILTER_IMAGE.
                        ArrayList<String> filterStringArray = new ArrayList<String>();
                        for (ImageEntry i : mSelectedImages) {
                            filterStringArray.add(i.toJson());
                        }
                        intent.putStringArrayListExtra(
                                "com.torlaren.minhang.filter_image_list",
                                filterStringArray);
                        intent.putExtra(
                                "com.torlaren.minhang.yuan.Int",
                                position);
                        startActivityForResult(intent, REQUEST_FILTER_IMAGE);
                    }
                }
            }
        });
        // Edits pass through EmotionTextWatcher, which is given InputTextChangeWatcher for the
        // byte limit and the next button colour.
        mMessageView.addTextChangedListener(new EmotionTextWatcher(mMessageView, new InputTextChangeWatcher()));

        RelativeLayout actionContainer = (RelativeLayout) findViewById(R.id.Publish_Action_Detail);
        // The expression panel is built on the action container and given this activity, which
        // implements Publish through setText, setExpression and showsoftinput.
        pubExss = new PublishExpression(PublishInfoActivity.this,
                actionContainer, 0);

    }

    /*
     * 标题栏
     */
    private void initTitle() {
        mReCancel = (RelativeLayout) findViewById(R.id.re_common_cancel);
        ImageView mBackImg = (ImageView) findViewById(R.id.btn_back_img);
        TextView mBackLabel = (TextView) findViewById(R.id.back_label_text);
        mReNext = (RelativeLayout) findViewById(R.id.re_right_container);
        mTitleBar = (TextView) findViewById(R.id.title_bar_name);
        mNextText = (TextView) findViewById(R.id.title_right_bar);
        mReCancel.setVisibility(View.VISIBLE);
        mBackImg.setVisibility(View.VISIBLE);
        mReNext.setVisibility(View.VISIBLE);
        // The next button starts grey; syncPublishButton turns it white once isPublishEnabled
        // holds.
        mNextText.setText("下一步");
        mNextText.setTextColor(getResources().getColor(R.color.light_gray));

        mBackLabel.setText(mLeftText);
        mTitleBar.setText(mCurrentTitle);

        // Both title bar buttons are routed to this activity's onClick by view id.
        mReCancel.setOnClickListener(this);
        mReNext.setOnClickListener(this);
    }

    /*
     * 底部菜单
     */
    private void initMenus() {
        mMenuContent = (RelativeLayout) findViewById(R.id.tab_menu);
        mCameraButton = (RelativeLayout) findViewById(R.id.tab_rl_camera);
        mPictButton = (RelativeLayout) findViewById(R.id.tab_rl_pict);
        mVedioButton = (RelativeLayout) findViewById(R.id.tab_rl_video);
        mVoiceButton = (RelativeLayout) findViewById(R.id.tab_rl_voice);
        mEmojiButton = (RelativeLayout) findViewById(R.id.tab_rl_emoji);
        mPlusButton = (RelativeLayout) findViewById(R.id.tab_rl_plus);
        mKeyboardButton = (RelativeLayout) findViewById(R.id.tab_rl_keyboard);
        mRecordRl = (RelativeLayout) findViewById(R.id.tab_rl_record);
        mRecordButton = (Button) findViewById(R.id.voice_record_button);

        mCameraButton.setOnClickListener(this);
        mPictButton.setOnClickListener(this);
        mVedioButton.setOnClickListener(this);
        mVoiceButton.setOnClickListener(this);
        mEmojiButton.setOnClickListener(this);
        mPlusButton.setOnClickListener(this);
        mKeyboardButton.setOnClickListener(this);

        // 如果是转发，关闭。
        if (isRepost) {
            // A repost can carry no attachments or voice, so the whole bottom menu is hidden.
            mMenuContent.setVisibility(View.GONE);
        }

        // Press and release on the record button start and stop a recording, but only in the voice
        // states. Any playing clip is released before recording begins. Returning true consumes
        // the press so that the matching ACTION_UP also arrives here; in text mode the touch is
        // left to the button.
        mRecordButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (inputState == STATE_VOICE_RECORD
                        || inputState == STATE_VOICE_RECORDING) {
                    // 开始
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mediaPlayReset();
                        recordStart();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        recorderStop();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /*
     * 获取当前状态栏的高度
     */
    private int getStatusBarHeight() {
        // The top of the window's visible display frame is taken as the status bar height.
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    /**
     * 键盘界面变化
     */
    public void keyBoardChange() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The keyboard is hidden before leaving so that it does not stay over the previous
            // screen.
            case R.id.re_common_cancel:
                InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm2.hideSoftInputFromWindow(mMessageView.getWindowToken(), 0);
                this.onBackPressed();
                HztApp.clickEReport("发表返回按钮");
                break;
            case R.id.re_right_container:
                HztApp.clickEReport("发表点击下一步按钮");
                // The grey next button stays clickable; the press is checked again here and an
                // empty draft gets a toast instead.
                if (isPublishEnabled()) {
                    goToChoice();
                } else {
                    Toast.makeText(this, getString(R.string.forum_send_null_message),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.tab_rl_pict:
                HztApp.clickEReport("发表点击选择图片");
                startImageSelectActivity();
                break;
            case R.id.tab_rl_video:
                Intent intent = new Intent(this, ImageChooseActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.Type", ImageChooseActivity.IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY);
                intent.putExtra("com.torlaren.minhang.yuan.flag", false);
                intent.putExtra(
                        "com.torlaren.minhang.camera_activity.length_limitation", CameraActivity.LENGTH_LONG);
                startActivityForResultWithTitle(intent, REQUEST_CHOOSE_IMAGE,
                        curTitle, curTitlePicId);
                break;
            case R.id.tab_rl_camera:
                HztApp.clickEReport("发表点击相机拍照");
                if (mSelectedImages.size() >= 9) {
                    showImageAlert();
                } else {
                    chooseImage(ImageChooseActivity.IMAGE_DEST_PUBLISH);
                }
                break;
            case R.id.tab_rl_emoji:
                // Emoji works only in text mode. When the panel is gone, the keyboard is hidden
                // and the panel shown; otherwise the panel is hidden without reopening the
                // keyboard.
                if (inputState == STATE_TEXT) {
                    int expVisibility = pubExss.getVisibility();
                    if (expVisibility == View.GONE) {
                        hideSubmitAttach();
                        pubExss.show();
                    } else {
                        showSubmitAttach(false);
                    }
                }
                break;
            case R.id.tab_rl_voice:
                // Voice mode hides every attachment button and the edit box and shows the record
                // bar, the keyboard and plus buttons and the voice area. The keyboard and emoji
                // panel are closed as well.
                inputState = STATE_VOICE_RECORD;
                mPictButton.setVisibility(View.GONE);
                mVedioButton.setVisibility(View.GONE);
                mCameraButton.setVisibility(View.GONE);
                mEmojiButton.setVisibility(View.GONE);
                mVoiceButton.setVisibility(View.GONE);
                mPlusButton.setVisibility(View.VISIBLE);
                mRecordRl.setVisibility(View.VISIBLE);
                mKeyboardButton.setVisibility(View.VISIBLE);
                mVoiceContent.setVisibility(View.VISIBLE);
                mMessageView.setVisibility(View.GONE);

                hideSubmitAttach();
                pubExss.hidden();

                break;
            case R.id.tab_rl_plus:
                togglePannel();
                break;
            case R.id.tab_rl_keyboard:
                // Back to text mode; the fields of a recorded clip stay set, but goToChoice and
                // isPublishEnabled ignore the clip while inputState is STATE_TEXT.
                inputState = STATE_TEXT;
                mPictButton.setVisibility(View.VISIBLE);
                mVedioButton.setVisibility(View.VISIBLE);
                mCameraButton.setVisibility(View.VISIBLE);
                mEmojiButton.setVisibility(View.VISIBLE);
                mVoiceButton.setVisibility(View.VISIBLE);
                mPlusButton.setVisibility(View.GONE);
                mRecordRl.setVisibility(View.GONE);
                mKeyboardButton.setVisibility(View.GONE);
                mVoiceContent.setVisibility(View.GONE);
                mMessageView.setVisibility(View.VISIBLE);
                mPanelView.hidePanel();
                break;
        }

    }

    public void goToChoice() {
        Intent intent = new Intent(this, PublishInfoChoiceActivity.class);
        String text = mMessageView.getText().toString();
        text = StringUtil.trimEnd(text);
        // One request type is chosen in order of precedence: 10 for a video path, 2 for any
        // images, 17 for a voice clip in voice mode, otherwise 1. Two images together with a
        // recorded clip therefore give 2.
        int requestType = 0;
        if (isVideo && mVideoPath != null && mVideoPath.length() != 0) {
            requestType = 10;
        } else if (mSelectedImages.size() > 0) {
            requestType = 2;
        } else if (mRecordTempPath != null && mRecordTempPath.length() > 0
                && mRecordTime > 0 && inputState != STATE_TEXT) {
            requestType = 17;
        } else {
            requestType = 1;
        }
        // With a clip in voice mode, the text is dropped and the clip's duration and path are
        // sent. Otherwise the clip fields are cleared here, so a recording is discarded once the
        // user has gone back to the keyboard.
        if (mRecordTempPath != null && mRecordTempPath.length() > 0
                && mRecordTime > 0 && inputState != STATE_TEXT) {
            text = null;
            intent.putExtra("mRecordTime", mRecordTime);
            intent.putExtra("recordTempPath", mRecordTempPath);
        } else {
            mRecordTempPath = null;
            mRecordTime = 0;
        }
        ArrayList<String> picUrls = new ArrayList<String>();

        // picUrls holds either the single video path or each image's actualPath in list order.
        if (requestType == 10) {
            picUrls.add(mVideoPath);
        } else {
            for (ImageEntry ie : mSelectedImages) {
                picUrls.add(ie.actualPath);
            }
        }

        intent.putExtra("com.torlaren.minhang.yuan.Type", mEntry);
        intent.putExtra("inputState", inputState);
        intent.putExtra("publish_text", text);
        intent.putExtra("requestType", requestType);
        intent.putStringArrayListExtra("picUrls", picUrls);

        intent.putExtra("mSelectedImages",
                (Serializable) mSelectedImages);
        intent.putExtra("publish_title", "预览");
        // Range and comment settings go out with the draft so that the choice screen opens with
        // the previous selection; its result comes back under REQUEST_TYPE_AND_RANGE.
        intent.putExtra("mRangeType", mRangeType);
        Bundle bundle = new Bundle();
        bundle.putSerializable("mRangeClass", mRangeClass);
        intent.putExtras(bundle);
        intent.putStringArrayListExtra(EXTRA_RANGE_ID_LIST, mRangeIds);
        intent.putExtra("isAllowComment", isAllowComment);
        intent.putExtra("mVideoPath", mVideoPath);

        startActivityForResult(intent, REQUEST_TYPE_AND_RANGE);
    }

    private void disableSmsMode() {
    }

    private void enableSmsMode() {
    }

    /**
     * A video with a path, or at least one image, is always enough. Otherwise the trimmed text
     * must be non-empty and text mode active, or a clip with a path and a positive duration must
     * exist in voice mode. For example, typed "hi" in voice mode with no clip gives false, and "
     * " in text mode gives false. When the SMS type is 1 or 2, text longer than maxSmsLength gives
     * false.
     */
    private boolean isPublishEnabled() {
        boolean ret = true;
        if ((isVideo && mVideoPath != null) || (mSelectedImages.size() > 0)) {
            ret = true;
        } else {
            String text = mMessageView.getText().toString();
            text = text.trim();
            if ((mSmsNotiType == 1 || mSmsNotiType == 2)
                    && maxSmsLength < text.length()) {
                ret = false;
            } else if (text == null || text.length() == 0
                    || inputState != STATE_TEXT) {
                if (mRecordTempPath != null
                        && mRecordTempPath.length() > 0
                        && mRecordTime > 0
                        && inputState != STATE_TEXT) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * This changes only the colour; the click handler re-checks isPublishEnabled.
     */
    private void syncPublishButton() {
        if (isPublishEnabled()) {
            mNextText.setTextColor(getResources().getColor(R.color.white));
        } else {
            mNextText.setTextColor(getResources().getColor(R.color.light_gray));
        }
    }

    private void startImageSelectActivity() {
        // The current selection is sent as JSON so that the album picker opens with those images
        // marked; its result replaces mSelectedImages.
        if (mSelectedImages.size() >= 9) {
            showImageAlert();
        } else {
            Intent intent = new Intent(this, ImageSelectActivity.class);
            ArrayList<String> selected = new ArrayList<String>();
            for (ImageEntry ie : mSelectedImages) {
                selected.add(ie.toJson());
            }
            intent.putStringArrayListExtra(
                    "com.torlaren.minhang.filter_image_list", selected);
            startActivityForResultWithTitle(intent, REQUEST_SELECT_IMAGE_FROM_ALBUM, curTitle,
                    curTitlePicId);
        }
    }

    private void showImageAlert() {
        Toast.makeText(this, R.string.publish_can_not_add_more_than_9_images,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * 图片
     */
    public void updateImages() {
        // 视频布局隐藏
        mVideoViewContainer.setVisibility(View.GONE);
        // An empty list hides the grid, including the add cell, and the video container is hidden
        // in every case, since images and video are exclusive.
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
        // onActivityResult runs before onResume when returning from a picker, so this redraws
        // whatever the result just changed.
        if (isVideo) {
            updateVideo();
        } else {
            updateImages();
        }
    }

    @Override
    protected void onDestroy() {
        // The timer, recorder, player and pending countdown runnables are all released so that
        // nothing touches views after destruction.
        if (mRecordTimer != null) {
            mRecordTimer.cancel();
        }
        recorderRelease();
        mediaPlayRelease();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putInt(SAVED_BUNDLE_KEY_PUBLISH_TYPE, mPublishType);
            outState.putInt(SAVED_BUNDLE_KEY_NOTE_ENTRY, mEntry);
            outState.putBoolean(SAVED_BUNDLE_KEY_IS_VIDEO, isVideo);
            outState.putInt(SAVED_BUNDLE_KEY_INPUT_STATE, inputState);
            outState.putInt(SAVED_BUNDLE_KEY_RANGE_TYPE, mRangeType);

            outState.putStringArrayList(SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST,
                    mRangeIds);
            // Only the class id is stored; onCreate reloads the entity through ClassDao.
            if (mRangeClass != null) {
                outState.putString(SAVED_BUNDLE_KEY_RANGE_CLASS_ID,
                        mRangeClass.id);
            }
            if (mMasterRangeMap != null) {
                outState.putSerializable(SAVED_BUNDLE_KEY_RANGE_MAP,
                        (Serializable) mMasterRangeMap);
            }

            outState.putString(SAVED_BUNDLE_KEY_VIDEO_PATH, mVideoPath);

            outState.putInt(SAVED_BUNDLE_KEY_RECORD_TIME, mRecordTime);

            // Images are stored as ImageEntry JSON strings, the same form the pickers exchange,
            // and parsed back with parseFilterStringList.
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
     * 视频
     */
    public void updateVideo() {
        if (isVideo) {// 如果是视频，隐藏照片布局
            mImageGridView.setVisibility(View.GONE);

            if (mVideoPath != null && mVideoPath.length() > 0) {
                mVideoViewContainer.setVisibility(View.VISIBLE);
                // The thumbnail's longer side is fixed at 160dp and the other is scaled from the
                // frame's aspect, never below 30dp. For a 480x640 frame with 160dp equal to 320px,
                // the width is 480*320/640 = 240px and the height 320px.
                int maxSize = ViewUtils.dipToPx(this, 160);
                Bitmap bitmap = null;

                // A frame is extracted only where SystemUtil reports support; without one, a grey
                // 160dp square is shown instead.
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
                // An empty or cleared video path hides the preview.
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
        // With mPublishType 0, one or no selected images allow FLAG_NONE, while two or more
        // restrict the camera to photos with FLAG_CAMERA_ONLY.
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
        startActivityForResultWithTitle(intent, REQUEST_CHOOSE_IMAGE, curTitle, curTitlePicId);
    }

    /**
     * Appends one entry parsed from JSON; the nine-image cap is checked before the camera is
     * opened, not here.
     */
    private void addFilteredImage(String filteredImageString) {
        ImageEntry ie = ImageEntry.fromJson(filteredImageString);
        mSelectedImages.add(ie);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results change nothing; every OK result ends by recolouring the next
        // button.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_VIDEO_VIEW:
                    // A true flag from the video viewer means the video was removed; isVideo stays
                    // true, so updateVideo hides the preview for the now-null path.
                    if (data.getBooleanExtra("com.torlaren.minhang.yuan.flag",
                            false)) {
                        mVideoPath = null;
                        updateVideo();
                    }
                    break;
                case REQUEST_CHOOSE_IMAGE:
                    if (data != null) {
                        String path = data
                                .getStringExtra("com.torlaren.minhang.yuan.String");
                        int type = data.getIntExtra(
                                "com.torlaren.minhang.yuan.Type", -1);
                        // Only a non-empty path returned for the publish, gallery image or gallery
                        // video destinations is taken; the flag extra tells video from image.
                        if (path != null
                                && path.length() > 0
                                && (type == ImageChooseActivity.IMAGE_DEST_PUBLISH || type == ImageChooseActivity.IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY || type == ImageChooseActivity.IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY)) {
                            isVideo = data.getBooleanExtra(
                                    "com.torlaren.minhang.yuan.flag", false);
                            if (isVideo) {
                                // 保存视频到媒体库
                                Cursor cursor = null;
                                // Registers the chosen video in the media store, but only when the
                                // store's video table has a first row whose path contains a
                                // separator. The title is the file name without its suffix, the
                                // MIME type is "video/" plus the suffix, and DATA is the path. For
                                // "/sdcard/DCIM/clip.mp4" that gives title "clip" and type
                                // "video/mp4".
                                try {
                                    // 取得最后一条记录的路径
                                    Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                    String[] proj = {MediaStore.Video.Media.DATA};
                                    cursor = managedQuery(uri, proj, null, null,
                                            null);
                                    int idx = cursor
                                            .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                                    if (cursor.moveToFirst()) {
                                        String lastItem = cursor.getString(idx);
                                        if (lastItem != null
                                                && lastItem
                                                .lastIndexOf(File.separator) > -1) {
                                            lastItem.substring(0,
                                                    lastItem.lastIndexOf(File.separator)
                                                            + 1);
                                            path.substring(
                                                    0,
                                                    path.lastIndexOf(File.separator) + 1);

                                            String fileName = path
                                                    .substring(path
                                                            .lastIndexOf(File.separator) + 1);
                                            String fileNameWithOutSuffix = fileName
                                                    .substring(
                                                            0,
                                                            fileName.lastIndexOf("."));
                                            String fileSuffix = fileName
                                                    .substring(fileName
                                                            .lastIndexOf(".") + 1);

                                            ContentValues values = new ContentValues(
                                                    3);
                                            values.put(
                                                    MediaStore.Video.Media.TITLE,
                                                    fileNameWithOutSuffix);
                                            values.put(
                                                    MediaStore.Video.Media.MIME_TYPE,
                                                    "video/" + fileSuffix);
                                            values.put(
                                                    MediaStore.Video.Media.DATA,
                                                    path);
                                            // Insertion and scan are each asked for once per
                                            // chosen video; a failure anywhere in this block is
                                            // only logged, and the video is still taken as the
                                            // selection below.
                                            getContentResolver()
                                                    .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                            values);
                                            // The scan asks the system to index the new video
                                            // so it shows up in galleries.
                                            MediaScannerConnection.scanFile(
                                                    PublishInfoActivity.this,
                                                    new String[]{path}, null, null);
                                        }
                                    }
                                } catch (Exception e) {
                                    LogUtils.e(e.getMessage(), e);
                                    try {
                                        if (Build.VERSION.SDK_INT < 14) {
                                            cursor.close();
                                        }
                                    } catch (Exception e1) {

                                    }
                                }

                                // A video replaces every selected image, and the preview is
                                // redrawn at once.
                                mSelectedImages.clear();
                                mVideoPath = path;
                                updateVideo();
                            } else {
                                // An image result drops any previous video path, then the image is
                                // added to the list.
                                if (mVideoPath != null
                                        && mVideoPath.length() > 0) {
                                    mVideoPath = null;
                                }
                                addFilteredImage(path);
                            }

                        }
                    }
                    break;
                case REQUEST_FILTER_IMAGE:
                case REQUEST_SELECT_IMAGE_FROM_ALBUM:
                    // Filter and album results both return the complete list, so the current list
                    // is cleared and refilled, and any video selection is dropped.
                    if (isVideo) {
                        isVideo = false;
                        mVideoPath = null;
                    }
                    ArrayList<String> filterImageResult = data
                            .getStringArrayListExtra("com.torlaren.minhang.filter_image_list");
                    mSelectedImages.clear();
                    mSelectedImages.addAll(ImageEntry
                            .parseFilterStringList(filterImageResult));
                    break;
                case REQUEST_TYPE_AND_RANGE:
                    if (data != null) {
                        String result = data
                                .getStringExtra("com.torlaren.minhang.yuan.String");
                        // A "close" result finishes this screen, but the range fields below are
                        // still copied first.
                        if (result != null && result.equals("close")) {
                            finish();
                        }
                        // mEntry falls back to 1 when the result has no Type extra, and mRangeType
                        // to 0.
                        mEntry = data.getIntExtra(
                                "com.torlaren.minhang.yuan.Type", 1);
                        mRangeClass = (ClassEntity) data
                                .getSerializableExtra("RangeClass");
                        mRangeType = data.getIntExtra("mRangeType", 0);
                        Bundle b = data.getExtras();
                        mRangeIds = b
                                .getStringArrayList(EXTRA_RANGE_ID_LIST);
                        isAllowComment = b.getBoolean("isAllowComment");
                    }
                    break;
            }
            syncPublishButton();
        }
    }

    /**
     * 播放
     */
    private void recorderPlay() {
        // Any earlier player is released first. MediaPlayer.create returns null when the file
        // cannot be opened, which leads to the failure toast.
        Uri uri = Uri.parse(mRecordTempPath);
        mediaPlayReset();
        mediaPlayer = MediaPlayer.create(PublishInfoActivity.this, uri);
        if (mediaPlayer != null) {
            // Registering this activity means that completion, and an error followed by
            // completion, releases the player through mediaPlayRelease.
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.start();
            recorderPlayUI();
        } else {
            activityToast.show(R.string.voice_play_fail, Toast.LENGTH_LONG);
        }
    }

    /**
     * Tears down the player and puts the label back to the total recorded seconds, replacing any
     * countdown value.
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
     * 开始录音
     */
    private void recordStart() {
        // Recording needs mounted external storage; without it only a toast is shown and the state
        // does not change.
        if (!StorageUtil.isExtMediaMounted()) {
            activityToast.show(R.string.voice_record_no_sd, Toast.LENGTH_LONG);
        } else {
            File fPath = new File(AudioManager.getInstance().getTempFilePath(
                    null));
            LogUtils.e("record audio file path: "
                    + fPath.getAbsolutePath().toString());
            // A leftover file at the temp path is deleted so that each recording starts from an
            // empty file.
            if (fPath != null && fPath.exists()) {
                fPath.delete();
            }
            try {
                mRecordTempPath = fPath.getAbsolutePath();
                if (mRecorder == null) {
                    mRecorder = new MediaRecorder();
                }
                // MediaRecorder requires this order: the source before the output format, the
                // encoder after the format, and all of them before prepare and start.
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 声音来源麦克风
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);// 设置输出格式
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);// 设置编码
                mRecorder.setOutputFile(fPath.getAbsolutePath());
                // Limits of 120500 ms and 2097152 bytes (2 MiB); reaching either one calls onInfo,
                // which stops the recording.
                mRecorder.setMaxDuration(120500);// 最长两分钟
                mRecorder.setMaxFileSize(2097152L);// 最大两M
                mRecorder.setOnInfoListener(this);
                mRecorder.prepare();
                mRecorder.start();
                // The count restarts at zero; the timer's first tick comes after one second, so a
                // press shorter than that leaves mRecordTime at 0 and the clip unusable.
                mRecordTime = 0;
                mRecordTimer = new Timer();
                mRecordTimer.scheduleAtFixedRate(
                        new RecordingTimeUpdateTask(), 1000, 1000);

                setRecordingUI();
                inputState = STATE_VOICE_RECORDING;
            } catch (IOException ex) {
                recorderRelease();
                activityToast.show(R.string.voice_record_fail,
                        Toast.LENGTH_LONG);
                setRecordFailUI();
            } catch (RuntimeException ex) {
                recorderRelease();
                activityToast.show(R.string.voice_record_fail,
                        Toast.LENGTH_LONG);
                setRecordFailUI();
            } catch (Exception ex) {
                recorderRelease();
                activityToast.show(R.string.voice_record_fail,
                        Toast.LENGTH_LONG);
                setRecordFailUI();
            }
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Only the duration and file size limits stop recording; other info codes are ignored.
        if (mr != null
                && (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) {
            if (mRecorder != null) {

                recorderStop();
            }
        }
    }

    /**
     * 播放的UI显示
     */
    private void recorderPlayUI() {
        // Any running countdown is removed first, so that only one loop updates the label.
        if (updatePlayTimeTask != null) {
            handler.removeCallbacks(updatePlayTimeTask);
            updatePlayTimeTask = null;
        }
        updatePlayTimeTask = new Runnable() {

            @Override
            public void run() {
                if (mediaPlayer != null) {
                    // Remaining whole seconds are (duration - position) / 1000; with 5400 ms total
                    // at 1200 ms this shows 4. At 0 the label returns to the total and the loop
                    // stops posting.
                    int current = (mediaPlayer.getDuration() - mediaPlayer
                            .getCurrentPosition()) / 1000;
                    if (current == 0) {
                        mRecordTimeTv.setText(String.valueOf(mRecordTime
                                + "秒"));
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
     * Runs on the Timer's thread, so each tick is handed to the UI thread, where mRecordTime and
     * the views are touched.
     */
    private class RecordingTimeUpdateTask extends TimerTask {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                mRecordTime++;
                // A second limit at 122 seconds stops recording from the tick count as well.
                if (mRecordTime >= 122) {
                    recorderStop();
                }
            }
        };

        @Override
        public void run() {
            runOnUiThread(runner);

        }

    }

    /**
     * 录音停止
     */
    private void recorderStop() {
        if (mRecorder != null) {
            try {
                // The UI is updated first, while mRecordTime still holds the final count. Nulling
                // mRecorder makes later calls, such as an ACTION_UP after onInfo already stopped,
                // do nothing.
                setRecordStopUI();
                final MediaRecorder recorder = mRecorder;
                final Timer timer = mRecordTimer;
                mRecorder = null;
                // Cancelling the timer and stopping the recorder run through TaskUtil on the
                // captured locals. release sits in finally, so the recorder is freed even when
                // stop throws, for example after a very short recording.
                TaskUtil.executeProtocol(new AbstractTask() {
                    @Override
                    public void execute() throws Exception {
                        timer.cancel();
                        try {
                            recorder.stop();
                        } finally {
                            recorder.release();
                        }
                    }
                }, new ProtocolCompletion() {
                    @Override
                    public void onComplete(int errorCode, HztException exception) {
                    }
                });
            } catch (IllegalStateException ex) {
                activityToast.show(R.string.voice_record_fail,
                        Toast.LENGTH_LONG);
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtils.d(TAG, "voice error!");
        // Returning false makes MediaPlayer call onCompletion next, which releases the player.
        return false;
    }

    /*
     * 播放完成
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mediaPlayRelease();
    }

    /**
     * Stop is called only on a playing player, then release; the label goes back to the total
     * recorded seconds.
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

    private void recorderRelease() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void setRecordingUI() {
        // 更新录音UI
        voiceLayout.setVisibility(View.VISIBLE);
        // Shows the recording overlay and starts the rotator, which keeps repeating until
        // isRecoding is false again.
        mRecordButton.setText(R.string.release_to_talk);
        isRecoding = true;
        voiceRotator.startAnimation(voiceAnimation);
    }

    private void setRecordStopUI() {
        isRecoding = false;
        // Returns to STATE_VOICE_RECORD so that the next press records again. Only a clip of at
        // least one second shows the label and a play button whose width follows the duration;
        // shorter clips leave the view as it was.
        inputState = STATE_VOICE_RECORD;
        voiceLayout.setVisibility(View.GONE);

        mRecordButton.setText(R.string.pressed_to_talk);
        if (mRecordTime >= 1) {
            mMessageView.setVisibility(View.GONE);
            mVoiceLabel.setVisibility(View.VISIBLE);
            mVoicePlayButton.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams para = mVoicePlayButton
                    .getLayoutParams();
            para.width = ViewUtils.setUpPlayButtonWidthByTime(this,
                    mRecordTime);
            mVoicePlayButton.setLayoutParams(para);
            mRecordTimeTv.setText(String.valueOf(mRecordTime + "秒"));
        }
        syncPublishButton();
    }

    private void setRecordFailUI() {
        // Clears the path and duration so that isPublishEnabled and goToChoice no longer see a
        // clip, and stops the timer if one started.
        inputState = STATE_VOICE_RECORD;
        mRecordButton.setText(R.string.voice_record_record);

        mRecordTempPath = null;
        mRecordTime = 0;
        if (mRecordTimer != null) {
            mRecordTimer.cancel();
        }
        mRecordTimeTv.setText(mRecordTime + "秒");
    }

    private void showPubExssPannel() {
        // The entry panel is hidden before the emoji panel opens so that the two are not shown
        // together.
        if (pubExss.getVisibility() == View.GONE) {
            if (mPanelView.isShown()) {
                mPanelView.hidePanel();
            }
            pubExss.show();
        }
    }

    private void togglePannel() {
        // If either panel is showing, the entry panel is hidden; otherwise the keyboard is closed
        // and the entry panel opened.
        int expVisibility = pubExss.getVisibility();
        if (expVisibility == View.VISIBLE || mPanelView.isShown()) {
            mPanelView.hidePanel();
        } else {
            hideSubmitAttach();
            showEntryPannel();
        }
    }

    /**
     * 收回输入法
     */
    public void hideSubmitAttach() {
        try {
            // The keyboard is hidden through the decor view's window token, whichever view has
            // focus; a NullPointerException here is reported, not thrown.
            InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View docView = this.getWindow().getDecorView();
            if (docView != null) {
                m.hideSoftInputFromWindow(docView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (NullPointerException e) {
            UmengAnalyticsUtil.errorReport(e);
        }
    }

    @Override
    public void setText(CharSequence text, int backward) {
        // Appends at the end, then moves the cursor back by backward characters; appending "()"
        // with backward 1 leaves the cursor between the brackets.
        mMessageView.append(text);
        mMessageView.setSelection(mMessageView.getText().length() - backward);
    }

    @Override
    public void setExpression(String text, int resId, int expressionType) {
        if (text == null || text.length() < 1) {
            return;
        }
        // For type 5, everything after the first two characters is parsed as a base-16 code point
        // and replaced by a one-code-point string; a non-hex tail throws NumberFormatException.
        if (expressionType == 5) {
            int code[] = {Integer.parseInt(text.substring(2, text.length()),
                    16)};
            String exp = new String(code, 0, 1);
            text = exp;
        }
        StringBuffer messageText = new StringBuffer(mMessageView.getText()
                .toString());
        // Inserts at the selection end and moves the cursor past the insert: "ab" with the cursor
        // at 1 and "X" inserted gives "aXb" with the cursor at 2.
        int currentSelection = mMessageView.getSelectionEnd();
        messageText.insert(currentSelection, text);
        mMessageView.setText(messageText);
        currentSelection += text.length();
        mMessageView.setSelection(currentSelection);

    }

    @Override
    public void showsoftinput() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(mMessageView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void showSubmitAttach(boolean isShowInputMethod) {
        // The emoji panel is always hidden; the keyboard is requested only when asked.
        if (isShowInputMethod) {
            showsoftinput();
        }
        pubExss.hidden();
    }

    /**
     * 显示面板
     */
    private void showEntryPannel() {
        mPanelView.showPanne();
    }

    /*
     * 照片适配器
     */
    private class ImageThumbAdapter extends BaseAdapter {
        /**
         * Sentinel entry with id -2 shown as the add button after the real images.
         */
        private ImageEntry itemAdd = new ImageEntry();

        public ImageThumbAdapter() {
            itemAdd.id = -2;// -2表示添加按钮
        }

        @Override
        public int getCount() {
            // One cell is added for the add button while fewer than nine images are selected: 3
            // images give 4 cells, 9 give 9.
            int n = mSelectedImages.size();
            if (n < 9) {
                n = n + 1;
            }
            return n;
        }

        @Override
        public ImageEntry getItem(int position) {
            int n = mSelectedImages.size();
            if (position < 0 || position > n) {
                return null;
            }
            // The position just past the last image returns the add sentinel; out-of-range
            // positions return null.
            if (position == n) {
                return itemAdd;
            } else {
                return mSelectedImages.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ImageView imageView = null;
            // The ImageView is kept in the row's tag so that recycled rows skip findViewById.
            if (view == null) {
                view = LayoutInflater.from(PublishInfoActivity.this).inflate(
                        R.layout.publish_info_image_thumb_item, null);
                imageView = (ImageView) view
                        .findViewById(R.id.publish_image_thumb);
                view.setTag(imageView);
            } else {
                imageView = (ImageView) view.getTag();
            }

            ImageEntry imageEntry = getItem(position);
            long id = imageEntry.id;
            // A positive id loads the media store micro thumbnail, -2 draws the add button, and
            // any other id loads actualPath through ImageLoader as a thumbnail.
            if (id > 0) {
                imageView.setBackgroundDrawable(null);
                imageView.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(
                        PublishInfoActivity.this.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND,
                        new BitmapFactory.Options()));
            } else if (id == -2) {
                imageView.setBackgroundResource(R.drawable.btn_add_normal);
                imageView.setImageBitmap(null);
            } else {
                imageView.setBackgroundDrawable(null);
                ImageLoader.load(DownloadedImageManager.getInstance(),
                        imageEntry.actualPath, ImageProtocol.Shrink.THUMBNAIL, imageView,
                        PublishInfoActivity.this);
            }
            return view;
        }
    }

    /**
     * 输入框变化监听器
     */
    private class InputTextChangeWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                String publishContentText = mMessageView.getText().toString();
                // Only user edits in the focused box are checked, and empty text returns early.
                if (mMessageView.isFocused()) {
                    if (publishContentText.length() == 0) {
                        return;
                    }
                    // Length is measured in GB2312 bytes, where a Chinese character takes two
                    // bytes and ASCII one, so 2000 bytes is about 1000 Chinese characters. Longer
                    // text is cut by InputStreamUtils.subString and set back.
                    byte[] byBuffer = publishContentText.getBytes("gb2312");
                    if (byBuffer.length > 2000) {
                        activityToast.show("字数达到上限了", Toast.LENGTH_SHORT);
                        publishContentText = InputStreamUtils.subString(
                                publishContentText, 2000);
                        // The cursor goes back one before its old place; at 0 or past the new end,
                        // it moves to the end of the cut text.
                        int index = mMessageView.getSelectionStart() - 1; // 光标位置记录
                        mMessageView.setText(publishContentText);
                        if (index == 0 || index > publishContentText.length()) {
                            index = publishContentText.length();
                        }
                        mMessageView.setSelection(index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("minhang", "字符转换错误：" + e.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mSmsNotiType == 1
                    || mSmsNotiType == 2) {
                String text = mMessageView.getText().toString();
                text.trim();
                if (maxSmsLength < text.length()) {

                } else {

                }
            }
            // Every edit recolours the next button, because text alone can make the draft
            // publishable.
            syncPublishButton();
        }
    }
}
