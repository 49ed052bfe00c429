/*
 * Lets the user write a note for classes, students or teachers and save it as a draft for
 * publishing. A note can hold typed text with emoji, a voice recording, up to nine images or one
 * video, and an optional location, and the title menu switches between normal post, meeting and
 * survey modes. The pickers it opens (range, students, survey classes, option names, images,
 * location) return their results through onActivityResult into shared fields, and onResume then
 * pushes that state into the views, including state brought back by onRestoreInstanceState. After
 * most changes, syncPublishButton enables the save button only when isPublishEnabled finds a valid
 * audience and some content. Saving runs PublishTask, which maps the range through getNoteRange,
 * writes a draft Note in one database transaction via insertDraftNote, broadcasts it, starts the
 * publish service and lets onPublishDone close the screen.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ActivityDao;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ActivityEntity;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.ImageEntry;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.PointsOfInterest;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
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
import com.torlaren.minhang.yuan.ui.activity.bases.MagicMenuBaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.minhang.yuan.ui.widget.KTextView;
import com.torlaren.minhang.yuan.ui.widget.LinearLayoutResizeListener;
import com.torlaren.minhang.yuan.ui.widget.MagicMenu;
import com.torlaren.minhang.yuan.ui.widget.TitleBarPopupWindow;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.MiscUtils;
import com.torlaren.minhang.yuan.util.StorageUtil;
import com.torlaren.minhang.yuan.util.StringUtil;
import com.torlaren.minhang.yuan.util.SystemUtil;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;
import com.torlaren.minhang.yuan.util.VideoUtil;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.DateTimePickerDialogUtil;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 发布动态界面
 */
public class PublishActivity extends MagicMenuBaseActivity implements
        Publish, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        MediaRecorder.OnInfoListener, LinearLayoutResizeListener.ParamsChangedListener {

    public static final String TAG = PublishActivity.class.getSimpleName();

    /**
     * Publish type taken from a TYPE_COMMENT launch. With CAMERA_VIDEO_ONLY the camera opens as
     * camcorder only and the picture button is hidden. With CAMERA_PHOTO_ONLY the camera opens for
     * photos only. CAMERA_ALL is 0, the field default, and lets chooseImage decide by how many
     * images are already selected.
     */
    private static final int CAMERA_ALL = 0;
    private static final int CAMERA_PHOTO_ONLY = 1;
    private static final int CAMERA_VIDEO_ONLY = 2;

    /**
     * Code wrapped around any failure in insertDraftNote; onPublishDone checks for this value to
     * report the error and show the save-draft failure toast.
     */
    private static final int ERROR_FAILED_TO_SAVE_DRAFT = 120001;

    // 文本模式
    public static final int STATE_TEXT = 0;

    // 录音模式
    public static final int STATE_VOICE_RECORD = 1;

    // 正在录音
    public static final int STATE_VOICE_RECORDING = 2;

    // 已录好音
    public static final int STATE_VOICE_RECORDED = 3;

    /**
     * Keys used by onSaveInstanceState and onRestoreInstanceState. Each value is written and read
     * under the same key, so a new piece of state that must survive recreation needs a key here
     * plus a put and a get.
     */
    private static final String SAVED_BUNDLE_KEY_PUBLISH_TYPE = "com.haizitiong.minhang.publish_activity.bundles.publish_type";
    private static final String SAVED_BUNDLE_KEY_NOTE_ENTRY = "com.haizitiong.minhang.publish_activity.bundles.note_entry";
    private static final String SAVED_BUNDLE_KEY_IS_VIDEO = "com.haizitiong.minhang.publish_activity.bundles.is_video";
    private static final String SAVED_BUNDLE_KEY_VIDEO_PATH = "com.haizitiong.minhang.publish_activity.bundles.video_path";
    private static final String SAVED_BUNDLE_KEY_INPUT_STATE = "com.haizitiong.minhang.publish_activity.bundles.input_state";
    private static final String SAVED_BUNDLE_KEY_RECORD_PATH = "com.haizitiong.minhang.publish_activity.bundles.record_path";
    private static final String SAVED_BUNDLE_KEY_RECORD_TIME = "com.haizitiong.minhang.publish_activity.bundles.record_time";
    private static final String SAVED_BUNDLE_KEY_IMAGES = "com.haizitiong.minhang.publish_activity.bundles.images";
    private static final String SAVED_BUNDLE_KEY_RANGE_TYPE = "com.haizitiong.minhang.publish_activity.bundles.range_type";
    private static final String SAVED_BUNDLE_KEY_RANGE_MAP = "com.haizitiong.minhang.publish_activity.bundles.range_map";
    private static final String SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST = "com.haizitiong.minhang.publish_activity.bundles.range_student_id_list";
    private static final String SAVED_BUNDLE_KEY_RANGE_CLASS_ID = "com.haizitiong.minhang.publish_activity.bundles.range_class_id";
    private static final String SAVED_BUNDLE_KEY_LOCATION_POI = "com.haizitiong.minhang.publish_activity.bundles.location_poi";
    private static final String SAVED_BUNDLE_KEY_IS_MEETING = "com.haizitiong.minhang.publish_activity.bundles.is_meeting";
    private static final String SAVED_BUNDLE_KEY_MEETING_TIME = "com.haizitiong.minhang.publish_activity.bundles.meeting_time";
    private static final String SAVED_BUNDLE_KEY_IS_SURVEY = "com.haizitiong.minhang.publish_activity.bundles.is_survey";
    private static final String SAVED_BUNDLE_KEY_SURVEY_TIME = "com.haizitiong.minhang.publish_activity.bundles.survey_time";
    private static final String SAVED_BUNDLE_KEY_SURVEY_CLASS_USER_ID_LIST = "com.haizitiong.minhang.publish_activity.bundles.survey_class_user_id_list";
    private static final String SAVED_BUNDLE_KEY_SURVEY_CLASS_SELECT_ALL = "com.haizitiong.minhang.publish_activity.bundles.survey_class_select_all";
    private static final String SAVED_BUNDLE_KEY_SURVEY_OPTION_COUNT = "com.haizitiong.minhang.publish_activity.bundles.survey_option_count";
    private static final String SAVED_BUNDLE_KEY_SURVEY_OPTION_NAME_LIST = "com.haizitiong.minhang.publish_activity.bundles.survey_option_name_list";

    /**
     * Values of mEntry, read from the launching intent's Type extra, which gives 0 when absent.
     * Other values checked in the code are 3 (location passed in), 6, 200 (opens in voice mode and
     * then becomes 6), and 7, 10, 11, 12 and 15, which pick the title and hint.
     */
    public static final int TYPE_NOTE = 0;
    public static final int TYPE_COMMENT = 1;

    /**
     * Entry value for which isPublishEnabled also requires a non-empty withPeople list before text
     * alone can be saved.
     */
    public static final int TO_CO_WORKER = 2;

    /**
     * Range types kept in mRangeType. getNoteRange turns them into a target: ALL_IN_SCHOOL goes to
     * the school's user with mRangeIds as abouts, ALL_TEACHERS uses target kind 2, ALL_IN_CLASS
     * and SPEC_CLASS go to the class user, and SPEC_STUDENTS goes to the class user with the
     * student ids as abouts.
     */
    public static final int RANGE_TYPE_ALL_IN_SCHOOL = 1;

    public static final int RANGE_TYPE_ALL_TEACHERS = 2;

    public static final int RANGE_TYPE_ALL_IN_CLASS = 3;

    public static final int RANGE_TYPE_SPEC_STUDENTS = 4;

    public static final int RANGE_TYPE_SPEC_CLASS = 5;

    public static final int RANGE_TYPE_CLASS_WITH_STUDENT = 6;

    /**
     * No range chosen yet. In this state isPublishEnabled refuses normal and meeting notes, and
     * getNoteRange throws if it is reached.
     */
    private static final int RANGE_NONE = 0;

    /**
     * Current audience type, one of the RANGE_ constants. SPEC_CLASS is only a passing value here:
     * setPublishRange turns it into ALL_IN_CLASS once mRangeClass is known.
     */
    private int mRangeType = 0;

    /**
     * Range type that the class row sets aside before it switches to SPEC_CLASS, so that a
     * cancelled class pick can put the earlier value back in onActivityResult.
     */
    private int mRangeTypeBeforeClassPick = RANGE_NONE;

    /**
     * Selection map from the range picker, keyed by class id. Each value holds the chosen user ids
     * or the all-in-class marker, and an empty list counts as the whole class. Null after a plain
     * list result or after a master taps one of the two whole-school rows.
     */
    private Map<String, List<String>> mMasterRangeMap;

    /**
     * User ids sent as abouts. For a whole-class entry in the map this is the class's own user id;
     * for chosen students it is their ids.
     */
    private ArrayList<String> mRangeIds = new ArrayList<String>();

    /**
     * Class picked as the audience by a profile that cannot publish whole-scope notes; its userId
     * becomes the note's xrep. It is saved across recreation by id only and looked up again on
     * restore.
     */
    private ClassEntity mRangeClass;

    /**
     * Toolbar views below are looked up and wired in setupToolbar. updateSMSTextViewUI hides them
     * and sets the fields to null before it decides whether to look them up again.
     */
    private ImageView voiceOrTextInput;

    private ImageView pictureButton;

    private ImageView cameraButton;

    private ImageView videoButton;

    private ImageView voiceSrc;

    private RelativeLayout voiceContent;

    private TextView recordTimeTv;

    private Button toRecord;

    private RelativeLayout voiceLayout;

    /**
     * Adapter for the thumbnail grid; it reads mSelectedImages directly, so notifyDataSetChanged
     * is needed after the list changes.
     */
    private ImageThumbAdapter mThumbAdapter;

    private EditText messageView;

    private GridView mImageGridView;

    private TextView remainCount;

    private PublishExpression pubExss;// 表情

    private LinearLayout containerLayout;// 图片除外部分

    /**
     * Live recorder between recordStart and recorderStop. Null when no recording is running, so a
     * non-null value means a recording is still under way.
     */
    private MediaRecorder mRecorder;

    /**
     * Ticks once a second while recording to advance mRecordTime. It is cancelled by the stop
     * task, by setRecordFailUI and in onDestroy.
     */
    private Timer mRecordTimer;

    private ImageView expressionButton;// 表情按钮

    private View mVideoViewContainer;

    private ImageView mVideoThumbnail;

    private String atName = null;// 地点名称

    /**
     * Coordinates copied from the picked point of interest by updateLocation. They stay 0 when no
     * location was picked and are passed into the note as they are.
     */
    private float latitude = 0;
    private float longitude = 0;
    /**
     * One of the CAMERA_ constants. It limits which capture mode chooseImage asks for and which
     * toolbar buttons setupToolbar leaves visible.
     */
    private int mPublishType;

    /**
     * Changed only by ListenSoftKeyBoardLayout.onMeasure, and only on a transition, which is when
     * keyboardStateChanged runs.
     */
    private boolean isShowKeyboard = false;// 是否显示键盘

    /**
     * Set before PublishTask starts and cleared in onPublishDone whatever the outcome, so a second
     * tap on save while a publish runs does nothing.
     */
    private boolean isPublishing = false;// 是否正在发布

    private Animation voiceAnimation;

    private ImageView voiceRotator;

    /**
     * One of the STATE_ constants. Any value other than STATE_TEXT makes saving take the recording
     * instead of the typed text.
     */
    private int inputState = STATE_TEXT;

    /**
     * Recorded length in whole seconds, counted by timer ticks rather than read from the file. A
     * value of 0 means nothing usable was recorded.
     */
    private int mRecordTime = 0;

    /**
     * True only while the recorder runs. The animation listener stops the rotator at its next
     * repeat once this turns false.
     */
    private boolean isRecoding = false;

    private MediaPlayer mediaPlayer;

    /**
     * Path of the recorded audio file. A non-empty path, together with mRecordTime above 0 and a
     * voice input state, is what counts as a voice note.
     */
    private String recordTempPath;

    /**
     * Main-thread handler that posts the playback countdown in updatePlayTimeTask.
     */
    private Handler handler = new Handler();

    private Runnable updatePlayTimeTask;

    /**
     * Video file path. A video counts only while isVideo is also true.
     */
    private String mVideoPath = null;

    /**
     * Whether the attachment is a video. Picking images or a photo in onActivityResult drops the
     * video, and picking a video clears the images.
     */
    private boolean isVideo = false;

    /**
     * Entry type from the launching intent. It drives the title, the hint and the title menu, and
     * PublishTask uses it as the note's entry unless a role or mode overrides it.
     */
    private int mEntry = TYPE_NOTE;

    /**
     * Characters the text may have when sent as SMS: the profile's smsUtf16Length minus the length
     * of the "name: " header. For a 3-character name and a limit of 70, the header is 5
     * characters, which leaves 65.
     */
    private int maxSmsLength;

    private List<String> withPeople;

    /**
     * Display labels for the SMS modes, read once from the application context when the activity
     * object is built. updateSMSTextViewUI shows index 0 for mode 0, index 2 for mode 1 and index
     * 1 for mode 2.
     */
    private final String[] smsModeStrings = HztApp.context.getResources()
            .getStringArray(R.array.publish_sms_mode_array);

    /**
     * SMS notification mode. It is -1 when the SMS row is not offered and 0 for no SMS. Modes 1
     * and 2 are the two sending modes, and both hold the text to maxSmsLength.
     */
    private int mSmsNotiType = -1;

    /**
     * Current profile from ProfileDao, loaded in onCreate. onCreate closes the screen when it is
     * missing, so the permission checks throughout read it without null checks.
     */
    private Profile myProfile;

    /**
     * Meeting mode flag. Meeting and survey modes exclude each other, and with both flags false
     * the screen is in normal post mode.
     */
    private boolean isMeeting = false;

    /**
     * Keeps a second date-time picker from opening while one is showing. The picker's completion
     * callback clears it whether or not a time was confirmed.
     */
    private boolean isShowingDateTime = false;

    private boolean isSurvey = false;

    /**
     * Bounds of the survey option count. The count picker offers 2 to 4, and the option name list
     * keeps four slots whatever the count.
     */
    private static final int SURVEY_OPTION_MIN = 2;

    private static final int SURVEY_OPTION_MAX = 4;

    private int mSurveyOptionCount = SURVEY_OPTION_MIN;

    /**
     * User ids of the classes chosen as survey scope. For profiles without school-wide rights, the
     * first id is the survey target.
     */
    private ArrayList<String> mSurveyClassUserIds = new ArrayList<String>();

    /**
     * Names of the survey options, kept at four entries (initSurveyUI fills them with empty
     * strings) even when fewer options are active. Only the first mSurveyOptionCount names are
     * checked and published.
     */
    private ArrayList<String> mSurveyOptionNames = new ArrayList<String>();

    /**
     * True when the survey class picker returned the all-in-school marker; the class id list is
     * cleared in that case.
     */
    private boolean isSurveySelectAll = false;

    private boolean isNoteDeleted = false;

    /**
     * Rows for choosing the audience. mRangeContainer is the class row for profiles without
     * whole-scope rights, mRangeTargetContainer opens the student or wider range picker, and
     * mMasterRangeContainer holds the two whole-school rows.
     */
    private View mRangeContainer;

    private View mRangeTargetContainer;

    private View mMasterRangeContainer;

    private View mMeetingTimeViewContainer;

    private KTextView mMeetingTimeTextView;

    /**
     * Meeting time as chosen or restored. onResume's mode switch copies it back into the text view
     * after recreation.
     */
    private String mMeetingTimeString;

    private View mSurveyViewContainer;

    private KTextView mSurveyTimeTextView;

    private View mSurveyTimeViewContainer;

    /**
     * Survey deadline as chosen or restored. enterSurveyPostState copies it back into the text
     * view.
     */
    private String mSurveyTimeString;

    private TextView mSurveyScopeTextView;

    private ImageView mSurveyScopeMore;

    private View mSurveyScopeViewContainer;

    private TextView mSurveyOptionCountTextView;

    private View mSurveyOptionCountViewContainer;

    private TextView mSurveyOptionOneTextView;

    private View mSurveyOptionOneViewContainer;

    private TextView mSurveyOptionTwoTextView;

    private View mSurveyOptionTwoViewContainer;

    private TextView mSurveyOptionThreeTextView;

    private View mSurveyOptionThreeViewContainer;

    private TextView mSurveyOptionFourTextView;

    private View mSurveyOptionFourViewContainer;


    private TextView mLocationText;

    private View mLocationView;

    private ImageView masterRangeAllMarker;

    private TextView masterRangeAllLabel;

    private TextView masterRangeTeacherLabel;

    private ImageView masterRangeTeacherMarker;

    private TextView mTextRangeLabel;

    private TextView mTextRangeName;

    private TextView mTextTargetLabel;

    private TextView mTextTargetName;

    /**
     * Selected images. The camera button and startImageSelectActivity refuse to add more at 9, and
     * the grid shows its add cell only below that count.
     */
    private List<ImageEntry> mSelectedImages = new ArrayList<ImageEntry>();

    /**
     * Pixel sizes used by updateMessageViewLocation: one thumbnail row (45dp), the smallest edit
     * area height (110dp) and a fixed extra (19dp). Each is converted once with the application's
     * display metrics.
     */
    private final int ImageRowHeight = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 45, HztApp.context.getResources()
                            .getDisplayMetrics());

    private final int PublishEditMinHeight = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 110, HztApp.context.getResources()
                    .getDisplayMetrics());

    private final int PublishEditHeightExtra = (int) TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19,
                    HztApp.context.getResources().getDisplayMetrics());

    /**
     * Vertical gap between grid rows, 2dp in pixels, set once in the static block below.
     */
    private static int GridViewVerticalSpacing;

    private View mPicSeparator;

    private View mSMSView;

    private TextView mSMSText;

    private LinearLayout publishEdit;

    private CheckBox mMasterCommentSwitchCheckBox;

    private View mMasterCommentSwitchContainer;

    /**
     * Root view. updateMessageViewLocation reuses its last measure specs to measure it again after
     * changing the edit area height.
     */
    private ListenSoftKeyBoardLayout publishLayout;

    /**
     * Chosen point of interest, either passed in for entry 3 or picked later. onResume reapplies
     * it to the location row.
     */
    private PointsOfInterest mPoi;

    static {
        // Computed once per class load from the application context, so it follows that context's
        // display density.
        GridViewVerticalSpacing = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2, HztApp.context.getResources()
                        .getDisplayMetrics());
    }

    /**
     * Enter is consumed and handed to insertEndOfLine for the message field instead of going to
     * the default handling; every other key goes to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            insertEndOfLine(messageView);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Root layout that inflates the whole screen into itself. It detects the soft keyboard by
     * comparing each measured height with a remembered full height.
     */
    private class ListenSoftKeyBoardLayout extends LinearLayout {

        /**
         * Full usable height taken at the first measure, or taken again while the stored value
         * equals the screen height.
         */
        private int layoutHeight;

        /**
         * Last measure specs received, kept so updateMessageViewLocation can call measure again
         * with the same constraints.
         */
        public int measureSpecW = 0;

        public int measureSpecH = 0;

        private int screenHeight;
        {
            screenHeight = getResources().getDisplayMetrics().heightPixels;
        }

        public ListenSoftKeyBoardLayout(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.publish_activity, this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureSpecW = widthMeasureSpec;
            measureSpecH = heightMeasureSpec;

            int height = MeasureSpec.getSize(heightMeasureSpec);

            // The full height is taken when none is stored yet or the stored value equals the
            // screen height. It is the measured height minus the status bar top and, above API
            // level 10, minus the navigation bar height.
            if (height != 0
                    && (layoutHeight == 0 || layoutHeight == screenHeight)) {
                layoutHeight = height - getStatusBarHeight();

                if (SystemUtil.getAPILevel() > 10) {
                    layoutHeight -= ViewUtils.getNavigationBarHeight();
                }
            }

            // A measured height below the stored full height means the keyboard took space. With a
            // stored 1740 and a new height of 1000 the keyboard is flagged as shown; a later
            // height of 1740 or more flags it hidden. keyboardStateChanged runs once per
            // transition, not on every measure.
            if (layoutHeight > height && !isShowKeyboard) {
                isShowKeyboard = true;
                keyboardStateChanged(isShowKeyboard);
                LogUtils.d(TAG, "Keyboard is shown");
            } else if (isShowKeyboard && layoutHeight <= height) {
                isShowKeyboard = false;
                keyboardStateChanged(isShowKeyboard);
                LogUtils.d(TAG, "Keyboard is hidden");
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Uses the top of the window's visible display frame as the status bar height.
     */
    private int getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        return rectangle.top;
    }

    /**
     * Masters and form masters get the fixed post title and hint and the two-item title menu, and
     * PublishTask stores their notes under entry 6.
     */
    private boolean isMasterOrFormMaster()
    {
        return myProfile.isMaster() || myProfile.isFormMaster();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setFormat(PixelFormat.RGBA_8888);
        publishLayout = new ListenSoftKeyBoardLayout(this, null);
        setContentView(publishLayout);

        // mInitViewFail is the base class's flag; when it is set, nothing else on the screen is
        // wired up.
        if (mInitViewFail) {
            return;
        }

        Bundle bundle = getIntent().getExtras();

        mPoi = null;

        if (bundle != null) {
            mEntry = bundle.getInt("com.torlaren.minhang.yuan.Type");

            // A TYPE_COMMENT launch carries captured media: a video path when the flag is set,
            // otherwise one photo in the String extra or several in the Object list.
            // addFilteredImage parses each photo string as ImageEntry JSON. Entry 3 carries a
            // point of interest instead.
            switch (mEntry) {
                case TYPE_COMMENT: {
                    isVideo = bundle
                            .getBoolean("com.torlaren.minhang.yuan.flag");
                    String camera_path = bundle
                            .getString("com.torlaren.minhang.yuan.String");
                    ArrayList<String> images_path = bundle
                            .getStringArrayList("com.torlaren.minhang.yuan.Object");
                    if (isVideo) {
                        mPublishType = CAMERA_VIDEO_ONLY;
                        mVideoPath = camera_path;
                    } else if (camera_path != null && camera_path.length() > 0) {
                        mPublishType = CAMERA_PHOTO_ONLY;
                        addFilteredImage(camera_path);
                    } else if (images_path != null && images_path.size() > 0) {
                        mPublishType = CAMERA_PHOTO_ONLY;
                        for (String str : images_path) {
                            addFilteredImage(str);
                        }
                    }
                }
                    break;
                case 3: {
                    mPoi = (PointsOfInterest) bundle
                            .get("com.torlaren.minhang.yuan.Object");
                }
                    break;
                default:
                    break;
            }
        }

        // Without a profile, or when hasChargeOf is false, the activity closes before any view is
        // bound, so the rest of the code can read myProfile without checks.
        myProfile = ProfileDao.getCurrent();

        if (myProfile == null || !myProfile.hasChargeOf()) {
            // Just in case
            finish();

            return;
        }

        curTitle = getTitleString();

        getTitleActionBar(R.id.Publish_title);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(
                1, preTitle,
                preTitlePicId, curTitle, getString(R.string.common_save));

        // The menu positions built here are matched by position in TitleMenuOnClickListener, so a
        // change to one list needs the same change there. Doctors on entry 6 get no meeting item,
        // which puts their survey at position 1, as in the masters' menu.
        if (isMasterOrFormMaster()) {
            List<String> menuItems = new ArrayList<String>();

            menuItems.add(getString(R.string.publish_title_entry_post));
            menuItems.add(getString(R.string.publish_title_entry_post_survey));
            initTitleMenu(R.id.Publish_title,
                    menuItems.toArray(new String[menuItems.size()]),
                    new TitleMenuOnClickListener(), 0);
        } else if (mEntry == 6) {
            List<String> menuItems = new ArrayList<String>();

            menuItems.add(getString(R.string.publish_title_entry_post));

            if (!myProfile.isDoctor()) {
                menuItems.add(getString(R.string.publish_title_entry_post_meeting));
            }

            menuItems.add(getString(R.string.publish_title_entry_post_survey));
            initTitleMenu(R.id.Publish_title,
                    menuItems.toArray(new String[menuItems.size()]),
                    new TitleMenuOnClickListener(), 0);
        }

        RelativeLayout actionContainer = (RelativeLayout) this
                .findViewById(R.id.Publish_Action_Detail);
        pubExss = new PublishExpression(this, actionContainer, 0);

        publishEdit = (LinearLayout) findViewById(R.id.ll_publish_edit);
        containerLayout = (LinearLayout) findViewById(R.id.container);

        // The emoji button works only in text mode. It hides the keyboard and shows the panel in
        // place of the attachment and voice areas, or closes the panel when it is already open.
        expressionButton = (ImageView) findViewById(R.id.expression_button);
        expressionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (inputState == STATE_TEXT) {
                    int expVisibility = pubExss.getVisibility();

                    if (expVisibility == View.GONE) {
                        hideSubmitAttach();

                        pubExss.show();
                        containerLayout.setVisibility(View.GONE);
                        voiceLayout.setVisibility(View.GONE);
                    } else {
                        showSubmitAttach(false);
                    }
                }
            }
        });

        // Layout changes of the bottom toolbar reach onChangedListener, which resizes the edit
        // area.
        LinearLayoutResizeListener bottomTool = (LinearLayoutResizeListener) this
                .findViewById(R.id.bottom_tool);
        bottomTool.setParamsChangedListener(this);

        ImageView userIcon = (ImageView) findViewById(R.id.user_icon);
        ImageLoader.loadUserIcon(userIcon, this, myProfile);
        remainCount = (TextView) findViewById(R.id.publish_remain_count);

        String headerStr = new String(myProfile.name + ": ");
        maxSmsLength = myProfile.smsUtf16Length - headerStr.length();

        messageView = (EditText) findViewById(R.id.note_edit);
        LinearLayout ll_edit = (LinearLayout) findViewById(R.id.ll_edit);
        messageView.setHint(getHintString());

        // Tapping the text field or the row around it asks for the keyboard; the row does so only
        // in text mode.
        messageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSubmitAttach(true);
            }
        });

        ll_edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (inputState == STATE_TEXT) {
                    showSubmitAttach(true);
                }
            }

        });

        // While a finger is on the text field, the parent is told not to intercept, so the field
        // scrolls its own text; on ACTION_UP the parent may scroll again. Returning false leaves
        // the event to the field itself.
        messageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of
                // child view
                v.getParent().requestDisallowInterceptTouchEvent(true);

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        // Allow parent to scroll
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        // The emotion watcher wraps InputTextChangeWatcher, which updates the SMS counter and the
        // save button after each edit.
        messageView.addTextChangedListener(new EmotionTextWatcher(
                messageView, new InputTextChangeWatcher()));

        voiceSrc = (ImageView) findViewById(R.id.voice_src);
        voiceContent = (RelativeLayout) findViewById(R.id.voice_content);
        // Tapping the recording pauses or resumes the existing player, or creates a new one.
        // Nothing happens without a recorded file of at least one counted second.
        voiceContent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (recordTempPath != null) {
                    if (mRecordTime != 0) {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                                voiceSrc.setImageResource(R.drawable.voice_play_bt);
                            } else {
                                mediaPlayer.start();
                                recorderPlayUI();
                            }
                        } else {
                            recorderPlay();
                        }
                    }
                }
            }
        });
        recordTimeTv = (TextView) findViewById(R.id.voice_time);

        // 初始化视频相关控件
        mVideoViewContainer = (RelativeLayout) findViewById(R.id.publish_video_preview_container);
        mVideoThumbnail = (ImageView) findViewById(R.id.publish_video_preview);
        mVideoThumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PublishActivity.this,
                        AfterCameraActivity.class);
                // Only a video thumbnail opens the preview. REQUEST_VIDEO_VIEW reports back whether the
                // video was deleted.
                if (isVideo) {
                    intent.putExtra(
                            "com.torlaren.minhang.yuan.String",
                            mVideoPath);
                    intent.putExtra("com.torlaren.minhang.yuan.Type", 2);

                    intent.putExtra("com.torlaren.minhang.yuan.flag", true);
                    startActivityForResult(intent, REQUEST_VIDEO_VIEW);
                }
            }
        });

        voiceLayout = (RelativeLayout) findViewById(R.id.voice_layout);
        voiceRotator = (ImageView) findViewById(R.id.image_voice_rotator);
        voiceLayout.setVisibility(View.GONE);
        voiceAnimation = AnimationUtils.loadAnimation(this, R.anim.voice_animation);
        // Each repeat of the rotating animation checks isRecoding, so the rotator stops at the end
        // of the cycle in which recording ended.
        voiceAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
                if (!isRecoding) {
                    voiceRotator.clearAnimation();
                }
            }

            public void onAnimationEnd(Animation animation) {
            }
        });

        mImageGridView = (GridView) findViewById(R.id.publish_image_grid);
        mThumbAdapter = new ImageThumbAdapter();
        mImageGridView.setAdapter(mThumbAdapter);
        // Positions below the image count open the filter screen for that image with the whole
        // list as JSON strings. The position equal to the count is the add cell and opens the
        // album picker.
        mImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (position >= 0 && position <= mSelectedImages.size()) {
                    if (position == mSelectedImages.size()) {
                        startImageSelectActivity();
                    } else {
                        Intent intent = new Intent(PublishActivity.this,
                                FilterImageActivity.class);

                        if (mSelectedImages.size() > 0) {
                            ArrayList<String> filterStringArray = new ArrayList<String>();
                            for (ImageEntry i : mSelectedImages) {
                                filterStringArray.add(i.toJson());
                            }

                            intent.putStringArrayListExtra(
                                    "com.torlaren.minhang.filter_image_list",
                                    filterStringArray);
                            intent.putExtra("com.torlaren.minhang.yuan.Int",
                                    position);
                            startActivityForResult(intent, REQUEST_FILTER_IMAGE);
                        }
                    }
                }
            }

        });

        mPicSeparator = findViewById(R.id.publish_pic_separator);

        mLocationText = (TextView) findViewById(R.id.publish_location_name);
        mLocationView = findViewById(R.id.publish_set_location_container);
        // The place picker's result comes back on REQUEST_LOCATION_SETTING and is applied through
        // updateLocation.
        mLocationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PublishActivity.this,
                        PublishPlaceActivity.class);
                startActivityForResultWithTitle(intent, REQUEST_LOCATION_SETTING, curTitle,
                        curTitlePicId);
            }
        });

        mMasterRangeContainer = findViewById(R.id.publish_choose_range_for_master_container);
        masterRangeAllMarker = (ImageView) findViewById(R.id.choose_teacher_and_student_marker);
        masterRangeAllLabel = (TextView) findViewById(R.id.choose_all_teacher_and_student_text);
        masterRangeTeacherLabel = (TextView) findViewById(R.id.choose_all_teacher_text);
        masterRangeTeacherMarker = (ImageView) findViewById(R.id.choose_teacher_marker);

        // Only profiles that can publish school or grade notes see the two whole-school rows.
        // Choosing one sets the type, clears the student ids and the selection map, and refreshes
        // the range rows; tapping the row already chosen does nothing.
        if (myProfile.canPublishSchoolNote()
                || myProfile.canPublishGradeNote()) {
            View allTeacher = findViewById(R.id.choose_all_teacher);
            allTeacher.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mRangeType != RANGE_TYPE_ALL_TEACHERS) {
                        updateMasterRange(RANGE_TYPE_ALL_TEACHERS);
                        mRangeIds.clear();

                        if (mMasterRangeMap != null) {
                            mMasterRangeMap.clear();
                            mMasterRangeMap = null;
                        }

                        setPublishRange(mRangeType);
                    }
                }
            });

            View TeacherAndStudent = findViewById(R.id.choose_all_teacher_and_student);
            TeacherAndStudent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mRangeType != RANGE_TYPE_ALL_IN_SCHOOL) {
                        updateMasterRange(RANGE_TYPE_ALL_IN_SCHOOL);
                        mRangeIds.clear();

                        if (mMasterRangeMap != null) {
                            mMasterRangeMap.clear();
                            mMasterRangeMap = null;
                        }

                        setPublishRange(mRangeType);
                    }
                }
            });
        } else {
            mMasterRangeContainer.setVisibility(View.GONE);
        }

        mRangeContainer = findViewById(R.id.publish_set_range_container);
        mRangeContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Marks the pick as a class before opening the picker. onActivityResult relies on
                // this to read the returned id as a class id, and restores the earlier type when
                // the picker is cancelled.
                mRangeTypeBeforeClassPick = mRangeType;
                mRangeType = RANGE_TYPE_SPEC_CLASS;
                entryRangeChooseActivity();
            }
        });
        mRangeTargetContainer = findViewById(R.id.publish_set_target_container);
        // The target row opens the full range picker for whole-scope profiles and the student
        // picker for others. It starts disabled and is enabled once a range is set in
        // updateMasterRange or setPublishRange.
        mRangeTargetContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (myProfile.canPublishWholeScopeNote()) {
                    entryRangeChooseActivity();
                } else {
                    entryStudentsChooseActivity();
                }
            }
        });
        mRangeTargetContainer.setEnabled(false);

        mTextRangeLabel = (TextView) findViewById(R.id.publish_range_label);
        mTextRangeName = (TextView) findViewById(R.id.publish_range_name);
        mTextTargetLabel = (TextView) findViewById(R.id.publish_target_label);
        mTextTargetName = (TextView) findViewById(R.id.publish_target_name);

        // 设置点击空白处隐藏键盘

        View kbdOverlay = findViewById(R.id.keyboard_overlay);
        View kbdOverlay2 = findViewById(R.id.publish_scroll_view_layout);
        // Touch listener for blank areas. On ACTION_UP it hides the keyboard and, if the emoji
        // panel is open, closes it and brings the attachment area back. It returns true, so these
        // areas consume every touch.
        View.OnTouchListener hidekbdListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    InputMethodManager imm = (InputMethodManager) PublishActivity.this
                            .getSystemService(INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(messageView.getWindowToken(), 0);
                    }

                    if (pubExss.getVisibility() == View.VISIBLE) {
                        pubExss.hidden();
                        containerLayout.setVisibility(View.VISIBLE);
                    }
                }

                return true;
            }

        };

        mSMSView = findViewById(R.id.publish_by_sms);

        // When SMS is available today, the SMS row starts in mode 0; otherwise the mode is -1 and
        // the row is hidden.
        if (smsIsEnable()) {
            mSmsNotiType = 0;
            mSMSView.setVisibility(View.VISIBLE);
            mSMSText = (TextView) findViewById(R.id.publish_sms_mode);
            updateSMSTextViewUI();

            mSMSView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    setSmsModeDialog();
                }
            });
        } else {
            mSmsNotiType = -1;
            mSMSView.setVisibility(View.GONE);
        }

        kbdOverlay.setOnTouchListener(hidekbdListener);
        kbdOverlay2.setOnTouchListener(hidekbdListener);

        mMeetingTimeTextView = (KTextView) findViewById(R.id.publish_meeting_time_content);
        mMeetingTimeViewContainer = findViewById(R.id.publish_meeting_time_container);
        mMeetingTimeViewContainer.setVisibility(View.GONE);
        // Opens the meeting time picker with the current text plus 3,600,000 ms (one hour) and
        // 31,536,000,000 ms (365 days) as string arguments. A confirmed time is stored in both the
        // view and mMeetingTimeString before the save button is checked again.
        mMeetingTimeViewContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!isShowingDateTime) {
                    isShowingDateTime = true;
                    long oneHour = 1L * 60 * 60 * 1000;
                    long oneYear = 365L * 24 * 60 * 60 * 1000;

                    DateTimePickerDialogUtil dateTimePicKDialog = new DateTimePickerDialogUtil(
                            PublishActivity.this,
                            mMeetingTimeTextView.getText().toString(),
                            String.valueOf(oneHour), String.valueOf(oneYear));
                    dateTimePicKDialog.showDateTimePicKerDialog(new DateTimePickerDialogUtil.DateTimePickerCompletion() {

                        @Override
                        public void onComplete(String dateTime, boolean okFlag) {
                            if (okFlag) {
                                if (dateTime != null) {
                                    mMeetingTimeTextView.setText(dateTime);
                                    mMeetingTimeString = dateTime;
                                }

                                syncPublishButton();
                            }

                            isShowingDateTime = false;
                        }
                    });
                }
            }
        });

        // The comment switch starts checked and is shown only to profiles that may disable
        // comments. PublishTask reads its state for every note.
        mMasterCommentSwitchContainer = findViewById(R.id.publish_comment_switch_container);
        mMasterCommentSwitchCheckBox = (CheckBox) findViewById(R.id.publish_comment_switch_checkbox);
        mMasterCommentSwitchCheckBox.setChecked(true);

        mMasterCommentSwitchContainer.setVisibility(myProfile
                .canDisableComment() ? View.VISIBLE : View.GONE);

        initSurveyUI();
    }

    private void disableSmsMode()
    {
        // Takes effect only when the profile has SMS enabled and this screen offers it (mode not
        // -1). The view stops reacting and the mode falls back to 0.
        if (myProfile.isSmsEnabled() && mSmsNotiType != -1) {
            mSMSView.setClickable(false);
            mSmsNotiType = 0;
        }
    }

    /**
     * Shows the SMS row again only when the profile has SMS and smsIsEnable still allows it today;
     * the mode value itself is left unchanged.
     */
    private void enableSmsMode()
    {
        if (myProfile.isSmsEnabled() && mSMSView != null) {
            if (smsIsEnable()) {
                mSMSView.setVisibility(View.VISIBLE);
                mSMSView.setClickable(true);
            }
        }
    }

    /**
     * SMS is offered only to profiles with SMS enabled that cannot publish school or grade notes.
     * It is also refused when the latest SMS-limit record was created on today's calendar date.
     * With no record at all it is allowed, and a record from yesterday at 23:59 also allows it.
     */
    private boolean smsIsEnable()
    {
        boolean enable = false;

        if (myProfile.isSmsEnabled()
                && !myProfile.canPublishSchoolNote()
                && !myProfile.canPublishGradeNote()) {
            ActivityEntity activity = ActivityDao.getLatestSmsLimitObj();
            if (activity == null) {
                enable = true;
            } else {
                int year = activity.createAt.get(Calendar.YEAR);
                int month = activity.createAt.get(Calendar.MONTH);
                int day = activity.createAt.get(Calendar.DAY_OF_MONTH);

                Calendar curCalendar = Calendar.getInstance();
                int curYear = curCalendar.get(Calendar.YEAR);
                int curMonth = curCalendar.get(Calendar.MONTH);
                int curDay = curCalendar.get(Calendar.DAY_OF_MONTH);

                if (year == curYear && month == curMonth
                        && day == curDay) {
                    enable = false;
                } else {
                    enable = true;
                }
            }
        }

        return enable;
    }

    /**
     * Binds the survey rows. Each option row opens the name screen with its fixed index 0 to 3,
     * and the name list is reset to four empty strings, which isPublishEnabled and updateSurveyUI
     * read by index.
     */
    private void initSurveyUI()
    {
        mSurveyViewContainer = findViewById(R.id.survey_container);
        mSurveyViewContainer.setVisibility(View.GONE);

        mSurveyScopeTextView = (TextView) findViewById(R.id.publish_survey_scope_content);
        mSurveyScopeMore = (ImageView) findViewById(R.id.publish_survey_scope_arrow);
        mSurveyScopeViewContainer = findViewById(R.id.publish_survey_scope_container);
        mSurveyScopeViewContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                entrySurveyClassChooseActivity();
            }
        });
        mSurveyTimeTextView = (KTextView) findViewById(R.id.publish_survey_time_content);
        mSurveyTimeViewContainer = findViewById(R.id.publish_survey_time_container);
        // Same picker and limits as the meeting time row; a confirmed deadline goes to both the
        // view and mSurveyTimeString.
        mSurveyTimeViewContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!isShowingDateTime) {
                    isShowingDateTime = true;
                    long oneHour = 1L * 60 * 60 * 1000;
                    long oneYear = 365L * 24 * 60 * 60 * 1000;
                    DateTimePickerDialogUtil dateTimePicKDialog = new DateTimePickerDialogUtil(
                            PublishActivity.this,
                            mSurveyTimeTextView.getText().toString(),
                            String.valueOf(oneHour), String.valueOf(oneYear));
                    dateTimePicKDialog.showDateTimePicKerDialog(new DateTimePickerDialogUtil.DateTimePickerCompletion() {

                        @Override
                        public void onComplete(String dateTime, boolean okFlag) {
                            if (okFlag) {
                                if (dateTime != null) {
                                    mSurveyTimeTextView.setText(dateTime);
                                    mSurveyTimeString = dateTime;
                                }

                                syncPublishButton();
                            }

                            isShowingDateTime = false;
                        }
                    });
                }
            }
        });
        mSurveyOptionCountTextView = (TextView) findViewById(R.id.publish_survey_option_count_content);
        mSurveyOptionCountViewContainer = findViewById(R.id.publish_survey_option_count_container);
        mSurveyOptionCountViewContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chooseSurveyOptionCount();
            }
        });
        mSurveyOptionOneTextView = (TextView) findViewById(R.id.publish_survey_option_one_content);
        mSurveyOptionOneViewContainer = findViewById(R.id.publish_survey_option_one_container);
        mSurveyOptionOneViewContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enterOptionNameActivity(0, mSurveyOptionOneTextView.getText().toString());
            }
        });
        mSurveyOptionTwoTextView = (TextView) findViewById(R.id.publish_survey_option_two_content);
        mSurveyOptionTwoViewContainer = findViewById(R.id.publish_survey_option_two_container);
        mSurveyOptionTwoViewContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enterOptionNameActivity(1, mSurveyOptionTwoTextView.getText().toString());
            }
        });
        mSurveyOptionThreeTextView = (TextView) findViewById(R.id.publish_survey_option_three_content);
        mSurveyOptionThreeViewContainer = findViewById(R.id.publish_survey_option_three_container);
        mSurveyOptionThreeViewContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enterOptionNameActivity(2, mSurveyOptionThreeTextView.getText().toString());
            }
        });
        mSurveyOptionFourTextView = (TextView) findViewById(R.id.publish_survey_option_four_content);
        mSurveyOptionFourViewContainer = findViewById(R.id.publish_survey_option_four_container);
        mSurveyOptionFourViewContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enterOptionNameActivity(3, mSurveyOptionFourTextView.getText().toString());
            }
        });
        mSurveyOptionNames.clear();

        for (int index = 0; index < SURVEY_OPTION_MAX; index++) {
            mSurveyOptionNames.add("");
        }
    }

    /**
     * Rebuilds the survey rows from state. School managers, doctors and form masters see the
     * chosen class names joined by the splitter, or an all-students or all-school label when
     * select-all is on. Other profiles see the names with an @ prefix, and a profile in charge of
     * exactly one class has that class forced as the only scope.
     */
    private void updateSurveyUI()
    {
        String scopeText = "";

        if (myProfile.isManagingSchool() || myProfile.isDoctor()
                || myProfile.isFormMaster()) {
            if (mSurveyClassUserIds != null && mSurveyClassUserIds.size() > 0) {
                String sep = getString(R.string.common_item_splitter);
                for (String userId : mSurveyClassUserIds) {
                    ClassEntity clsItem = ClassDao.getClassByUserId(userId);
                    if (clsItem != null) {
                        scopeText = scopeText + clsItem.name + sep;
                    }
                }
                scopeText = scopeText.substring(0, scopeText.length() - 1);
            } else if (isSurveySelectAll) {
                if (myProfile.isFormMaster()) {
                    scopeText = getString(R.string.survey_all_student);
                } else {
                    scopeText = getString(R.string.survey_all_school);
                }
            }
        } else {
            if (myProfile.chargeOf != null && myProfile.chargeOf.size() == 1) {
                mSurveyClassUserIds.clear();
                mSurveyClassUserIds.add(myProfile.chargeOf.get(0));
            }

            if (mSurveyClassUserIds != null && mSurveyClassUserIds.size() > 0) {
                String sep = getString(R.string.common_item_splitter);

                for (String userId : mSurveyClassUserIds) {
                    ClassEntity clsItem = ClassDao.getClassByUserId(userId);
                    if (clsItem != null) {
                        scopeText = scopeText + "@" + clsItem.name + sep;
                    }
                }
                scopeText = scopeText.substring(0, scopeText.length() - 1);
            }
        }

        EmotionManager.dealContent(mSurveyScopeTextView, scopeText);
        // Rows three and four show only when the count reaches 3 and 4 respectively.
        mSurveyOptionCountTextView.setText(String.format("%d", mSurveyOptionCount));
        EmotionManager.dealContent(mSurveyOptionOneTextView, mSurveyOptionNames.get(0));
        EmotionManager.dealContent(mSurveyOptionTwoTextView, mSurveyOptionNames.get(1));
        EmotionManager.dealContent(mSurveyOptionThreeTextView, mSurveyOptionNames.get(2));
        EmotionManager.dealContent(mSurveyOptionFourTextView, mSurveyOptionNames.get(3));

        if (mSurveyOptionCount > 2) {
            mSurveyOptionThreeViewContainer.setVisibility(View.VISIBLE);
        } else {
            mSurveyOptionThreeViewContainer.setVisibility(View.GONE);
        }

        if (mSurveyOptionCount > 3) {
            mSurveyOptionFourViewContainer.setVisibility(View.VISIBLE);
        } else {
            mSurveyOptionFourViewContainer.setVisibility(View.GONE);
        }

        syncPublishButton();
    }

    /**
     * Opens the survey class picker seeded with the current choice. Whole-scope profiles send the
     * all-in-school marker when select-all is on, and a profile limited to exactly one class never
     * opens it. The result returns on REQUEST_CHOOSE_CLASS.
     */
    private void entrySurveyClassChooseActivity()
    {
        if (!myProfile.canPublishWholeScopeNote()) {
            if (myProfile.chargeOf != null && myProfile.chargeOf.size() == 1) {
                return; // 有且仅有一个班级权限，直接禁用选择班级功能。
            }
        }

        ArrayList<String> tmpIds = new ArrayList<String>();

        if (myProfile.canPublishWholeScopeNote()) {
            if (isSurveySelectAll) {
                tmpIds.add("item_id_all_in_school");
            } else {
                if (mSurveyClassUserIds != null && mSurveyClassUserIds.size() > 0) {
                    tmpIds.addAll(mSurveyClassUserIds);
                }
            }
        } else {
            if (mSurveyClassUserIds != null && mSurveyClassUserIds.size() > 0) {
                tmpIds.addAll(mSurveyClassUserIds);
            }
        }

        Intent intent = new Intent(this, SurveyChooseClassActivity.class);
        intent.putStringArrayListExtra("survey.class_id_list",
                tmpIds);
        startActivityForResultWithTitle(intent,
            REQUEST_CHOOSE_CLASS, curTitle, curTitlePicId);
    }

    /**
     * Lists 2, 3, 4 and a cancel item. The tapped index plus SURVEY_OPTION_MIN gives the count, so
     * item 0 gives 2 and item 2 gives 4. Item 3, the cancel item, fails the which <= 2 test and
     * only closes the dialog. Picking the current count changes nothing.
     */
    private void chooseSurveyOptionCount()
    {
        List<String> alertItems = new ArrayList<String>();

        for (int index = SURVEY_OPTION_MIN; index <= SURVEY_OPTION_MAX; index++) {
            alertItems.add(String.format("%d", index));
        }

        alertItems.add(getString(R.string.common_cancel));

        final CharSequence[] items = alertItems.toArray(new CharSequence[alertItems.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(PublishActivity.this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which <= SURVEY_OPTION_MIN) {
                    if (mSurveyOptionCount != (which + SURVEY_OPTION_MIN)) {
                        mSurveyOptionCount = which + SURVEY_OPTION_MIN;
                        mSurveyOptionCountTextView.setText(String.format("%d", mSurveyOptionCount));
                        if (mSurveyOptionCount > 2) {
                            mSurveyOptionThreeViewContainer.setVisibility(View.VISIBLE);
                        } else {
                            mSurveyOptionThreeViewContainer.setVisibility(View.GONE);
                        }

                        if (mSurveyOptionCount > 3) {
                            mSurveyOptionFourViewContainer.setVisibility(View.VISIBLE);
                        } else {
                            mSurveyOptionFourViewContainer.setVisibility(View.GONE);
                        }

                        syncPublishButton();
                    }
                }

                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void enterOptionNameActivity(int optionIndex, String optionName)
    {
        // The option screen returns the same index on REQUEST_OPTION_NAME.
        if (optionIndex >= 0 && optionIndex <= mSurveyOptionCount) {
            Intent intent = new Intent(this, SurveyOptionNameActivity.class);
            intent.putExtra("com.torlaren.minhang.yuan.String", optionName);
            intent.putExtra("com.torlaren.minhang.yuan.Int", optionIndex);
            startActivityForResult(intent, REQUEST_OPTION_NAME);
        }
    }

    /**
     * Hides the toolbar buttons and drops their references, then, when SMS is allowed, shows the
     * label for the mode. Only mode 0 brings the toolbar back through setupToolbar. Modes 1 and 2
     * show the characters left instead, in red once the text is longer than maxSmsLength: with 65
     * allowed and 70 typed, the counter shows -5 in red.
     */
    private void updateSMSTextViewUI()
    {
        boolean smsEnable = smsIsEnable();

        if (null != voiceOrTextInput) {
            voiceOrTextInput.setVisibility(View.GONE);
            voiceOrTextInput = null;
        }

        if (null != toRecord) {
            toRecord.setVisibility(View.GONE);
            toRecord = null;
        }

        if (null != cameraButton) {
            cameraButton.setVisibility(View.GONE);
            cameraButton = null;
        }

        if (null != pictureButton) {
            pictureButton.setVisibility(View.GONE);
            pictureButton = null;
        }

        if (null != cameraButton) {
            cameraButton.setVisibility(View.GONE);
            cameraButton = null;
        }

        if (smsEnable) {
            String smsString = null;
            syncPublishButton();

            if (mSmsNotiType == 0) {
                smsString = smsModeStrings[0];
                setupToolbar();
                remainCount.setVisibility(View.GONE);
            } else if (mSmsNotiType == 1) {
                smsString = smsModeStrings[2];
                remainCount.setVisibility(View.VISIBLE);
                String text = messageView.getText().toString();
                text.trim();
                remainCount.setText(String.valueOf(maxSmsLength - text.length()));
                if (maxSmsLength < text.length()) {
                    remainCount.setTextColor(Color.RED);
                } else {
                    remainCount.setTextColor(Color.LTGRAY);
                }
            } else if (mSmsNotiType == 2) {
                smsString = smsModeStrings[1];
                remainCount.setVisibility(View.VISIBLE);
                String text = messageView.getText().toString();
                text.trim();
                remainCount.setText(String.valueOf(maxSmsLength - text.length()));
                if (maxSmsLength < text.length()) {
                    remainCount.setTextColor(Color.RED);
                } else {
                    remainCount.setTextColor(Color.LTGRAY);
                }
            }

            mSMSText.setText(smsString);
        }
    }

    /**
     * Marks one of the two whole-school rows as checked and the other as unchecked, stores the
     * type and enables the target row; any other type is ignored.
     */
    private void updateMasterRange(int rangeType)
    {
        if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL
                || rangeType == RANGE_TYPE_ALL_TEACHERS) {
            Resources res = getResources();

            if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL) {
                masterRangeAllMarker.setImageResource(R.drawable.settings_checked);
                masterRangeAllLabel.setTextColor(res.getColor(R.color.common_theme_color));

                masterRangeTeacherMarker.setImageResource(R.drawable.settings_unchecked);
                masterRangeTeacherLabel.setTextColor(res.getColor(R.color.gray));
                mRangeType = RANGE_TYPE_ALL_IN_SCHOOL;
            } else if (rangeType == RANGE_TYPE_ALL_TEACHERS) {
                masterRangeTeacherMarker.setImageResource(R.drawable.settings_checked);
                masterRangeTeacherLabel.setTextColor(res.getColor(R.color.common_theme_color));

                masterRangeAllMarker.setImageResource(R.drawable.settings_unchecked);
                masterRangeAllLabel.setTextColor(res.getColor(R.color.gray));
                mRangeType = RANGE_TYPE_ALL_TEACHERS;
            }

            mRangeTargetContainer.setEnabled(true);
        }
    }

    /**
     * Looks up and wires the voice toggle and the record, camera, picture and video buttons each
     * time it runs. It is called from onResume and from updateSMSTextViewUI in mode 0.
     */
    private void setupToolbar()
    {
        voiceOrTextInput = (ImageView) findViewById(R.id.voice_or_text_input);
        voiceOrTextInput.setVisibility(View.VISIBLE);
        voiceOrTextInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (inputState == STATE_TEXT) {
                    entryInputMode(STATE_VOICE_RECORD, false);
                } else if (inputState == STATE_VOICE_RECORD) {
                    entryInputMode(STATE_TEXT, false);
                }
            }
        });

        // for handling msg of voice

        toRecord = (Button) findViewById(R.id.press_to_record);
        // Holding the record button records. ACTION_DOWN stops any playback and starts a new
        // recording over the temp file, and ACTION_UP stops it. Outside the voice states the touch
        // is not consumed.
        toRecord.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = true;

                if (inputState == STATE_VOICE_RECORD || inputState == STATE_VOICE_RECORDING) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mediaPlayReset();
                        recordStart();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        recorderStop();
                    }
                } else {
                    consumed = false;
                }

                return consumed;
            }
        });

        cameraButton = (ImageView) findViewById(R.id.camera_button);
        cameraButton.setVisibility(View.VISIBLE);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // At 9 images the camera button shows the limit toast instead of opening the
                // chooser.
                if (mSelectedImages.size() >= 9) {
                    showImageAlert();
                } else {
                    chooseImage(ImageChooseActivity.IMAGE_DEST_PUBLISH);
                }
            }
        });

        pictureButton = (ImageView) findViewById(R.id.picture_button);
        pictureButton.setVisibility(View.VISIBLE);
        pictureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startImageSelectActivity();
            }
        });

        videoButton = (ImageView) findViewById(R.id.btn_gallery_video);
        videoButton.setVisibility(View.VISIBLE);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PublishActivity.this,
                        ImageChooseActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.Type", ImageChooseActivity.IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY);
                intent.putExtra(
                        "com.torlaren.minhang.yuan.flag",
                        false);
                intent.putExtra(
                        "com.torlaren.minhang.camera_activity.length_limitation",
                        CameraActivity.LENGTH_LONG);
                startActivityForResultWithTitle(intent, REQUEST_CHOOSE_IMAGE,
                        curTitle, curTitlePicId);
            }
        });

        // Video-only launches hide the picture button and photo-only launches hide the video
        // button; the video button is then hidden on this screen in every case.
        if (mPublishType == CAMERA_VIDEO_ONLY) {
            pictureButton.setVisibility(View.GONE);
        } else if (mPublishType == CAMERA_PHOTO_ONLY) {
            videoButton.setVisibility(View.GONE);
        }

        // 发布界面不显示视频按钮
        videoButton.setVisibility(View.GONE);

        // Rebinding the toolbar keeps the record button visible when the screen comes back in
        // voice mode.
        if (inputState == STATE_VOICE_RECORD) {
            toRecord.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the pause icon and starts a countdown that shows the seconds left, (duration -
     * position) / 1000, once a second. With a 5200 ms duration and 1200 ms played it shows 4''. At
     * 0 it shows the play icon and the full recorded length and stops reposting itself. Any
     * earlier countdown is removed first so that two never run at once.
     */
    private void recorderPlayUI()
    {
        voiceSrc.setImageResource(R.drawable.voice_pause_bt);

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
                        voiceSrc.setImageResource(R.drawable.voice_play_bt);
                        recordTimeTv.setText(String.valueOf(mRecordTime + "''"));
                    } else {
                        recordTimeTv.setText(String.valueOf(current + "''"));
                        handler.postDelayed(updatePlayTimeTask, 1000);
                    }
                }

            }
        };

        handler.post(updatePlayTimeTask);
    }

    /**
     * Opens the album picker with the selected images as JSON strings so it can show them as
     * chosen; its result replaces the whole list in onActivityResult. At 9 images only the limit
     * toast appears.
     */
    private void startImageSelectActivity()
    {
        if (mSelectedImages.size() >= 9) {
            showImageAlert();
        } else {
            Intent intent = new Intent(this, ImageSelectActivity.class);
            ArrayList<String> selected = new ArrayList<String>();

            for (ImageEntry ie : mSelectedImages) {
                selected.add(ie.toJson());
            }

            intent.putStringArrayListExtra("com.torlaren.minhang.filter_image_list", selected);
            startActivityForResultWithTitle(intent, REQUEST_SELECT_IMAGE_FROM_ALBUM,
                    curTitle, curTitlePicId);
        }
    }

    /**
     * Parses one ImageEntry from its JSON string and appends it to the selection.
     */
    private void addFilteredImage(String filteredImageString)
    {
        ImageEntry ie = ImageEntry.fromJson(filteredImageString);
        mSelectedImages.add(ie);
    }

    /**
     * Applies all state to the views. This also covers values brought back by
     * onRestoreInstanceState, which runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isVideo) {
            updateVideo();
        } else {
            updateImages();
        }

        if (mPoi != null) {
            updateLocation(mPoi);
        }

        setupToolbar();

        // Voice mode is entered for entry 200, for a voice input state, or when a recording file
        // already exists. Entry 200 is then changed to 6, so later checks of mEntry see 6.
        if (mEntry == 200 || inputState == STATE_VOICE_RECORD
                || (recordTempPath != null && recordTempPath.length() > 0)) {
            switchToRecordMode();
            if (mEntry == 200) {
                mEntry = 6;
            }
        }

        // Runs only while mRangeClass is null. A profile without whole-scope rights that is in
        // charge of exactly one class gets that class as its range, and the class row stops
        // reacting so the class cannot be changed. Otherwise the range falls back to RANGE_NONE.
        if (!myProfile.canPublishWholeScopeNote() && mRangeClass == null) {
            if (myProfile.chargeOf != null && myProfile.chargeOf.size() == 1) {
                mRangeClass = ClassDao.getClassByUserId(myProfile.chargeOf.get(0));
                mRangeType = RANGE_TYPE_SPEC_CLASS;
                if (mRangeClass != null) {
                    mRangeContainer.setOnClickListener(null);
                }
            } else {
                mRangeType = RANGE_NONE;
            }

            if (mRangeType == RANGE_TYPE_SPEC_CLASS && mRangeClass == null) {
                mRangeType = RANGE_NONE;
            }
        }

        setPublishRange(mRangeType);

        // Passing false keeps each mode's own selections instead of copying them between modes.
        if (isMeeting) {
            enterMeetingPostState(false);
        } else if (isSurvey) {
            enterSurveyPostState(false);
        } else {
            enterNormalPostState(false);
        }
    }

    /**
     * Stops and frees any playback when the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        mediaPlayReset();
        super.onPause();
    }

    /**
     * Cancels the timer and frees the recorder and the player so that none of them outlives the
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (mRecordTimer != null) {
            mRecordTimer.cancel();
        }
        recorderRelease();
        mediaPlayReset();
        super.onDestroy();
    }

    /**
     * Opens the chooser for a photo or video. For a CAMERA_ALL launch, more than one selected
     * image limits the camera to photos; otherwise photo and video are both allowed. Video-only
     * and photo-only launches force the camcorder and camera flags.
     */
    private void chooseImage(int dest)
    {
        Intent intent = new Intent(this, ImageChooseActivity.class);
        // The chosen photo or video comes back on REQUEST_CHOOSE_IMAGE, where only returned types 20, 30 and
        // 31 are accepted.
        intent.putExtra("com.torlaren.minhang.yuan.Type", dest);
        intent.putExtra("com.torlaren.minhang.yuan.flag", false);

        int flag = 0;

        if (mPublishType == CAMERA_VIDEO_ONLY) {
            flag |= CameraActivity.FLAG_CAMCORDER_ONLY;
        } else if (mPublishType == CAMERA_PHOTO_ONLY) {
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
        startActivityForResultWithTitle(intent, REQUEST_CHOOSE_IMAGE,
                curTitle, curTitlePicId);
    }

    /**
     * Writes the draft state under its keys. The range class is stored as its id and the images as
     * JSON strings, and the meeting and survey times are taken from the views' text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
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
                outState.putSerializable(SAVED_BUNDLE_KEY_RANGE_MAP, (Serializable) mMasterRangeMap);
            }
            outState.putSerializable(SAVED_BUNDLE_KEY_LOCATION_POI, mPoi);
            outState.putString(SAVED_BUNDLE_KEY_VIDEO_PATH, mVideoPath);
            outState.putString(SAVED_BUNDLE_KEY_RECORD_PATH, recordTempPath);
            outState.putInt(SAVED_BUNDLE_KEY_RECORD_TIME, mRecordTime);
            if (mSelectedImages != null && mSelectedImages.size() > 0) {
                ArrayList<String> images = new ArrayList<String>();

                for (ImageEntry ie : mSelectedImages) {
                    images.add(ie.toJson());
                }

                outState.putStringArrayList(SAVED_BUNDLE_KEY_IMAGES, images);
            }

            outState.putBoolean(SAVED_BUNDLE_KEY_IS_MEETING, isMeeting);
            outState.putString(SAVED_BUNDLE_KEY_MEETING_TIME,
                    mMeetingTimeTextView.getText().toString());

            outState.putBoolean(SAVED_BUNDLE_KEY_IS_SURVEY, isSurvey);
            outState.putString(SAVED_BUNDLE_KEY_SURVEY_TIME, mSurveyTimeTextView.getText().toString());
            outState.putStringArrayList(SAVED_BUNDLE_KEY_SURVEY_CLASS_USER_ID_LIST,
                    mSurveyClassUserIds);
            outState.putBoolean(SAVED_BUNDLE_KEY_SURVEY_CLASS_SELECT_ALL, isSurveySelectAll);
            outState.putInt(SAVED_BUNDLE_KEY_SURVEY_OPTION_COUNT, mSurveyOptionCount);
            outState.putStringArrayList(SAVED_BUNDLE_KEY_SURVEY_OPTION_NAME_LIST,
                                        mSurveyOptionNames);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the same keys back. The class id is looked up again through ClassDao, and images are
     * parsed only when some were saved. onResume then refreshes the views from these values.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mPublishType = savedInstanceState.getInt(SAVED_BUNDLE_KEY_PUBLISH_TYPE);
            mEntry = savedInstanceState.getInt(SAVED_BUNDLE_KEY_NOTE_ENTRY);
            isVideo = savedInstanceState.getBoolean(SAVED_BUNDLE_KEY_IS_VIDEO);
            inputState = savedInstanceState.getInt(SAVED_BUNDLE_KEY_INPUT_STATE);
            mRangeType = savedInstanceState.getInt(SAVED_BUNDLE_KEY_RANGE_TYPE);
            mRangeIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST);
            String cid = savedInstanceState.getString(SAVED_BUNDLE_KEY_RANGE_CLASS_ID);
            if (cid != null && cid.length() > 0)
            {
                mRangeClass = ClassDao.getClassById(cid);
            }

            mMasterRangeMap = (Map<String, List<String>>) savedInstanceState
                    .getSerializable(SAVED_BUNDLE_KEY_RANGE_MAP);
            mPoi = (PointsOfInterest) savedInstanceState.getSerializable(SAVED_BUNDLE_KEY_LOCATION_POI);
            mVideoPath = savedInstanceState.getString(SAVED_BUNDLE_KEY_VIDEO_PATH);
            recordTempPath = savedInstanceState.getString(SAVED_BUNDLE_KEY_RECORD_PATH);
            mRecordTime = savedInstanceState.getInt(SAVED_BUNDLE_KEY_RECORD_TIME);
            ArrayList<String> images = savedInstanceState
                    .getStringArrayList(SAVED_BUNDLE_KEY_IMAGES);

            if (images != null && images.size() > 0) {
                mSelectedImages = ImageEntry.parseFilterStringList(images);
            }

            isMeeting = savedInstanceState.getBoolean(SAVED_BUNDLE_KEY_IS_MEETING);
            mMeetingTimeString = savedInstanceState.getString(SAVED_BUNDLE_KEY_MEETING_TIME);
            isSurvey = savedInstanceState.getBoolean(SAVED_BUNDLE_KEY_IS_SURVEY);
            mSurveyTimeString = savedInstanceState.getString(SAVED_BUNDLE_KEY_SURVEY_TIME);
            mSurveyClassUserIds = savedInstanceState.getStringArrayList(
                    SAVED_BUNDLE_KEY_SURVEY_CLASS_USER_ID_LIST);
            isSurveySelectAll = savedInstanceState.getBoolean(
                    SAVED_BUNDLE_KEY_SURVEY_CLASS_SELECT_ALL);
            mSurveyOptionCount = savedInstanceState.getInt(
                    SAVED_BUNDLE_KEY_SURVEY_OPTION_COUNT);
            mSurveyOptionNames = savedInstanceState.getStringArrayList(
                    SAVED_BUNDLE_KEY_SURVEY_OPTION_NAME_LIST);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hides the video preview and shows the grid only when there are images. SMS mode is disabled
     * while images are attached and offered again once the list is empty.
     */
    public void updateImages() {
        mVideoViewContainer.setVisibility(View.GONE);

        if (mSelectedImages.size() == 0) {
            mImageGridView.setVisibility(View.GONE);
            mPicSeparator.setVisibility(View.GONE);
            enableSmsMode();
        } else {
            mImageGridView.setVisibility(View.VISIBLE);
            mPicSeparator.setVisibility(View.VISIBLE);
            mThumbAdapter.notifyDataSetChanged();
            disableSmsMode();
        }
    }

    /**
     * Shows the video preview when a path is set. The thumbnail fits an 80dp square: the longer
     * side gets the full size and the shorter side is scaled, with a 30dp floor. A 360x640 frame
     * with a 160 px maximum gives 90x160. Without a frame the view is a gray 80dp square. SMS mode
     * is disabled while a video is attached.
     */
    public void updateVideo() {
        if (isVideo) {
            mImageGridView.setVisibility(View.GONE);
            mPicSeparator.setVisibility(View.GONE);

            if (mVideoPath != null && mVideoPath.length() > 0) {
                mVideoViewContainer.setVisibility(View.VISIBLE);

                final int maxSize = ViewUtils.dipToPx(this, 80);
                Bitmap bitmap = null;
                if (SystemUtil.isSupportGetVideoFrame()) {
                    bitmap = VideoUtil.getVideoFileBitmap(mVideoPath, false);
                }

                ViewGroup.LayoutParams params = mVideoThumbnail.getLayoutParams();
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

    /**
     * Notes that are not surveys always pass. For surveys, each active option name is compared
     * after trimming with every later active one, and the first duplicate shows a toast and fails.
     * With three active names "a", "b" and " a", the pass at i = 0 finds "a" again at j = 2 and
     * returns false.
     */
    private boolean checkPublishValid()
    {
        boolean result = true;

        if (!isSurvey) {
            return result;
        }

        for (int i = 0; i < mSurveyOptionNames.size(); i++) {
            String optionName = mSurveyOptionNames.get(i).trim();
            // 只比较当前启用的选项
            for (int j = i + 1; j < mSurveyOptionCount && j < mSurveyOptionNames.size(); j++) {
                String name = mSurveyOptionNames.get(j).trim();
                if (optionName.equals(name)) {
                    result = false;
                    Toast.makeText(this, R.string.survey_option_name_same_error, Toast.LENGTH_LONG).show();
                    break;
                }
            }

            if (!result) {
                break;
            }

            if (i == (mSurveyOptionCount - 1)) {
                break;
            }
        }

        return result;
    }

    private boolean isPublishEnabled() {
        boolean enabled = false;

        // A survey needs a deadline, a scope (classes or select-all) and a non-empty name for each
        // active option, and then some content. The range check further down does not apply to
        // surveys.
        if (isSurvey) {
            if (mSurveyTimeTextView.getText() == null
                    || mSurveyTimeTextView.getText().length() == 0) {
                return false;
            }

            if ((mSurveyClassUserIds == null || mSurveyClassUserIds.size() == 0) && !isSurveySelectAll) {
                return false;
            }

            for (int index = 0; index < mSurveyOptionCount; index++) {
                String optionName = mSurveyOptionNames.get(index);
                if (optionName.length() == 0) {
                    return false;
                }
            }

            if (isVideo && mVideoPath != null) {
                return true;
            }

            if (mSelectedImages.size() > 0) {
                return true;
            }

            String text = messageView.getText().toString();
            text = text.trim();

            // When an SMS mode is on and the trimmed text is longer than maxSmsLength, both text
            // and voice are refused. With 65 allowed and 70 characters in mode 1, only images or a
            // video can still enable saving.
            if (!((mSmsNotiType == 1 || mSmsNotiType == 2)
                    && maxSmsLength < text.length())) {
                if ((text != null && text.length() != 0) &&
                        inputState == STATE_TEXT) {
                    return true;
                }

                if ((recordTempPath != null && recordTempPath.length() > 0)
                        && mRecordTime > 0 && inputState != STATE_TEXT) {
                    return true;
                }
            }
            return enabled;
        }

        // Normal and meeting notes need a range, and a meeting also needs a time.
        if (mRangeType == RANGE_NONE) {
            return false;
        } else {
            if (isMeeting) {
                if (mMeetingTimeTextView.getText() == null
                        || mMeetingTimeTextView.getText().length() == 0) {
                    return false;
                }
            }
        }

        if (isVideo && mVideoPath != null) {
            enabled = true;
        } else if (mSelectedImages.size() > 0) {
            enabled = true;
        } else {
            String text = messageView.getText().toString();
            text = text.trim();

            if (!((mSmsNotiType == 1 || mSmsNotiType == 2)
                    && maxSmsLength < text.length())) {
                // Entry 3 needs a location name and entry TO_CO_WORKER needs people as well as
                // text. Otherwise, text in text mode or a counted recording in voice mode is
                // enough.
                if (mEntry == 3 && atName != null
                        && text != null && text.length() != 0) {
                    enabled = true;
                } else if (mEntry == TO_CO_WORKER
                        && withPeople != null && withPeople.size() > 0
                        && text != null && text.length() != 0) {
                    enabled = true;
                } else if ((text != null && text.length() != 0) &&
                        inputState == STATE_TEXT) {
                    enabled = true;
                } else if ((recordTempPath != null && recordTempPath.length() > 0)
                        && mRecordTime > 0 && inputState != STATE_TEXT) {
                    enabled = true;
                }
            }
        }

        return enabled;
    }

    /**
     * Called after changes that affect isPublishEnabled, so that the save button's clickable state
     * follows the current content.
     */
    private void syncPublishButton()
    {
        if (isPublishEnabled()) {
            mTitleActionBar.setRightButtonClickable(true);
        } else {
            mTitleActionBar.setRightButtonClickable(false);
        }
    }

    /**
     * Turns the chosen audience into the note's target kind (to), target user (xrep) and extra
     * users (abouts); fields not set stay 0 or null.
     */
    private NoteRangeInfo getNoteRange()
    {
        NoteRangeInfo nri = new NoteRangeInfo();

        if (isSurvey) {
            if (myProfile.isManagingSchool() || myProfile.isFormMaster() || myProfile.isDoctor()) {
                School school = SchoolDao.getSchoolByID(myProfile.getCurrentSchoolId());
                // School managers, form masters and doctors send surveys to the school's user with the
                // selected class user ids as abouts. Everyone else sends to the first selected
                // class. isPublishEnabled requires at least one class or select-all before this
                // runs.
                nri.to = 1;
                nri.xrep = school.userId;
                nri.abouts = new ArrayList<String>(mSurveyClassUserIds);
            } else
            {
                nri.to = 1;
                nri.xrep = mSurveyClassUserIds.get(0);
            }
        } else {
            // Range types that the profile's rights rule out throw HztException. RANGE_NONE throws
            // too, although isPublishEnabled refuses it before saving.
            switch (mRangeType) {
                case RANGE_NONE:
                    throw new HztException(
                            HztException.CONTENT_ERROR,
                            "RANGE not set but clicked Finish");
                case RANGE_TYPE_ALL_IN_CLASS:
                case RANGE_TYPE_SPEC_CLASS:
                    if (myProfile.canPublishWholeScopeNote()) {
                        throw new HztException(
                                HztException.CONTENT_ERROR,
                                "master chose ALL_IN_CLASS");
                    }
                    nri.xrep = mRangeClass.userId;
                    nri.to = 1;
                    break;
                case RANGE_TYPE_ALL_IN_SCHOOL: {
                    School school = SchoolDao.getSchoolByID(myProfile
                            .getCurrentSchoolId());
                    nri.xrep = school.userId;
                    nri.to = 1;
                    nri.abouts = new ArrayList<String>(mRangeIds);
                }
                    break;
                case RANGE_TYPE_ALL_TEACHERS: {
                    nri.to = 2;
                    nri.abouts = new ArrayList<String>(mRangeIds);
                }
                    break;
                case RANGE_TYPE_SPEC_STUDENTS: {
                    if (myProfile.canPublishWholeScopeNote()) {
                        throw new HztException(
                                HztException.CONTENT_ERROR,
                                "master chose SPEC_STUDENTS");
                    }
                    if (mRangeIds.size() > 0) {
                        nri.to = 1;
                        nri.xrep = mRangeClass.userId;
                        nri.abouts = new ArrayList<String>(mRangeIds);
                    } else
                        throw new HztException(
                                HztException.CONTENT_ERROR,
                                "mRangeStudentIds not set");
                }
                    break;
                default:
                    break;
            }
        }
        return nri;
    }

    /**
     * Builds the note and stores it as a draft, then announces it. A failure while building the
     * note, or while writing any store, is rethrown as ERROR_FAILED_TO_SAVE_DRAFT for
     * onPublishDone.
     */
    private void insertDraftNote(int requestType, int entry, int to, String xrep,
            List<String> aboutList, String text,
            List<String> picUrls, String voicePath, int len,
            List<String> with, String atName, float longitude, float latitude,
            boolean isPrivate, Calendar userTime, boolean isDraft,
            int shareType, int smsType, long eventTime, List<String> options,
            boolean isCommentEnabled) {
        Note note;

        try {
            note = new Note(requestType, entry, to, xrep, aboutList, text,
                    picUrls, voicePath, len, withPeople, atName, longitude,
                    latitude, isPrivate, userTime, null, true, shareType,
                    smsType, eventTime, options, isCommentEnabled, isNoteDeleted);
        } catch (Exception e) {
            throw new HztException(ERROR_FAILED_TO_SAVE_DRAFT, e);
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("id", note.id);

        // combinId joins the note's creation time in milliseconds with its id. The store entries
        // and the broadcast carry both values.
        String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
        map.put("combinId", combinId);

        // All store writes share one transaction, which endTransaction closes in every case. The
        // home store always gets the draft; the own-notes store gets it when the sender is the
        // current profile, the private store when the note is secret, and the user's notes store
        // when the note is not a draft.
        try {
            HztApp.database.beginTransaction();

            NoteDao.insert(note);
            StoreMgr.openHomeStore().insertDraft(map);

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

            HztApp.database.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.e(TAG, "Save note draft failure", e);
            throw new HztException(ERROR_FAILED_TO_SAVE_DRAFT, e);
        } finally {
            HztApp.database.endTransaction();
        }

        // Sent only after the transaction has ended without an exception, carrying the same id and
        // combinId as the stores.
        Intent intent = new Intent("com.torlaren.zella.draftadded");
        intent.putExtra("id", note.id);
        intent.putExtra("combinId", combinId);
        HztApp.context.sendBroadcast(intent);
    }

    /**
     * Closes the progress bar and finishes the screen on code 0. A draft save failure is reported
     * and shown as a toast, which keeps the screen open with its content. isPublishing is cleared
     * in every case so that saving can be tried again.
     */
    private TaskUtil.ProtocolCompletion onPublishDone = new TaskUtil.ProtocolCompletion() {
        @Override
        public void onComplete(int code, HztException exception) {
            PublishActivity.this.closeProgressBar();

            if (code == 0) {
                finish();
            } else {
                if (code == ERROR_FAILED_TO_SAVE_DRAFT) {
                    UmengAnalyticsUtil.errorReport(exception);
                    PublishActivity.this.activityToast
                            .show(R.string.publish_failed_to_save_draft,
                                    Toast.LENGTH_SHORT);
                }
            }

            isPublishing = false;
        }
    };

    /**
     * Timer task that moves each tick onto the UI thread, adds one second, and stops recording at
     * 122 counted seconds, past the recorder's own 120,500 ms limit.
     */
    private class RecordingTimeUpdateTask extends TimerTask {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                mRecordTime++;
                if (mRecordTime >= 122) {
                    recorderStop();
                }

                recordTimeTv.setText(mRecordTime + "''");
            }
        };

        @Override
        public void run() {
            runOnUiThread(runner);
        }
    }

    /**
     * Asks for the keyboard, or else shows the attachment area (and the voice area outside text
     * mode). In both cases the emoji panel is closed.
     */
    @Override
    public void showSubmitAttach(boolean isShowInputMethod) {
        if (isShowInputMethod) {
            showsoftinput();
        } else {
            containerLayout.setVisibility(View.VISIBLE);

            if (inputState != STATE_TEXT) {
                voiceLayout.setVisibility(View.VISIBLE);
            }
        }

        pubExss.hidden();
    }

    /**
     * Hides the keyboard from the decor view's window. A NullPointerException here is only
     * reported, so the caller goes on.
     */
    public void hideSubmitAttach() {
        try {
            InputMethodManager m = (InputMethodManager) PublishActivity.this
                    .getSystemService(INPUT_METHOD_SERVICE);

            View docView = PublishActivity.this.getWindow().getDecorView();

            if (docView != null) {
                m.hideSoftInputFromWindow(docView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (NullPointerException e) {
            UmengAnalyticsUtil.errorReport(e);
        }
    }

    @Override
    public void setExpression(String text, int resId, int expressionType) {
        if (text != null && text.length() >= 1) {
            if (expressionType == 5) {
                // For type 5, the text after its first two characters is read as a hexadecimal
                // code point and replaced by that single character, so "0x41" gives code point 65,
                // "A". The result is inserted at the cursor, and the cursor moves past it.
                int[] code = { Integer.parseInt(text.substring(2, text.length()), 16) };
                String exp = new String(code, 0, 1);
                text = exp;
            }

            StringBuffer messageText = new StringBuffer(messageView
                    .getText().toString());

            int currentSelection = messageView.getSelectionEnd();
            messageText.insert(currentSelection, text);
            messageView.setText(messageText);
            currentSelection += text.length();
            messageView.setSelection(currentSelection);
        }
    }

    /**
     * Appends the text and puts the cursor backward characters before the end; for "()" with
     * backward 1, the cursor lands between the brackets.
     */
    @Override
    public void setText(CharSequence text, int backward) {
        messageView.append(text);
        messageView.setSelection(messageView.getText().length() - backward);
    }

    @Override
    public void showsoftinput() {
        InputMethodManager manager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null)
            manager.showSoftInput(messageView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Grid adapter over mSelectedImages with one trailing add cell.
     */
    private class ImageThumbAdapter extends BaseAdapter {
        private ImageEntry itemAdd;

        /**
         * The add cell is a fixed entry with id -2, which getView checks to draw the add button.
         */
        public ImageThumbAdapter() {
            itemAdd = new ImageEntry();
            itemAdd.id = -2;
        }

        /**
         * One cell per image, plus the add cell while there are fewer than 9 images: 3 images give
         * 4 cells and 9 images give 9.
         */
        @Override
        public int getCount() {
            int size = mSelectedImages.size();

            if (size < 9) {
                size++;
            }

            return size;
        }

        /**
         * The position equal to the image count is the add cell; positions outside 0 to that count
         * give null.
         */
        @Override
        public ImageEntry getItem(int position) {
            int size = mSelectedImages.size();

            if (position >= 0 && position <= size) {
                return position == size ? itemAdd : mSelectedImages
                        .get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * Positive ids are media store images and use the system's micro thumbnail, and -2 is the
         * add cell. Other ids are loaded from actualPath through the image loader. The ImageView
         * is kept in the tag so recycled cells skip the lookup.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ImageView imageView;

            if (view == null) {
                view = LayoutInflater.from(PublishActivity.this).inflate(
                        R.layout.publish_image_thumb_item, null);
                imageView = (ImageView) view
                        .findViewById(R.id.publish_image_thumb);
                view.setTag(imageView);
            } else {
                imageView = (ImageView) view.getTag();
            }

            ImageEntry ie = getItem(position);
            long id = ie.id;

            if (id > 0) {
                imageView.setBackgroundDrawable(null);
                imageView.setImageBitmap(MediaStore.Images.Thumbnails
                        .getThumbnail(
                                PublishActivity.this.getContentResolver(), id,
                                MediaStore.Images.Thumbnails.MICRO_KIND,
                                new BitmapFactory.Options()));
            } else if (id == -2) {
                imageView.setBackgroundResource(R.drawable.btn_add_selector);
                imageView.setImageBitmap(null);
            } else {
                imageView.setBackgroundDrawable(null);
                ImageLoader.load(DownloadedImageManager.getInstance(), ie.actualPath,
                        ImageProtocol.Shrink.THUMBNAIL, imageView, PublishActivity.this);
            }

            return view;
        }
    }

    /**
     * Playback errors are only logged. Returning false lets the player go on to call onCompletion,
     * which frees it.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtils.d(TAG, "voice error!");

        return false;
    }

    /**
     * Freeing the player on completion means the next tap builds a new one through recorderPlay.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mediaPlayRelease();
    }

    /**
     * Stops if playing, frees the player and resets the icon and the time label to the full
     * recorded length.
     */
    private void mediaPlayRelease() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
            voiceSrc.setImageResource(R.drawable.voice_play_bt);
            recordTimeTv.setText(String.valueOf(mRecordTime + "''"));
        }
    }

    /**
     * Starts a new recording into the audio temp file. It needs mounted external storage; without
     * it, only a toast is shown.
     */
    private void recordStart() {
        if (!StorageUtil.isExtMediaMounted()) {
            activityToast.show(R.string.voice_record_no_sd, Toast.LENGTH_LONG);
            return;
        }

        // The temp path comes back the same each time it is asked for here, so an older file there
        // is deleted before a new recording starts.
        File fPath = new File(AudioManager.getInstance().getTempFilePath(null));

        if (fPath != null) {
            if (fPath.exists()) {
                fPath.delete();
            }
        }

        try {
            recordTempPath = fPath.getAbsolutePath();

            if (mRecorder == null) {
                mRecorder = new MediaRecorder();
            }

            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(fPath.getAbsolutePath());
            // Caps the recording at 120,500 ms and 2,097,152 bytes; reaching either limit calls
            // onInfo, which stops it.
            mRecorder.setMaxDuration(120500);
            mRecorder.setMaxFileSize(2097152L);
            mRecorder.setOnInfoListener(this);
            mRecorder.prepare();
            mRecorder.start();

            // The count restarts at 0 and the first tick comes after one second, so a press
            // shorter than a second leaves mRecordTime at 0 and the recording does not count as
            // content.
            mRecordTime = 0;
            mRecordTimer = new Timer();
            mRecordTimer.scheduleAtFixedRate(new RecordingTimeUpdateTask(),
                    1000, 1000);
            setRecordingUI();
            inputState = STATE_VOICE_RECORDING;
        } catch (IOException e) {
            recorderRelease();
            activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
            setRecordFailUI();
        } catch (RuntimeException e) {
            recorderRelease();
            activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
            setRecordFailUI();
        } catch (Exception e) {
            recorderRelease();
            activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
            setRecordFailUI();
        }
    }

    /**
     * Stops recording when either the duration limit or the size limit set in recordStart is
     * reached.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (mr != null
                && (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) {
            if (mRecorder != null) {
                recorderStop();
            }
        }
    }

    /**
     * Updates the UI at once, then cancels the timer and stops and frees the recorder in a task
     * run through TaskUtil, whose result is ignored. The task works on the captured references, so
     * clearing the fields does not affect it.
     */
    private void recorderStop() {
        if (mRecorder != null) {
            try {
                setRecordStopUI();
                final MediaRecorder recorder = mRecorder;
                final Timer timer = mRecordTimer;
                // Cleared here, so the next recordStart builds a new MediaRecorder.
                mRecorder = null;
                AbstractTask task = new AbstractTask() {

                    @Override
                    public void execute() throws Exception {
                        timer.cancel();
                        try {
                            recorder.stop();
                        } finally {
                            recorder.release();
                        }
                    }

                };

                TaskUtil.executeProtocol(task,
                        new TaskUtil.ProtocolCompletion() {

                            @Override
                            public void onComplete(int code,
                                    HztException exception) {

                            }

                        });
            } catch (IllegalStateException e) {
                activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
                e.printStackTrace();
            }
        }
    }

    /**
     * Frees the recorder without stopping it; used when starting failed and in onDestroy.
     */
    private void recorderRelease() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Switches the button and label to recording and starts the rotator animation.
     */
    private void setRecordingUI() {
        voiceLayout.setVisibility(View.VISIBLE);
        containerLayout.setVisibility(View.VISIBLE);

        toRecord.setText(R.string.voice_record_release);
        toRecord.setBackgroundResource(R.drawable.voice_record_rerecord_button_pressed);
        isRecoding = true;
        voiceRotator.startAnimation(voiceAnimation);
        recordTimeTv.setText(mRecordTime + "''");
    }

    /**
     * Returns to voice mode. When at least one second was counted, the playable recording is shown
     * in place of the text field. The save button is checked again because the recording may now
     * count as content.
     */
    private void setRecordStopUI() {
        isRecoding = false;
        inputState = STATE_VOICE_RECORD;
        voiceLayout.setVisibility(View.VISIBLE);
        containerLayout.setVisibility(View.VISIBLE);
        toRecord.setText(R.string.voice_record_record);
        toRecord.setBackgroundResource(R.drawable.voice_record_rerecord_button);

        if (mRecordTime >= 1) {
            voiceContent.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            recordTimeTv.setText(String.valueOf(mRecordTime + "''"));
        }

        syncPublishButton();
    }

    /**
     * Forgets the path and the count, so the failed recording can never be saved as a voice note.
     */
    private void setRecordFailUI() {
        inputState = STATE_VOICE_RECORD;
        toRecord.setText(R.string.voice_record_record);
        toRecord.setBackgroundResource(R.drawable.voice_record_rerecord_button);
        recordTempPath = null;
        mRecordTime = 0;
        if (mRecordTimer != null) {
            mRecordTimer.cancel();
        }
        recordTimeTv.setText(mRecordTime + "''");
    }

    /**
     * Target fields filled by getNoteRange and passed into the note by PublishTask.
     */
    private class NoteRangeInfo {
        int to;

        String xrep;

        List<String> abouts;
    }

    /**
     * Switches to survey mode. With forecFlag true (from the title menu) it returns when survey
     * mode is already on, and otherwise seeds the survey scope from the range. Whole-scope
     * profiles keep the range ids that belong to a class, and others take the range class's user
     * id. The range and location rows are hidden in this mode.
     */
    private void enterSurveyPostState(boolean forecFlag)
    {
        if (isSurvey && forecFlag) return;

        if (forecFlag) {
            mSurveyClassUserIds.clear();
            if (myProfile.canPublishWholeScopeNote()) {
                if (mRangeIds != null && mRangeIds.size() > 0) {
                    for (String userId : mRangeIds) {
                        ClassEntity cls = ClassDao.getClassByUserId(userId);
                        if (cls != null) {
                            mSurveyClassUserIds.add(userId);
                        }
                    }
                }
            } else {
                if (mRangeClass != null && mRangeClass.userId != null) {
                    mSurveyClassUserIds.add(mRangeClass.userId);
                }
            }
        }

        isMeeting = false;
        isSurvey = true;
        updateSurveyUI();
        mTitleActionBar.setMiddleText(getString(R.string.publish_title_entry_post_survey));
        mMeetingTimeViewContainer.setVisibility(View.GONE);
        mSurveyViewContainer.setVisibility(View.VISIBLE);
        mSurveyTimeTextView.setText(mSurveyTimeString);
        mMasterRangeContainer.setVisibility(View.GONE);
        mRangeContainer.setVisibility(View.GONE);
        mRangeTargetContainer.setVisibility(View.GONE);
        mLocationView.setVisibility(View.GONE);
        syncPublishButton();
    }

    /**
     * Switches to meeting mode. Coming from a survey with forecFlag true, the first survey class
     * becomes the range class, or the range class is cleared when the survey had none. The range,
     * target and location rows are shown.
     */
    private void enterMeetingPostState(boolean forecFlag)
    {
        if (isMeeting && forecFlag) return;

        if (isSurvey && forecFlag) {
            if (mSurveyClassUserIds != null && mSurveyClassUserIds.size() > 0) {
                mRangeClass = ClassDao.getClassByUserId(mSurveyClassUserIds.get(0));
            } else {
                mRangeClass = null;
            }
        }

        isMeeting = true;
        isSurvey = false;
        mTitleActionBar.setMiddleText(getString(R.string.publish_title_entry_post_meeting));
        mMeetingTimeViewContainer.setVisibility(View.VISIBLE);
        mMeetingTimeTextView.setText(mMeetingTimeString);
        mSurveyViewContainer.setVisibility(View.GONE);
        mMasterRangeContainer.setVisibility(View.GONE);
        mRangeContainer.setVisibility(View.VISIBLE);
        mRangeTargetContainer.setVisibility(View.VISIBLE);
        mLocationView.setVisibility(View.VISIBLE);
        syncPublishButton();
    }

    /**
     * Switches to normal mode and returns at once when neither meeting nor survey is on. Coming
     * from a survey with forecFlag true, whole-scope profiles rebuild the range from the survey
     * classes. Each survey class missing from the map is added as a whole class, and whole-class
     * entries whose class is no longer a survey class are removed. With map {A: [], B: [s1]} and
     * survey class C, the ids become s1 and C's user id.
     */
    private void enterNormalPostState(boolean forecFlag)
    {
        if (!isMeeting && !isSurvey) return;

        if (isSurvey && forecFlag) {
            if (myProfile.canPublishWholeScopeNote()) {
                mRangeIds.clear();
                if (mSurveyClassUserIds != null && mSurveyClassUserIds.size() > 0) {
                    if (mMasterRangeMap != null) {
                        for (String surveyClassUserId : mSurveyClassUserIds) {
                            ClassEntity ce = ClassDao.getClassByUserId(surveyClassUserId);

                            if (ce != null) {
                                if (!mMasterRangeMap.containsKey(ce.id)) {
                                    mMasterRangeMap.put(ce.id, new ArrayList<String>());
                                }
                            }
                        }

                        Set<String> toBeRemoved = new HashSet<String>();

                        for (String key : mMasterRangeMap.keySet()) {
                            ClassEntity ce = ClassDao.getClassById(key);
                            if (ce != null) {

                                List<String> list = mMasterRangeMap.get(key);

                                if (list == null || list.size() <= 0) {
                                    if (!mSurveyClassUserIds.contains(ce.userId)) {
                                        toBeRemoved.add(key);
                                    }
                                }
                            }
                        }

                        for (String k : toBeRemoved) {
                            mMasterRangeMap.remove(k);
                        }

                        updateRangeIdFromMap(mMasterRangeMap);
                    } else {
                        mRangeIds.addAll(mSurveyClassUserIds);
                    }
                } else {
                    updateRangeIdFromMap(mMasterRangeMap);
                }
            } else {
                if (mSurveyClassUserIds != null && mSurveyClassUserIds.size() > 0) {
                    mRangeClass = ClassDao.getClassByUserId(mSurveyClassUserIds.get(0));
                } else {
                    mRangeClass = null;
                }
            }
        }

        isMeeting = false;
        isSurvey = false;
        mTitleActionBar.setMiddleText(getString(R.string.publish_title_entry_post));
        mMeetingTimeViewContainer.setVisibility(View.GONE);
        mSurveyViewContainer.setVisibility(View.GONE);
        if (myProfile.canPublishWholeScopeNote()) {
            mMasterRangeContainer.setVisibility(View.VISIBLE);
            mRangeContainer.setVisibility(View.GONE);
            mRangeTargetContainer.setVisibility(View.VISIBLE);
            mLocationView.setVisibility(View.VISIBLE);
        } else {
            mMasterRangeContainer.setVisibility(View.GONE);
            mRangeContainer.setVisibility(View.VISIBLE);
            mRangeTargetContainer.setVisibility(View.VISIBLE);
            mLocationView.setVisibility(View.VISIBLE);
        }
        setPublishRange(mRangeType);
    }

    /**
     * The back key first closes the emoji panel; only a second press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (pubExss.getVisibility() == View.VISIBLE) {
            showSubmitAttach(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The right button saves. It checks isPublishEnabled again, does nothing while a publish runs,
     * and is stopped by duplicate survey option names. Otherwise PublishTask runs with a progress
     * bar tied to its thread, and onPublishDone finishes the screen on success. The middle title
     * opens the mode menu.
     */
    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case RIGHT: {
                if (!isPublishEnabled()) {
                    return;
                }

                if (!isPublishing && checkPublishValid()) {
                    isPublishing = true;
                    TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new PublishTask(),
                            onPublishDone);
                    startProgressBar(R.string.common_processing, thread);
                }
            }
                break;

            case MIDDLE:
                mTitleActionBar.showMenu();
                break;

            case LEFT:
                onBackPressed();
                break;
        }
    }

    /**
     * Masters and form masters always get the post hint; other profiles get a hint picked by entry
     * number, with the post hint for any unlisted entry.
     */
    private String getHintString() {
        int titleId;

        if (isMasterOrFormMaster()) {
            titleId = R.string.publish_hint_post;
        } else {
            switch (mEntry) {
                case 6:
                    titleId = R.string.publish_hint_post;
                    break;
                case 7:
                    titleId = R.string.publish_hint_homework;
                    break;
                case 10:
                    titleId = R.string.publish_hint_food;
                    break;
                case 11:
                    titleId = R.string.publish_hint_course;
                    break;
                case 12:
                    titleId = R.string.publish_hint_trends;
                    break;
                case 15:
                    titleId = R.string.publish_hint_child_rearing;
                    break;
                default:
                    titleId = R.string.publish_hint_post;
                    break;
            }

        }
        return getString(titleId);
    }

    /**
     * Same choice as getHintString, giving the title used for this screen and passed to the
     * pickers.
     */
    private String getTitleString() {
        int titleId;

        if (isMasterOrFormMaster()) {
            titleId = R.string.publish_title_entry_post;
        } else {
            switch (mEntry) {
                case 6:
                    titleId = R.string.publish_title_entry_post;
                    break;
                case 7:
                    titleId = R.string.publish_title_entry_homework;
                    break;
                case 10:
                    titleId = R.string.publish_title_entry_food;
                    break;
                case 11:
                    titleId = R.string.publish_title_entry_course;
                    break;
                case 12:
                    titleId = R.string.publish_title_entry_trends;
                    break;
                case 15:
                    titleId = R.string.publish_title_entry_child_rearing;
                    break;
                default:
                    titleId = R.string.publish_title_entry_post;
                    break;
            }
        }

        return getResources().getString(titleId);
    }

    /**
     * Rebuilds mRangeIds from the range map. The all-in-school key sets ALL_IN_SCHOOL and leaves
     * the list empty. Otherwise each class adds its chosen users, or its own user id when its list
     * is empty or holds the all-in-class marker. {c1: [u1, u2], c2: [all-in-class], c3: []} gives
     * u1, u2 and the user ids of c2 and c3, in the map's key order. Classes not found are skipped,
     * and marker strings are removed at the end.
     */
    private void updateRangeIdFromMap(Map<String, List<String>> map) {
        mRangeIds.clear();

        if (map != null && map.size() > 0) {
            if (map.containsKey("item_id_all_in_school")) {
                mRangeType = RANGE_TYPE_ALL_IN_SCHOOL;
            } else {
                for (String clsId : map.keySet()) {
                    List<String> value = map.get(clsId);

                    if (value != null && value.size() > 0
                            && !value.contains("item_id_all_in_class")) {
                        mRangeIds.addAll(value);
                    } else {
                        // 整个班级被选中时使用班级的用户ID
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled class pick gets back the range type the class row set aside. Any other
        // result than RESULT_OK is ignored, so cancelling another picker leaves all state
        // unchanged.
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                // The location result is applied only when it has extras.
                case REQUEST_LOCATION_SETTING:
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        updateLocation((PointsOfInterest) bundle
                                .get("com.torlaren.minhang.yuan.Object"));
                    }
                    break;
                // A map result replaces the selection map and rebuilds the ids. A list result
                // drops the map, and its first element decides the case: a marker picks the whole
                // class, all teachers or the whole school. Select type 1 means chosen students,
                // and a pick started from the class row reads the first id as the class; an
                // unknown class clears the range. In any other case the list replaces the ids and
                // the type stays as it was.
                case REQUEST_CHOOSE_RANGE:
                    if (data != null) {
                        Bundle extras = data.getExtras();

                        if (extras.containsKey("publish.range_id_map")) {
                            mMasterRangeMap = (Map<String, List<String>>) data
                                    .getSerializableExtra("publish.range_id_map");
                            updateRangeIdFromMap(mMasterRangeMap);
                        } else {
                            mMasterRangeMap = null;
                            List<String> selected = extras.getStringArrayList("publish.range_id_list");
                            int selectType = data.getIntExtra("com.torlaren.minhang.yuan.Type", 0);
                            String first = selected.get(0);

                            if (first.equals("item_id_all_in_class")) {
                                mRangeIds.clear();
                                mRangeType = RANGE_TYPE_ALL_IN_CLASS;
                            } else if (first.equals("item_id_all_teachers")) {
                                mRangeIds.clear();
                                mRangeType = RANGE_TYPE_ALL_TEACHERS;
                            } else if (first.equals("item_id_all_in_school")) {
                                mRangeIds.clear();
                                mRangeType = RANGE_TYPE_ALL_IN_SCHOOL;
                            } else if (selectType == 1) {
                                mRangeType = RANGE_TYPE_SPEC_STUDENTS;
                                mRangeIds.clear();
                                mRangeIds.addAll(selected);
                            } else if (mRangeType == RANGE_TYPE_SPEC_CLASS) {
                                mRangeClass = ClassDao.getClassById(first);
                                if (mRangeClass == null) {
                                    mRangeType = RANGE_NONE;
                                }
                            } else {
                                mRangeIds.clear();
                                mRangeIds.addAll(selected);
                            }
                        }

                        setPublishRange(mRangeType);
                    }
                    break;
                // The album result replaces the whole selection and drops any video.
                case REQUEST_SELECT_IMAGE_FROM_ALBUM:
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
                // The filter screen returns the full, possibly edited, list, which replaces the
                // selection.
                case REQUEST_FILTER_IMAGE:
                    if (isVideo) {
                        isVideo = false;
                        mVideoPath = null;
                    }

                    filterImageResult = data
                            .getStringArrayListExtra("com.torlaren.minhang.filter_image_list");
                    mSelectedImages.clear();
                    mSelectedImages.addAll(ImageEntry.parseFilterStringList(filterImageResult));
                    break;
                // The video preview reports a deletion with the flag; only then is the path
                // cleared and the preview refreshed.
                case REQUEST_VIDEO_VIEW:
                    boolean isDelete = data.getBooleanExtra("com.torlaren.minhang.yuan.flag",
                            false);
                    if (isDelete) {
                        mVideoPath = null;
                        updateVideo();
                    }
                    break;
                // Accepts only a non-empty path from one of the three listed destination types.
                // The flag decides between a video, which clears all images, and a photo, which is
                // appended and clears any video path.
                case REQUEST_CHOOSE_IMAGE:
                    if (data != null) {
                        String path = data
                                .getStringExtra("com.torlaren.minhang.yuan.String");
                        int type = data.getIntExtra(
                                "com.torlaren.minhang.yuan.Type", -1);
                        if (path != null
                                && path.length() > 0
                                && (type == ImageChooseActivity.IMAGE_DEST_PUBLISH
                                || type == ImageChooseActivity.IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY
                                || type == ImageChooseActivity.IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY)) {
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
                    break;
                // The survey class picker returns either the all-in-school marker as its first
                // element or the chosen class user ids.
                case REQUEST_CHOOSE_CLASS:
                    ArrayList<String> selectedClassIds = data
                            .getStringArrayListExtra("survey.class_id_list");
                    if (selectedClassIds.get(0).equals("item_id_all_in_school")) {
                        mSurveyClassUserIds.clear();
                        isSurveySelectAll = true;
                    } else {
                        isSurveySelectAll = false;
                        mSurveyClassUserIds.clear();
                        mSurveyClassUserIds.addAll(selectedClassIds);
                    }
                    updateSurveyUI();
                    break;
                // An index missing from the result defaults to SURVEY_OPTION_MAX and is rejected,
                // as is a null name. Names are trimmed before they are stored.
                case REQUEST_OPTION_NAME:
                    String optionName = data.getStringExtra("com.torlaren.minhang.yuan.String");
                    int optionIndex = data.getIntExtra("com.torlaren.minhang.yuan.Int", SURVEY_OPTION_MAX);
                    if (optionIndex < SURVEY_OPTION_MAX && optionName != null) {
                        mSurveyOptionNames.set(optionIndex, optionName.trim());
                        updateSurveyUI();
                    }
                    break;

                default:
                    break;
            }
        else if (requestCode == REQUEST_CHOOSE_RANGE && mRangeType == RANGE_TYPE_SPEC_CLASS)
            mRangeType = mRangeTypeBeforeClassPick;
    }

    /**
     * Applies a picked place to the coordinates, the name used by isPublishEnabled and the
     * location row; a null place leaves everything as it was.
     */
    private void updateLocation(PointsOfInterest poi) {
        if (poi != null) {
            mPoi = poi;
            latitude = poi.latitude;
            longitude = poi.longitude;
            atName = poi.name;
            mLocationText.setText(atName);
        }
    }

    /**
     * Opens the range picker, seeded with the selection map when there is one, or else with a
     * list. That list holds the class id for SPEC_CLASS, and for the whole-school types it holds
     * the chosen ids or the all-in-school marker. Student picking is allowed only for whole-scope
     * profiles whose range is ALL_IN_SCHOOL.
     */
    private void entryRangeChooseActivity() {
        Intent intent = new Intent(this, PublishRangeActivity.class);

        if (myProfile.canPublishWholeScopeNote()
                && mRangeType == RANGE_TYPE_ALL_IN_SCHOOL) {
            intent.putExtra("com.torlaren.minhang.select.student", true);
        } else {
            intent.putExtra("com.torlaren.minhang.select.student", false);
        }

        intent.putExtra("com.torlaren.minhang.yuan.Type", 3);
        intent.putExtra("com.torlaren.minhang.yuan.Int", mRangeType);

        if (mMasterRangeMap != null) {
            intent.putExtra("publish.range_id_map",
                    (Serializable) mMasterRangeMap);
        } else {
            ArrayList<String> tmpIds = new ArrayList<String>();
            switch (mRangeType) {
                case RANGE_TYPE_SPEC_CLASS:
                    if (mRangeClass != null)
                        tmpIds.add(mRangeClass.id);
                    break;
                case RANGE_TYPE_ALL_IN_SCHOOL:
                case RANGE_TYPE_ALL_TEACHERS:
                    if (mRangeIds != null && mRangeIds.size() > 0) {
                        tmpIds.addAll(mRangeIds);
                    } else {
                        tmpIds.add("item_id_all_in_school");
                    }
                    break;
                default:
                    break;
            }

            intent.putStringArrayListExtra("publish.range_id_list", tmpIds);
        }

        startActivityForResultWithTitle(intent, REQUEST_CHOOSE_RANGE,
                curTitle, curTitlePicId);
    }

    private void entryStudentsChooseActivity() {
        ArrayList<String> tmpIds = new ArrayList<String>();

        // The student picker is seeded with the all-in-class marker for a whole class or with the
        // chosen student ids, and also receives the selected images as JSON strings.
        switch (mRangeType) {
            case RANGE_TYPE_ALL_IN_CLASS:
                tmpIds.add("item_id_all_in_class");
                break;
            case RANGE_TYPE_SPEC_STUDENTS:
                tmpIds.addAll(mRangeIds);
                break;
            default:
                break;
        }

        Intent intent = new Intent(this, PublishRangeActivity.class);
        // mRangeClass must be set here because its id is read unconditionally. Results come back
        // on REQUEST_CHOOSE_RANGE, like the range picker.
        intent.putExtra("com.torlaren.minhang.yuan.String", mRangeClass.id);
        intent.putExtra("com.torlaren.minhang.yuan.Type", 1);
        intent.putStringArrayListExtra("publish.range_id_list", tmpIds);
        if (mSelectedImages.size() > 0) {
            ArrayList<String> imagesArray = new ArrayList<String>();

            for (ImageEntry i : mSelectedImages) {
                imagesArray.add(i.toJson());
            }

            intent.putExtra("publish.range_image_list", imagesArray);
        }
        startActivityForResultWithTitle(intent, REQUEST_CHOOSE_RANGE,
                curTitle, curTitlePicId);
    }

    private class TitleMenuOnClickListener implements
            TitleBarPopupWindow.MenuItemOnClickListener {

        /**
         * Rechecks the range after the switch because the mode switch may have changed the range
         * class or ids.
         */
        @Override
        public void onClick(MagicMenu menu, String item, int position) {
            // Menu positions follow the lists built in onCreate. Masters, form masters and
            // doctors have post and survey; entry 6 has post, meeting and survey.
            if (isMasterOrFormMaster() || myProfile.isDoctor()) {
                switch (position) {
                    case 0:
                        enterNormalPostState(true);
                        setPublishRange(mRangeType);
                        break;
                    case 1:
                        enterSurveyPostState(true);
                        break;
                }
            } else if (mEntry == 6) {
                switch (position) {
                    case 0:
                        enterNormalPostState(true);
                        setPublishRange(mRangeType);
                        break;
                    case 1:
                        enterMeetingPostState(true);
                        setPublishRange(mRangeType);
                        break;
                    case 2:
                        enterSurveyPostState(true);
                        break;
                }
            }
        }
    }

    /**
     * Shows the range rows for the given type and rechecks the save button. The class row is
     * hidden for whole-scope profiles. Types that the profile's rights rule out throw HztException
     * instead of being displayed.
     */
    private void setPublishRange(int rangeType)
    {
        if (myProfile.canPublishWholeScopeNote()) {
            mRangeContainer.setVisibility(View.GONE);
        } else {
            mRangeContainer.setVisibility(View.VISIBLE);
        }

        switch (rangeType) {
            case RANGE_NONE:
                mTextTargetName.setTextColor(getResources().getColor(R.color.gray));
                mTextRangeName.setTextColor(getResources().getColor(R.color.gray));
                if (myProfile.canPublishWholeScopeNote()) {
                    mTextTargetLabel.setText(R.string.publish_set_range);
                    mTextTargetName.setText(R.string.publish_set_range_hint);
                } else {
                    mTextRangeLabel.setText(R.string.publish_set_range_class);
                    mTextRangeName.setText(R.string.publish_set_range_class_hint);
                    mTextTargetLabel.setText(R.string.publish_set_range_students);
                    mTextTargetName.setText(R.string.publish_set_range_students_hint);
                }
                break;
            case RANGE_TYPE_SPEC_CLASS:
                if (myProfile.canPublishWholeScopeNote()) {
                    throw new HztException(
                            HztException.CONTENT_ERROR,
                            "master chose SPEC_CLASS:");
                }

                if (mRangeClass != null) {
                    mTextRangeLabel.setText(R.string.publish_set_range_class);
                    EmotionManager.dealContent(mTextRangeName, "@" + mRangeClass.name);
                    mTextTargetLabel.setText(R.string.publish_set_range_students);
                    mTextTargetName.setText(R.string.publish_range_all_in_class);
                    mTextTargetName.setTextColor(getResources().getColor(
                            R.color.common_theme_color));
                    mRangeTargetContainer.setEnabled(true);
                    // SPEC_CLASS becomes ALL_IN_CLASS here, so after a class pick the whole class
                    // is the default target. Without a known class the method returns early,
                    // leaving the rows and the save button unchanged.
                    mRangeType = RANGE_TYPE_ALL_IN_CLASS;
                } else {
                    return;
                }
                break;
            case RANGE_TYPE_ALL_IN_SCHOOL:
            case RANGE_TYPE_ALL_TEACHERS:
                updateMasterRange(rangeType);

                boolean rangeIdsAvailable = (mRangeIds != null && mRangeIds.size() > 0);
                mTextTargetName.setTextColor(getResources().getColor(R.color.common_theme_color));

                // Without chosen ids, the label names the whole school or all teachers, or their
                // grade versions for profiles limited to grade notes; with chosen ids, it lists
                // their names.
                if (!rangeIdsAvailable) {
                    if (myProfile.canPublishSchoolNote()) {
                        if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL) {
                            mTextTargetName.setText(R.string.publish_range_all_in_school);
                        } else {
                            mTextTargetName.setText(R.string.publish_range_all_teachers);
                        }
                    } else if (myProfile.canPublishGradeNote()) {
                        if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL) {
                            mTextTargetName.setText(R.string.publish_range_all_in_grade);
                        } else {
                            mTextTargetName.setText(R.string.publish_range_all_teachers_grade);
                        }
                    }
                } else
                {
                    String names = "";
                    String sep = getString(R.string.common_item_splitter);
                    for (String userId : mRangeIds) {
                        User user = UserDao.getUserByID(userId);
                        if (user != null) {
                            names = names + user.getFullName() + sep;
                        }
                    }
                    names = names.substring(0, names.length() - 1);
                    EmotionManager.dealContent(mTextTargetName, names);
                }
                break;

            case RANGE_TYPE_ALL_IN_CLASS:
                if (myProfile.canPublishWholeScopeNote()) {
                    throw new HztException(
                            HztException.CONTENT_ERROR,
                            "master chose ALL_IN_CLASS");
                }

                mTextRangeName.setTextColor(getResources().getColor(
                        R.color.common_theme_color));
                EmotionManager.dealContent(mTextRangeName, "@" + mRangeClass.name);
                mTextTargetName.setText(R.string.publish_range_all_in_class);
                mTextTargetName.setTextColor(getResources().getColor(
                        R.color.common_theme_color));
                mRangeTargetContainer.setEnabled(true);
                break;
            // Student ids with no stored user are shown as the raw id.
            case RANGE_TYPE_SPEC_STUDENTS:
                String names = "";
                String sep = getString(R.string.common_item_splitter);
                for (String id : mRangeIds) {
                    User user = UserDao.getUserByID(id);
                    if (user != null) {
                        names = names + user.getFullName() + sep;
                    } else {
                        names = names + id + sep;
                    }
                }
                names = names.substring(0, names.length() - 1);
                mTextRangeName.setTextColor(getResources().getColor(
                        R.color.common_theme_color));
                EmotionManager.dealContent(mTextRangeName, "@" + mRangeClass.name);
                mTextTargetName.setTextColor(getResources().getColor(
                        R.color.common_theme_color));
                EmotionManager.dealContent(mTextTargetName, names);
                mRangeTargetContainer.setEnabled(true);
                break;
        }

        syncPublishButton();
    }

    /**
     * Shows the voice area and record button in place of the text field and emoji button, shows
     * the recorded length or 0'', and closes the keyboard and the emoji panel. SMS mode is
     * disabled while in voice mode.
     */
    private void switchToRecordMode() {
        inputState = STATE_VOICE_RECORD;

        containerLayout.setVisibility(View.VISIBLE);

        voiceLayout.setVisibility(View.VISIBLE);
        toRecord.setVisibility(View.VISIBLE);
        toRecord.setText(R.string.voice_record_record);
        toRecord.setBackgroundResource(R.drawable.voice_record_rerecord_button);
        voiceOrTextInput.setImageResource(R.drawable.publish_keyboard_button_selector);
        voiceContent.setVisibility(View.VISIBLE);

        if (mRecordTime >= 1) {
            recordTimeTv.setText(String.valueOf(mRecordTime + "''"));
        } else {
            recordTimeTv.setText(String.valueOf(0 + "''"));
        }

        hideSubmitAttach();
        pubExss.hidden();

        messageView.setVisibility(View.GONE);
        expressionButton.setVisibility(View.GONE);
        disableSmsMode();
    }

    /**
     * Stops any playback, then moves between text and voice mode; asking for the mode already
     * active changes nothing else. Back in text mode, SMS is offered again only when no video or
     * image is attached.
     */
    private void entryInputMode(int mode, boolean showKeyBoard) {
        mediaPlayReset();

        if (mode == STATE_TEXT && inputState != STATE_TEXT) {
            inputState = STATE_TEXT;

            if (showKeyBoard) {
                containerLayout.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.GONE);
            } else {
                containerLayout.setVisibility(View.VISIBLE);
                voiceLayout.setVisibility(View.VISIBLE);
            }

            voiceLayout.setVisibility(View.GONE);
            toRecord.setVisibility(View.GONE);
            voiceContent.setVisibility(View.GONE);

            messageView.setVisibility(View.VISIBLE);
            expressionButton.setVisibility(View.VISIBLE);
            voiceOrTextInput.setImageResource(R.drawable.publish_voice_button_selector);

            if (mVideoPath != null && mVideoPath.length() > 0) {
                disableSmsMode();
            } else if (mSelectedImages.size() > 0) {
                disableSmsMode();
            } else {
                enableSmsMode();
            }
        } else if (inputState == STATE_TEXT
                && (mode == STATE_VOICE_RECORD || mode == STATE_VOICE_RECORDING)) {
            switchToRecordMode();
        }
    }

    /**
     * Hides the attachment and voice areas while the keyboard or emoji panel is up and brings them
     * back otherwise. It then calls entryInputMode with the current state, so that call's only
     * effect here is to stop any playback.
     */
    private void keyboardStateChanged(boolean isShowed) {
        if ((isShowed || pubExss.getVisibility() == View.VISIBLE)) {
            if (isShowed) {
                pubExss.hidden();
            }
            containerLayout.setVisibility(View.GONE);
            voiceLayout.setVisibility(View.GONE);
        } else {
            containerLayout.setVisibility(View.VISIBLE);

            if (inputState == STATE_VOICE_RECORD) {
                voiceLayout.setVisibility(View.VISIBLE);
            }
        }

        entryInputMode(inputState, isShowed);
    }

    /**
     * Builds a new player for the recording file; when that fails, a toast is shown and the play
     * icon stays.
     */
    private void recorderPlay() {
        Uri uri = Uri.parse(recordTempPath);
        mediaPlayReset();
        mediaPlayer = MediaPlayer.create(this, uri);

        if (mediaPlayer == null) {
            activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
            voiceSrc.setImageResource(R.drawable.voice_play_bt);
        } else {
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.start();
            recorderPlayUI();
        }
    }

    /**
     * Like mediaPlayRelease but resets instead of stopping, which also works when the player is
     * paused or not yet started.
     */
    private void mediaPlayReset() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;

            voiceSrc.setImageResource(R.drawable.voice_play_bt);
            recordTimeTv.setText(String.valueOf(mRecordTime + "''"));
        }
    }

    /**
     * Sizes the edit area to fit the thumbnail grid. Rows are (cells - 1) / 4 + 1, so 5 cells give
     * 2 rows, and the height is two row heights, half a row, one spacing and the 19dp extra. The
     * text field or recording view height is then added, with a 110dp floor. Without cells the
     * area is 110dp, plus the counter's height and 5dp when the counter shows. The root is then
     * measured again so the keyboard check sees the new size.
     */
    private void updateMessageViewLocation(int top) {
        if (mThumbAdapter != null && mThumbAdapter.getCount() > 0) {
            int rows = (mThumbAdapter.getCount() - 1) / 4 + 1;
            int height = ImageRowHeight * rows + ImageRowHeight / 2
                    + GridViewVerticalSpacing * (rows - 1);
            height += PublishEditHeightExtra;
            if (messageView.getVisibility() == View.VISIBLE) {
                height += messageView.getHeight();
            } else if (voiceContent.getVisibility() != View.GONE) {
                height += voiceContent.getHeight();
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) publishEdit
                    .getLayoutParams();

            if (height >= PublishEditMinHeight) {
                lp.height = height;
            } else {
                lp.height = PublishEditMinHeight;
            }

            publishEdit.setLayoutParams(lp);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) publishEdit
                    .getLayoutParams();
            lp.height = PublishEditMinHeight;

            if (remainCount.getVisibility() != View.GONE) {
                lp.height += remainCount.getLayoutParams().height
                        + ViewUtils.dipToPx(this, 5);
            }
            publishEdit.setLayoutParams(lp);
        }

        publishLayout.measure(publishLayout.measureSpecW, publishLayout.measureSpecH);
    }

    /**
     * Called on layout changes of the bottom toolbar.
     */
    @Override
    public void onChangedListener(int l, int t, int r, int b) {
        updateMessageViewLocation(t);
    }

    /**
     * Task that reads the screen's state, builds the draft note and starts the publish service.
     */
    private class PublishTask extends AbstractTask {
        @Override
        public void execute() throws Exception
        {
            String text = messageView.getText().toString();
            text = StringUtil.trimEnd(text);
            int shareType = 0;
            boolean isPrivate = false;
            int dstEntry = mEntry;
            boolean isCommentEnabled = mMasterCommentSwitchCheckBox.isChecked();
            long eventTime = 0;
            List<String> options = new ArrayList<String>();

            int requestType;

            // Request type by content, in priority order: video 10, images 2, voice 17, text only
            // 1.
            if (isVideo && mVideoPath != null && mVideoPath.length() != 0) {
                requestType = 10;
            } else if (mSelectedImages.size() > 0) {
                requestType = 2;
            } else if ((recordTempPath != null && recordTempPath.length() > 0)
                    && mRecordTime > 0 && inputState != STATE_TEXT) {
                requestType = 17;
            } else {
                requestType = 1;
            }

            // A voice note saves no text; any other note drops the recording path and length, so a
            // stale recording never goes out with text or images.
            if ((recordTempPath != null && recordTempPath.length() > 0)
                    && mRecordTime > 0 && inputState != STATE_TEXT) {
                text = null;
            } else {
                recordTempPath = null;
                mRecordTime = 0;
            }

            NoteRangeInfo nri = getNoteRange();

            // Masters and form masters store their notes under entry 6; meeting and survey modes
            // below replace it with 13 and 14.
            if (isMasterOrFormMaster()) {
                dstEntry = 6;
            }

            List<String> picUrls = new ArrayList<String>();
            if (requestType == 10) {
                picUrls.add(mVideoPath);
            } else {
                for (ImageEntry ie : mSelectedImages) {
                    picUrls.add(ie.actualPath);
                }
            }

            // The chosen times are parsed back from the view text with the DHM date-time format;
            // text that does not parse throws out of execute.
            if (isMeeting) {
                dstEntry = 13;

                Calendar calendar = Calendar.getInstance();
                DateFormat format = DateUtil.getDHMDateTimeFormat();
                Date date = format.parse(mMeetingTimeTextView.getText().toString());
                calendar.setTime(date);
                eventTime = calendar.getTimeInMillis();
            }

            if (isSurvey) {
                dstEntry = 14;

                Calendar calendar = Calendar.getInstance();
                DateFormat format = DateUtil.getDHMDateTimeFormat();
                Date date = format.parse(mSurveyTimeTextView.getText().toString());
                calendar.setTime(date);
                eventTime = calendar.getTimeInMillis();

                // Only the first mSurveyOptionCount names are sent, in row order.
                for (int i = 0; i < mSurveyOptionCount; i++) {
                    String optionName = mSurveyOptionNames.get(i);
                    options.add(optionName);
                }
            }

            if (isPrivate) {
                insertDraftNote(requestType, dstEntry, 1, null,
                        nri.abouts, text, picUrls, recordTempPath, mRecordTime,
                        withPeople, atName, longitude, latitude, isPrivate,
                        Calendar.getInstance(), true, shareType,
                        mSmsNotiType, eventTime, options, isCommentEnabled);
            } else {
                insertDraftNote(requestType, dstEntry, nri.to, nri.xrep,
                        nri.abouts, text, picUrls, recordTempPath, mRecordTime,
                        withPeople, atName, longitude, latitude, isPrivate,
                        Calendar.getInstance(), true, shareType,
                        mSmsNotiType, eventTime, options, isCommentEnabled);
            }

            HztApp.startPublishService();
        }
    }

    /**
     * Runs after each edit of the message field, through EmotionTextWatcher.
     */
    private class InputTextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start,
                final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start,
                final int before, final int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // In SMS modes 1 and 2, the counter shows maxSmsLength minus the text length and turns
            // red below zero; in other modes it is hidden.
            if (mSmsNotiType == 1
                    || mSmsNotiType == 2) {
                remainCount.setVisibility(View.VISIBLE);
                String text = messageView.getText().toString();
                text.trim();
                remainCount.setText(String.valueOf(maxSmsLength
                        - text.length()));
                if (maxSmsLength < text.length()) {
                    remainCount.setTextColor(Color.RED);
                } else {
                    remainCount.setTextColor(Color.LTGRAY);
                }
            } else {
                remainCount.setVisibility(View.GONE);
            }

            syncPublishButton();
        }

    }

    private void showImageAlert() {
        Toast.makeText(PublishActivity.this,
                R.string.publish_can_not_add_more_than_9_images,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Lets the user pick the SMS mode. Profiles allowed to send to all get three items, mapped 0
     * to mode 0, 1 to mode 2 and 2 to mode 1; others get two items, mapped 0 to mode 0 and 1 to
     * mode 1. Each choice refreshes the SMS row and toolbar through updateSMSTextViewUI.
     */
    private void setSmsModeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                PublishActivity.this);
        builder.setTitle(R.string.publish_by_sms);

        if (myProfile.allowSmsAll == 1) {


            builder.setItems(R.array.publish_sms_mode_array,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case 0: {
                                    mSmsNotiType = 0;
                                    break;
                                }

                                case 1: {
                                    mSmsNotiType = 2;
                                    break;
                                }
                                case 2: {
                                    mSmsNotiType = 1;
                                    break;
                                }

                                default:
                                    break;
                            }

                            dialog.dismiss();

                            updateSMSTextViewUI();
                        }

                    });
        } else {
            builder.setItems(R.array.publish_sms_without_all_mode_array,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    mSmsNotiType = 0;
                                    break;
                                case 1:
                                    mSmsNotiType = 1;
                                    break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                            updateSMSTextViewUI();
                        }
                    });
        }
        builder.show();
    }
}
