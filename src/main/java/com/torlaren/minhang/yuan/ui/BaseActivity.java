/*
 * Supplies the shared base for the app's screens: it tracks whether a screen is visible, destroyed
 * or failed its layout, reports pauses and resumes to the analytics agents, and listens for push
 * broadcasts only while a screen other than RootActivity is resumed. Long tasks show one of three
 * progress dialogs through the managed showDialog/onCreateDialog path. The message, cancel flag
 * and worker thread are stored in fields before showDialog runs, so onCreateDialog and the
 * back-key listeners can read them. Task errors arrive in onException, which maps an error key to
 * a toast or a sign-in prompt. DefaultCallBack lets worker code reach these UI helpers and a
 * Handler without holding the activity directly.
 */
package com.torlaren.minhang.yuan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.system.XThread;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.activity.CameraActivity;
import com.torlaren.minhang.yuan.ui.activity.HomeTimelineActivity;
import com.torlaren.minhang.yuan.ui.activity.SignInActivity;
import com.torlaren.minhang.yuan.ui.activity.SplashActivity;
import com.torlaren.minhang.yuan.ui.activity.bases.BaseActivityDelegate;
import com.torlaren.minhang.yuan.ui.activity.bases.BaseFeature;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.ui.widget.KAlertDialog;
import com.torlaren.minhang.yuan.ui.widget.RoundProgressBar;
import com.torlaren.minhang.yuan.util.ConnectivityUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.NotificationUtil;
import com.torlaren.minhang.yuan.util.StorageCleanHelper;
import com.torlaren.minhang.yuan.util.StorageUtil;
import com.torlaren.minhang.yuan.util.UiUtils;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Base activity, of which all activities should extend
 * 
 * <p/>
 * security controller,when session timeout call relogin
 *
 */
public abstract class BaseActivity extends FragmentActivity implements
        BaseFeature {

    /**
     * Adapts CallBack onto the enclosing activity. UI calls are forwarded to BaseActivity.this,
     * and results go to the Handler given at construction, so background work can post back to the
     * handler's thread. Subclasses only supply execute; getDefaultCallBack returns one whose
     * execute does nothing.
     */
    public abstract class DefaultCallBack implements CallBack {

        /**
         * May be null. sendMessage then drops the message and obtainMessage returns null instead
         * of failing.
         */
        final Handler handler;

        public DefaultCallBack(Handler handler) {
            this.handler = handler;
        }

        @Override
        public abstract void execute(Object[] arg);

        /**
         * When closeProgressBar is true, the dialog is closed before the message is posted, so it
         * is gone before the handler processes the message. With no handler the message is
         * discarded, but the progress bar is still closed when asked.
         */
        @Override
        public void sendMessage(Message msg, boolean closeProgressBar) {
            if (closeProgressBar) {
                closeProgressBar();
            }
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }

        /**
         * Goes through the two-argument form, so this progress bar is always a spinner that back
         * can cancel.
         */
        @Override
        public void startProgressBar(int message, XThread thread) {
            BaseActivity.this.startProgressBar(message, thread);
        }

        @Override
        public void startActivity(Class<?> toActivity, Bundle bundle) {
            // The screen is started through the plain startActivity, which this class does not
            // override, so no slide animation is set here. This differs from
            // startActivityForResult below.
            Intent intent = new Intent(BaseActivity.this, toActivity);
            intent.putExtras(bundle);
            BaseActivity.this.startActivity(intent);
        }

        @Override
        public void startActivityForResult(Class<?> toActivity, Bundle bundle,
                int requestCode) {
            // Routed through the overridden startActivityForResult, so the slide animation and the
            // missing-activity toasts apply. requestCode comes back to the activity's
            // onActivityResult.
            Intent intent = new Intent(BaseActivity.this, toActivity);
            intent.putExtras(bundle);
            BaseActivity.this.startActivityForResult(intent, requestCode);
        }

        @Override
        public void toastShortText(String text) {
            // Uses the activity-wide ActivityToast, which onPause hides.
            activityToast.show(text, Toast.LENGTH_SHORT);

        }

        @Override
        public void toastShortText(int resId) {
            activityToast.show(resId, Toast.LENGTH_SHORT);
        }

        @Override
        public Message obtainMessage() {
            // Null when no handler was given, so callers must check the result before filling in a
            // message.
            return handler == null ? null : handler.obtainMessage();
        }

        @Override
        public void startActivity(Intent intent) {
            BaseActivity.this.startActivity(intent);
        }

        @Override
        public CharSequence getTitle() {
            return BaseActivity.this.getTitle();
        }

        @Override
        public AlertDialog showDialog(String title, int textViewResourceId,
                CharSequence[] objects, DialogInterface.OnClickListener listener) {
            // The adapter is built on getActivityParent(), which is the host when this screen is
            // embedded, while the builder uses the activity itself. Each row is inflated from
            // textViewResourceId, which ArrayAdapter needs to be a TextView.
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                    getActivityParent(), textViewResourceId, objects);
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    BaseActivity.this);
            builder.setTitle(title);
            builder.setAdapter(adapter, listener);
            // The dialog is shown here and also returned, so the caller can dismiss it later.
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return alertDialog;
        }

        @Override
        public void closeProgressBar() {
            BaseActivity.this.closeProgressBar();
        }

        @Override
        public void checkStorageSpace() {
            // A dialog is built only when storage is nearly full; otherwise the call does nothing.
            // The later button only dismisses the dialog.
            if(StorageUtil.isStorageNearlyFull()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setTitle(R.string.storage_nearly_full_title);
                builder.setMessage(R.string.storage_nearly_full_desc);
                builder.setNeutralButton(R.string.storage_goto_clear_now, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton(R.string.storage_goto_clear_later, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

    }

    /**
     * Subclasses dispatch results on these values, so each one must stay unique.
     * startActivityForResult also picks its failure toast by REQUEST_CAMERA_WITH_DATA, REQUEST_PHOTO_PICKED_WITH_DATA and REQUEST_VIEW_MAP.
     */
    public static final int REQUEST_RE_SIGN_IN = 1;
    public static final int REQUEST_CONNECTION = 11;
    public static final int REQUEST_LOCATION_SETTING = 12;
    public static final int REQUEST_WITH = 13;
    public static final int REQUEST_NOTE_DETAILS = 14;
    public static final int REQUEST_CHOOSE_RANGE = 15;
    public static final int REQUEST_VIDEO_VIEW = 16;
    public static final int REQUEST_PROGRESS_VIEW = 17;
    public static final int REQUEST_PHOTO_VIEW = 10;
    public static final int REQUEST_CHOOSE_IMAGE = 20;
    public static final int REQUEST_CAMERA_WITH_DATA = 21; // from camera
    public static final int REQUEST_PHOTO_PICKED_WITH_DATA = 22;
    public static final int REQUEST_CHANGE_COVER_FROM_SYSTEM = 23; // system
    // select
    public static final int REQUEST_CROP_IMAGE = 24; // crop photo
    public static final int REQUEST_FILTER_IMAGE = 25;
    public static final int REQUEST_OPEN_ALBUM = 26; // choose picture from
    // album
    public static final int REQUEST_CHOOSE_CLASS = 27;
    public static final int REQUEST_OPTION_NAME = 28;
    public static final int REQUEST_UPDATE_NAME = 60;
    public static final int REQUEST_GUIDE_INIT = 30;
    public static final int REQUEST_SELECT_IMAGE_FROM_ALBUM = 31;// SETTINGS,select
    // image
    // from
    // album
    // or
    // take
    // a
    // photo
    public static final int REQUEST_BIND = 32; // e-mail and phone bind
    public static final int REQUEST_CHAT_SETTING = 33; // chat setting
    public static final int REQUEST_CHAT_ADD_MEMBER = 34; // chat add member
    public static final int REQUEST_TYPE_AND_RANGE = 35;
    public static final int REQUEST_VIEW_MAP = 40;
    public static final int REQUEST_MULTILINE_INPUT = 50;

    public static final int REQUEST_TRANSFER_CLASS_ID = 61;
    public static final int REQUEST_TRANSFER_SCHOOL_ID = 62;
    public static final int REQUEST_TRANSFER_ROLE_TYPE = 63;
    public static final int REQUEST_CHOOSE_STUDENT = 64;

    // FORUM
    public static final int REQUEST_FORUM_ADD_MEMBER = 70;
    public static final int REQUSET_FORUM_ADDED = 71;
    public static final int REQUSET_FORUM_UPDATED = 72;

    public static final int REQUSET_PROFILE_VIEW = 80;


    public static final String REG_EMAIL = "^([a-zA-Z0-9_-])+((\\.([a-zA-Z0-9_-])+)){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,})$";
    public static final String CHAT_SHOW_NAME_VISIABLE = "com.torlaren.minhang.yuan.namevisiable";

    public static final String VIDEO_PREVIEW_PIC = "preview_pic";

    /**
     * Extra keys shared between screens. onCreate reads EXTRA_TITLE, EXTRA_TITLE_PICID,
     * EXTRA_NOTIFY and EXTRA_FOREGROUND_NOTIFY. ExitApp writes EXTRA_FLAG as a boolean and
     * entryCamera writes it as an int, so each reader must use the getter that matches its sender.
     */
    public static final String EXTRA_FLAG = "com.torlaren.minhang.yuan.flag";
    public static final String EXTRA_STRING = "com.torlaren.minhang.yuan.String";
    public static final String EXTRA_STRING_ACT = "com.torlaren.minhang.yuan.ACT";
    public static final String EXTRA_INT = "com.torlaren.minhang.yuan.Int";
    public static final String EXTRA_CLASS_USER_ID = "com.torlaren.minhang.medal_grid.class_user_id";
    public static final String EXTRA_USER_ID = "com.torlaren.minhang.medal_grid.student_id";
    public static final String EXTRA_MEDAL_ID = "com.torlaren.minhang.medal_grid.medal_id";
    public static final String EXTRA_OBJECT = "com.torlaren.minhang.yuan.Object";
    public static final String EXTRA_TYPE = "com.torlaren.minhang.yuan.Type";
    public static final String EXTRA_ACTIVITY = "com.torlaren.minhang.yuan.activity";
    public static final String EXTRA_TITLE = "com.torlaren.minhang.yuan.title";
    public static final String EXTRA_TITLE_PICID = "com.torlaren.minhang.yuan.title.picid";
    public static final String EXTRA_FOREGROUND_NOTIFY = "com.torlaren.minhang.yuan.notify_foreground";
    public static final String EXTRA_HZTTEAM = "com.torlaren.minhang.yuan.hztteam";
    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_IMAGE_SOURCE = "image_source";
    public static final String EXTRA_IMAGE_PATH = "image_path";
    public static final String EXTRA_CROP_TYPE = "crop_type";
    public static final String EXTRA_NOTIFY = "com.torlaren.minhang.yuan.notify";
    public static final String EXTRA_NOTE_IMAGE_DELETE_FLAG = "com.torlaren.minhang.yuan.note_image_delete_flag";
    public static final String EXTRA_ROLE = "com.torlaren.minhang.yuan.role";

    public static final String INTENT_KEY_NOTEID = "com.torlaren.minhang.yuan.noteid";
    public static final String INTENT_KEY_IDENTITY = "com.torlaren.minhang.yuan.identity";
    public static final String INTENT_KEY_COMBINID = "com.torlaren.minhang.yuan.combinId";

    public static final String EXTRA_CHAT_PROFILE = "com.torlaren.minhang.yuan.chat_profile";
    public static final String EXTRA_SPLITTABLE_IMAGE_STRING_LIST = "com.torlaren.minhang.filter_image_list";

    public static final String FROM_USERPROFILE_TOTIMELINE = "userprofile_timeline";

    public static final String EXTRA_SCROLL_DOWN = "com.torlaren.minhang.yuan.scroll_down";

    public static final String EXTRA_SCHOOL_ID = "com.torlaren.minhang.school_id";
    public static final String EXTRA_CLASS_ID = "com.torlaren.minhang.class_id";
    public static final String EXTRA_ROLE_TYPE = "com.torlaren.minhang.role_type";
    public static final String EXTRA_ENTER_TO_SELECT_STUDENT = "com.torlaren.minhang.select.student";

    public static final String SHARESPF_SINGLN = "com.torlaren.minhang.yuan.sigln";
    public static final String SHARESPF_SINGLN_ACCOUNT_KEY = "com.torlaren.minhang.yuan.singln_value";
    public static final String SHARESPF_SINGLN_USERID_KEY = "com.torlaren.minhang.yuan.singln_userId_value";

    public static final int PHOTO_NOTE_IMAGE = 0;
    public static final int PHOTO_USER_ICON = 1;
    public static final int PHOTO_DEFAULT_ICON = 4;
    public static final int PHOTO_USER_COVER = 5;
    public static final int PHOTO_MULTIPLE_NOTE_IMAGES = 6;

    public static final int MAX_AUDIO_RECORD_DURATION_IN_SECOND = 120500;// 2
    // minutes
    public static final int MAX_AUDIO_RECORD_FILE_SIZE_IN_BYTES = 2 * 1024 * 1024;// 2M

    /**
     * isValid and isValidMobile compare targetType with TYPE_EMAIL, and any other value is treated
     * as a mobile number.
     */
    public static final int TYPE_DELETE_PHOTO = 1;
    public static final int TYPE_SET_PHOTO = 2;

    public static final int TYPE_EMAIL = 1;

    /**
     * Ids passed to showDialog. onCreateDialog here builds only 1, 2 and 13, and any other id
     * falls through to super, so subclasses that use the rest must build those dialogs themselves
     * and keep the ids distinct.
     */
    public static final int COMMON_DIALOG_IDENTITY = 1;
    public static final int COMMON_DIALOG_PROGRESSBAR_IDENTITY = 2;
    public static final int DIALOG_ID_IMAGE_SOURCE_ICON = 3;
    public static final int DIALOG_ID_DATETIME_PICKER = 4;
    public static final int DIALOG_ID_SLEEP_AND_WAKEUP = 5;
    public static final int DIALOG_ID_IMAGE_SOURCE_COVER = 6;
    public static final int DIALOG_ID_GENDER_PICKER = 7;
    public static final int DIALOG_ID_VIDEO_SAVE_CONFIRM = 8;
    public static final int DIALOG_ID_CHECK_IN_OUT_CONFIRMATION = 9;
    public static final int DIALOG_ID_UNSAVED_EXIT_CONFIRMATION = 10;
    public static final int DIALOG_ID_STORAGE_CLEAN_CONFIRM = 11;
    public static final int DIALOG_ID_PUBLISH_PROGRESS_ITEM_ON_CLICK = 12;
    public static final int DIALOG_ID_VIDEO_SAVING = 13;

    public static final String SAVED_BUNDLE_PICTURE_URI = "bundle-picture-uri";
    public static final String BUNDLE_IMAGE_UPLOADING_TYPE = "image-uploading-type";
    public static final String BUNDLE_IMAGE_COVER = "image-cover";
    public static final String BUNDLE_IMAGE_ICON = "image-icon";
    public static final String BUNDLE_CROP_IMG_PATH = "croped_image_path";
    public static final String SAVED_BUNDLE_PROFILE = "bundle-profile";

    public static final int FORCE_TO_STOP_RECORDER = 122;

    /**
     * Created in onCreate. onPause calls hide() on it, so it must exist by then.
     */
    public ActivityToast activityToast;
    public String curTitle;
    /**
     * Static and overwritten by every onCreate, so it refers to the most recently created screen,
     * which may already be paused or destroyed.
     */
    public static BaseActivity mActivity;

    // handle back from push
    protected boolean quitDirectly;
    /**
     * Read from EXTRA_TITLE in onCreate. It is replaced by the common back label when the launch
     * came from a notification.
     */
    protected String preTitle;
    protected long fontStamp = System.currentTimeMillis();
    /**
     * 0 means no picture id: getInt defaults to 0, and the title helpers only pass the extra when
     * pic_id is greater than 0.
     */
    protected int preTitlePicId = 0;
    /**
     * Forwarded by entryCamera. Its starting value of -1 is not positive, so curTitle is passed
     * instead.
     */
    public int curTitlePicId = -1;
    /**
     * True from onCreate or onResume until onPause. The offline dialog, the 401 dialog and
     * PushReceiver all check it, so a screen in the background shows none of them.
     */
    private boolean isShowing;

    /**
     * Set only by getProgressBarDialog and nulled by closeProgressBar. setProgressBarProgress
     * checks it for null.
     */
    public ProgressDialog progressDialog;

    /**
     * Set when setContentView throws. finish() has already been called by then, so a subclass
     * should check this flag and stop initialising.
     */
    public boolean mInitViewFail = false;

    /**
     * thread, isCancelable and message are the parameters for the next dialog onCreateDialog
     * builds. They must be written before showDialog, because showDialog calls onCreateDialog the
     * first time an id is shown.
     */
    private XThread thread;
    private boolean isCancelable = false;
    private int message = 0;
    private RoundProgressBar roundProgressBar;
    /**
     * Id of the progress dialog last requested, or -1 after a failed start; closeProgressBar
     * removes this id. It starts at 0.
     */
    private int dialogId;
    /**
     * Task threads added by registerThread. onPause interrupts the ones still alive and onStop
     * clears the list, so a registered thread is interrupted at the next pause and then forgotten.
     */
    private final List<TaskUtil.TaskThread> threads = new ArrayList<TaskUtil.TaskThread>();
    private final PushReceiver pushReceiver = new PushReceiver();

    /**
     * Filter from NotificationUtil at its UI priority level. onResume registers pushReceiver with
     * it.
     */
    private final IntentFilter intentFilter = NotificationUtil
            .getIntentFilter(NotificationUtil.RECEIVER_PRIORITY_UI);

    /**
     * Created in onCreate. The four progress and loading layer methods forward to it only while
     * the activity is not destroyed.
     */
    private BaseActivityDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each screen becomes the static mActivity as soon as it is created.
        mActivity = this;
        delegate = new BaseActivityDelegate(this);
        destroyed = false;
        Bundle extras = getIntent().getExtras();

        // The extras decide the back title. With no extras, preTitle stays null and preTitlePicId
        // stays 0.
        if (extras != null) { // handle activity switch
            preTitle = extras.getString(EXTRA_TITLE);
            preTitlePicId = extras.getInt(EXTRA_TITLE_PICID);
            // A launch marked EXTRA_NOTIFY replaces any title that was passed with the generic
            // back label.
            if (extras.getBoolean(EXTRA_NOTIFY, false)) {
                preTitle = getString(R.string.common_back);
            }
            // EXTRA_FOREGROUND_NOTIFY makes onBackPressed leave the app through ExitApp instead of
            // only finishing this screen.
            quitDirectly = extras.getBoolean(EXTRA_FOREGROUND_NOTIFY, false);
        }

        // Must exist before onPause, which calls activityToast.hide().
        activityToast = new ActivityToast(this);
        isShowing = true;
        LogUtils.d("BaseActivity onCreate: " + this.getClass().getSimpleName());
        
        // This TCAgent setup runs in every screen's onCreate, not once per process.
        TCAgent.LOG_ON=true;
        TCAgent.init(this);
        TCAgent.setReportUncaughtExceptions(true);

    }

    @Override
    protected void onStart() {
        LogUtils.d("BaseActivity onStart: " + this.getClass().getSimpleName());
        super.onStart();
    }

    @Override
    protected void onRestart() {
        LogUtils.d("BaseActivity onReStart: " + this.getClass().getSimpleName());
        super.onRestart();
    }

    @Override
    protected void onStop() {
        LogUtils.d("BaseActivity onStop: " + this.getClass().getSimpleName());
        super.onStop();
        // Runs after onPause has already interrupted the live threads. Clearing drops the
        // references, so a restarted screen begins with an empty list.
        threads.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // From here showProgressLayer and the other layer methods do nothing.
        destroyed = true;
        mInitViewFail = false;
        if (mDialog401 != null && mDialog401.isShowing()) {
            mDialog401.dismiss();
            LogUtils.d("destroy the 401 dialog");
        }
        LogUtils.d("BaseActivity onDestroy: " + this.getClass().getSimpleName());
    }

    @Override
    public void setContentView(int layoutResID) {
        // If the layout fails to inflate, the error is logged and the screen finishes instead of
        // crashing. mInitViewFail tells the subclass's onCreate to stop, because its view lookups
        // would find nothing.
        try {
            super.setContentView(layoutResID);
        } catch (Exception e) {
            e.printStackTrace();
            mInitViewFail = true;
            finish();
        }
    }

    @Override
    protected void onPause() {
        // The analytics pause is reported before super.onPause, while onResume reports after
        // super.onResume.
        MobclickAgent.onPause(this);
        TCAgent.onPause(this);
        LogUtils.d("BaseActivity onPause: " + this.getClass().getSimpleName());
        super.onPause();
        // From here the screen counts as hidden for offlinePrompt, the 401 dialog and
        // PushReceiver.
        isShowing = false;
        activityToast.hide();

        // Only threads that are still alive are interrupted; null entries and finished threads are
        // skipped.
        for (TaskUtil.TaskThread rp : threads) {
            if (rp != null && rp.isAlive()) {
                // Make sure all the threads are released
                rp.interrupt();
            }
        }

        // RootActivity never registers the receiver in onResume, so it skips unregistering too.
        // For other screens, the IllegalArgumentException that unregisterReceiver throws for a
        // receiver that is not registered is swallowed.
        if (getClass() != RootActivity.class) {
            try {
                unregisterReceiver(pushReceiver);
            } catch (IllegalArgumentException iae) {
                // If remove receiver twice at some scene...
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d("BaseActivity onResume: " + this.getClass().getSimpleName());
        isShowing = true;
        // RootActivity skips the analytics resume, push registration and the offline prompt.
        if (getClass() != RootActivity.class) {
            try {
                // Analytics failures are only logged, so they cannot stop the resume.
                MobclickAgent.onResume(this);
                TCAgent.onResume(this);
            } catch (Exception e) {
                LogUtils.e(getClass().getSimpleName(), e.getMessage(), e);
            }
            // Paired with the unregister in onPause, so push broadcasts are handled only between
            // resume and pause.
            registerReceiver(pushReceiver, intentFilter);

            // The splash and home timeline screens never show the prompt. offlinePrompt clears
            // HztApp.offlineModePrompted once it decides to show the dialog, so only one screen
            // shows it.
            if (HztApp.offlineModePrompted
                    && getClass() != SplashActivity.class
                    && getClass() != HomeTimelineActivity.class) {
                offlinePrompt();
            }
        }
    }

    /**
     * Subclasses override these four to change the transitions. finish uses the two finish
     * animations and startActivityForResult uses the two start animations.
     */
    protected int getFinishInAnimation() {
        return R.anim.pull_slide_right_in;
    }

    protected int getFinishOutAnimation() {
        return R.anim.pull_slide_right_out;
    }

    protected int getStartInAnimation() {
        return R.anim.pull_slide_left_in;
    }

    protected int getStartOutAnimation() {
        return R.anim.pull_slide_left_out;
    }

    @Override
    public void finish() {
        // The transition must be overridden right after super.finish() for it to apply to this
        // exit.
        super.finish();
        overridePendingTransition(getFinishInAnimation(), getFinishOutAnimation());
    }

    @Override
    public void onBackPressed() {
        // quitDirectly comes from EXTRA_FOREGROUND_NOTIFY in onCreate.
        if (quitDirectly) {
            // quit directly when user pressed "back" bottom
            ExitApp();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
            final Intent data) {
        // A successful re-sign-in is only logged. Every result then goes to super, which lets
        // FragmentActivity pass it on to fragments.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_RE_SIGN_IN:
                    LogUtils.i("Resign in success!");
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /***
     * start activity with title
     */
    public void startActivityWithTitle(Intent intent, String title) {
        // A null title adds no extra, so the next screen's preTitle stays null.
        if (title != null) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        startActivity(intent);
    }

    /***
     * start activity with title
     */
    public void startActivityWithTitle(Intent intent, String title, int pic_id) {
        // if has pic_id,use pic_id,else use title
        if (pic_id > 0) {
            // When pic_id is greater than 0, the title string is not passed at all. When it is 0
            // or negative, such as curTitlePicId's starting -1, the title is used instead.
            intent.putExtra(EXTRA_TITLE_PICID, pic_id);
        } else if (title != null) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every result start in this class passes through here, including
        // startActivityForResultWithTitle and entryCamera. The slide-in animation is applied only
        // after a successful start.
        try {
            super.startActivityForResult(intent, requestCode);
            overridePendingTransition(getStartInAnimation(), getStartOutAnimation());
        } catch (ActivityNotFoundException e) {
            // Example: opening the album with REQUEST_PHOTO_PICKED_WITH_DATA when no app handles
            // the intent shows album_open_failed. Any code not listed shows a fixed English text.
            if (requestCode == REQUEST_PHOTO_PICKED_WITH_DATA) {
                Toast.makeText(this, R.string.album_open_failed,
                        Toast.LENGTH_LONG).show();
            } else if (requestCode == REQUEST_CAMERA_WITH_DATA) {
                Toast.makeText(this, R.string.camera_open_failed,
                        Toast.LENGTH_LONG).show();
            } else if (requestCode == REQUEST_VIEW_MAP) {
                Toast.makeText(
                        this,
                        R.string.timeline_unable_to_start_map_app,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "can't find this activity!",
                        Toast.LENGTH_LONG).show();
            }
            LogUtils.d(String.valueOf(requestCode));
        } catch (RuntimeException e) {
            // Other runtime failures are only logged with the request code, with no toast and no
            // transition.
            LogUtils.d(String.valueOf(requestCode));
        }
    }

    public void startActivityForResultWithTitle(Intent intent,
            int requestCode, String title) {
        if (title != null) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        this.startActivityForResult(intent, requestCode);
    }

    public void startActivityForResultWithTitle(Intent intent,
            int requestCode, String title, int pic_id) {
        // if has pic_id,use pic_id,else use title
        if (pic_id > 0) {
            intent.putExtra(EXTRA_TITLE_PICID, pic_id);
        } else if (title != null) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        this.startActivityForResult(intent, requestCode);
    }

    protected void offlinePrompt() {
        // All four conditions must hold: the screen is visible, there is no network, an account is
        // signed in, and that account is not a demo.
        if (isShowing && !ConnectivityUtil.isNetworkAvailable()
                && AccountDao.getCurrent() != null
                && !AccountDao.getCurrent().isDemo()) {
            // The flag is cleared before the dialog is shown, so later screens do not prompt again
            // even if showing fails.
            HztApp.offlineModePrompted = false;
            try {
                UiUtils.showDialog(
                    BaseActivity.this,
                    BaseActivity.this
                            .getString(R.string.alert_offline_title),
                    this.getString(R.string.alert_offline_message),
                    R.string.app_ok,
                    new AppDialog.OnClickListener() {

                        @Override
                        public void onDialogClick(int nButtonId) {
                            // do nothing
                        }
                    }
                );
            } catch (Exception e) {
                // 可能会被鬼畜的 禁止了描画
            }
        }
    }

    /**
     * on exception callback function.
     *
     * @param key
     *            error code
     * @param ve
     * @param customErrorMsgId -1 means could use original message from error
     *                         or server, message string id if want to use customized error.
     */
    public void onException(int key, HztException ve, int customErrorMsgId) {
        // Starts at the generic message. The branches below may overwrite it, and -1 means the
        // exception's own text will be used.
        int errorDescriptionId = R.string.err_generic_error_message;

        switch (key) {
            // For 401, only a visible screen shows the dialog, so a background screen shows
            // nothing. Its OK button opens SignInActivity with the current account string and
            // waits for REQUEST_RE_SIGN_IN.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                if (isShowing) {
                    UiUtils.showDialog(
                        BaseActivity.this,
                        BaseActivity.this
                                .getString(R.string.alert_unauthorized_title),
                        this.getString(R.string.alert_unauthorized_message),
                        R.string.app_ok,
                        new AppDialog.OnClickListener() {

                            @Override
                            public void onDialogClick(int nButtonId) {
                                if (nButtonId == DialogInterface.BUTTON_POSITIVE) {
                                    Intent intent = new Intent(
                                            BaseActivity.this,
                                            SignInActivity.class);
                                    Account curAcc = AccountDao.getCurrent();
                                    if (curAcc != null) {
                                        intent.putExtra(EXTRA_STRING,
                                                curAcc.accountString);
                                    }
                                    startActivityForResult(intent,
                                            REQUEST_RE_SIGN_IN);
                                }

                            }
                        }
                    );
                }
                break;
            // Generic failures get a short toast and are then reported through UmengAnalyticsUtil.
            // A failed report is only logged.
            case HztException.UNKNOWN_NETWORK_ERROR:
            case HztException.UNKNOWN_ERROR:
                activityToast.show(
                        errorDescriptionId = R.string.err_generic_error_message,
                        Toast.LENGTH_SHORT);
                try {
                    UmengAnalyticsUtil.errorReport(ve);
                } catch (Exception e) {
                    LogUtils.d("Umeng report failed.");
                }
                break;
            case HztException.IO_SAVE_FILE_EXCEPTION:
                activityToast.show(
                        errorDescriptionId = R.string.err_save_file_failed,
                        Toast.LENGTH_SHORT);
                break;
            // A cancelled task only logs, and the user sees nothing.
            case HztException.STATUS_CANCELED:
                LogUtils.d("Task Aborted");
                break;

            default:
                // Keys in the inclusive range from NETWORK_ERROR to NETWORK_ERROR_END switch to
                // the network message. ve must not be null in this branch, because getVellaMessage
                // is called on it directly.
                if (key >= HztException.NETWORK_ERROR && key <= HztException.NETWORK_ERROR_END) {
                    errorDescriptionId = R.string.err_generic_network_exception;
                }

                String errorMessage = ve.getVellaMessage();
                if (errorMessage != null && errorMessage.length() > 0) {
                    // A non-empty message from the exception takes priority over both generic ids.
                    errorDescriptionId = -1; // means could use original message
                }

                // Final priority: customErrorMsgId above 0, then a non-empty message, then the
                // network or generic id. Example: a network key with message "timeout" and
                // customErrorMsgId -1 shows "timeout", while the same call with a positive
                // resource id shows that resource.
                if (customErrorMsgId > 0) {
                    errorDescriptionId = customErrorMsgId;
                }

                if (errorDescriptionId > 0) {
                    activityToast.show(errorDescriptionId,
                            Toast.LENGTH_SHORT);
                } else {
                    if (errorMessage != null && errorMessage.length() > 0) {
                        activityToast
                                .show(errorMessage, Toast.LENGTH_SHORT);
                    } else {
                        activityToast.show(
                                R.string.err_generic_error_message,
                                Toast.LENGTH_SHORT);
                    }
                }
        }
    }

    public void ExitApp() {
        // If RootActivity is already in the task, CLEAR_TOP with SINGLE_TOP brings it to the
        // front, closes every screen above it and delivers this intent to it without recreating
        // it. EXTRA_FLAG is set to true on the intent.
        Intent intent = new Intent(HztApp.context, RootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_FLAG, true);
        startActivity(intent);
        finish();
        // Zero animations replace the slide-out that finish() has just set, so leaving the app
        // shows no transition.
        overridePendingTransition(0, 0);
        // Then the app is marked as in the background and ImageLoader is cleared.
        HztApp.setBackground();
        releaseMemory();
    }

    /**
     * release the memory when user press back to exit the app
     */
    private void releaseMemory() {
        ImageLoader.clear();
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void registerThread(TaskUtil.TaskThread rp) {
        // Duplicates are kept. A thread added twice is interrupted twice on pause, which has no
        // further effect.
        this.threads.add(rp);
    }

    /**
     * get the parent activity if there is one, otherwise this activity
     * 
     * @return parent activity
     */
    public Activity getActivityParent() {
        // getParent() is non-null only when this activity is embedded in a host activity. Dialogs
        // and inflaters then use the host as their context.
        return this.getParent() != null ? this.getParent() : this;
    }

    public void startProgressBar(int message, XThread thread) {
        startProgressBar(message, thread, true);
    }

    /**
     * synchronized, so callers on different threads cannot interleave their writes to message,
     * thread and isCancelable. The dialog itself must still be shown from the UI thread.
     */
    public synchronized void startProgressBar(int message, XThread thread,
            boolean isCancelable) {
        // show progress bar
        this.message = message;
        this.thread = thread;
        this.isCancelable = isCancelable;

        try {
            // dialogId is set before showDialog, so closeProgressBar targets this dialog. A
            // failure here is only logged and dialogId keeps this value.
            this.dialogId = COMMON_DIALOG_IDENTITY;
            // The first show calls onCreateDialog, which reads the fields set above.
            // closeProgressBar removes the dialog, so the next show builds a new one and picks up
            // a changed message.
            this.showDialog(COMMON_DIALOG_IDENTITY);
        } catch (Exception e) {
            LogUtils.e("aa","aaaaaaaaaaaaaaaaaaaaa");
        }

    }

    public synchronized void setProgressBarThread(XThread thread) {
        // Lets a caller start the bar first and attach the worker later. The back-key listeners
        // read this field when back is pressed, so the latest thread set here is the one
        // interrupted.
        this.thread = thread;
    }

    public synchronized void closeProgressBar() {

        try {
            // -1 marks a failed start or a failed removal, and then nothing is removed.
            if (dialogId != -1) {
                // removeDialog drops the managed dialog, so the next showDialog for this id calls
                // onCreateDialog again.
                this.removeDialog(dialogId);
                // progressDialog is nulled even when the removed dialog was the round one;
                // roundProgressBar keeps its reference.
                progressDialog = null;
            }

        } catch (Exception e) {
            LogUtils.d("closeProgressBar", "Dialog is not present");
            // If removal throws, dialogId is reset, so later closes do nothing until a new start
            // sets it.
            dialogId = -1;
        }

    }

    public void setProgressBarProgress(int progress) {
        int max;
        if (progressDialog != null) {
            max = progressDialog.getMax();
            // Clamps into [0, max] for each bar that exists. Example: the horizontal dialog has
            // max 100, so 130 becomes 100 and -5 becomes 0. The clamped value carries into the
            // round bar's check, which clamps again against that bar's own max.
            if (progress < 0) {
                progress = 0;
            } else {
                if (progress > max) {
                    progress = max;
                }
            }
            progressDialog.setProgress(progress);
        }

        if(roundProgressBar != null){
            max = roundProgressBar.getMax();
            if (progress < 0) {
                progress = 0;
            } else {
                if (progress > max) {
                    progress = max;
                }
            }
            roundProgressBar.setProgress(progress);
        }
    }

    public synchronized void startRoundProgressBar
            (int message, XThread thread) {
        // show progress bar
        this.message = message;
        this.thread = thread;
        // Always cancelable with back, while startProgressBar's three-argument form lets the
        // caller choose.
        this.isCancelable = true;

        try {
            // On failure dialogId becomes -1, so closeProgressBar skips removal.
            dialogId = DIALOG_ID_VIDEO_SAVING;
            this.showDialog(DIALOG_ID_VIDEO_SAVING);
        } catch (Exception e) {
            dialogId = -1;
        }
    }

    public synchronized void startHorizontalProgressBar
            (int message, XThread thread) {
        // show horizontal progress bar
        this.message = message;
        this.thread = thread;
        this.isCancelable = true;

        try {
            // Horizontal style with max 100, driven by setProgressBarProgress.
            dialogId = COMMON_DIALOG_PROGRESSBAR_IDENTITY;
            this.showDialog(COMMON_DIALOG_PROGRESSBAR_IDENTITY);
        } catch (Exception e) {
            dialogId = -1;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Builds only the three progress dialogs. Any other id returns super's result, so
        // subclasses must build their own dialogs.
        if (id == DIALOG_ID_VIDEO_SAVING){
            return getRoundProgressBarDialog();
        }
        else if (id == COMMON_DIALOG_IDENTITY
                || id == COMMON_DIALOG_PROGRESSBAR_IDENTITY) {
            return getProgressBarDialog(id);
        }
        return super.onCreateDialog(id);

    }

    /**
     * round progress bar dialog
     * */
    private Dialog getRoundProgressBarDialog() {

        // Inflates timeline_down_video, which must contain the roundProgressBar and video_message
        // views. The layout is inflated with no parent, so its root layout params are not applied.
        LayoutInflater inflater = LayoutInflater
                .from(this.getActivityParent());
        View view = inflater.inflate(
                R.layout.timeline_down_video, null);

        roundProgressBar = (RoundProgressBar) view.findViewById(
                R.id.roundProgressBar);

        TextView view_message = (TextView) view.findViewById(
                R.id.video_message);
        // message 0 means none was given, and the processing text is shown instead.
        view_message.setText(getString(message != 0 ? message
                : R.string.processing_refresh));

        // Max 100 matches the horizontal dialog, so callers can pass the same percentage to
        // setProgressBarProgress for either bar.
        roundProgressBar.setMax(100);

        AlertDialog alertDialog = new KAlertDialog.Builder(this.getActivityParent())
        .setView(view)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                boolean isHamdled = false;

                // Back cancels only when isCancelable is true. The dialog is then removed, and the
                // thread is interrupted if it exists and is not already cancelled. Returning false
                // for other keys leaves them to the dialog's own handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && isCancelable) {
                    closeProgressBar();

                    if (thread != null && !thread.isCancelled()) {
                        thread.interrupt();
                    }

                    isHamdled = true;
                } else {
                    isHamdled = false;
                }
                return isHamdled;
            }

        }).create();

        // Touching outside does not dismiss it, so back through the listener is the only way out
        // for the user.
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    /**
     * spinner or horizontal progress bar
     * */
    private Dialog getProgressBarDialog(int id) {

        // Stored in progressDialog so setProgressBarProgress can reach it.
        progressDialog = new ProgressDialog(
                this.getActivityParent());

        // COMMON_DIALOG_IDENTITY gives a spinner. The only other id routed here gives a horizontal
        // bar with max 100.
        if (id == COMMON_DIALOG_IDENTITY) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
        }

        progressDialog.setMessage(getString(message != 0 ? message
                : R.string.processing_refresh));
        // With setCancelable(false) the framework does not cancel on back. The dialog then closes
        // only through the key listener below, and only when isCancelable is true.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                boolean isHamdled = false;

                if (keyCode == KeyEvent.KEYCODE_BACK && isCancelable) {
                    closeProgressBar();

                    if (thread != null && !thread.isCancelled()) {
                        thread.interrupt();
                    }

                    isHamdled = true;
                } else {
                    isHamdled = false;
                }
                return isHamdled;
            }

        });
        progressDialog.setCanceledOnTouchOutside(false);

        return progressDialog;
    }

    public void showDialogEx(int dialogid) {
        try {
            // Same as showDialog, except that any exception is dropped.
            this.showDialog(dialogid);
        } catch (Exception e) {
            // do nothing
        }
    }

    public void entryCamera(int flag, int videoLengthLimitationType) {
        // The flag and the length-limitation type go to CameraActivity. The result returns under
        // REQUEST_CAMERA_WITH_DATA, and if the activity is missing, the camera failure toast is
        // shown.
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra(EXTRA_FLAG, flag);
        //Add type to control maxVideoLength
        intent.putExtra(
            "com.torlaren.minhang.camera_activity.length_limitation",
            videoLengthLimitationType
        );
        // curTitlePicId is -1 unless a screen sets it, so by default curTitle is passed as the
        // title.
        this.startActivityForResultWithTitle(
                intent, REQUEST_CAMERA_WITH_DATA,
                this.curTitle, this.curTitlePicId);
    }

    /**
     * send sms to target phone number and handle send sms failure
     */
    public void sendSMSTo(String number) {
        // Null or empty numbers do nothing. Example: "12345" becomes smsto:12345 and opens a
        // compose screen; if no app handles it, the failure toast appears.
        if (number != null && number.length() > 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("smsto:" + number));
                startActivity(intent);
            } catch (Exception e) {
                activityToast.show(R.string.send_sms_fail,
                        Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * make call to target number and handle call failure
     *
     * @param number
     */
    public void dialTo(String number) {
        // ACTION_DIAL only opens the dialer with the number filled in. It does not place the call
        // and needs no call permission.
        if (number != null && number.length() > 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                        + number));
                startActivity(intent);
            } catch (Exception e) {
                activityToast.show(R.string.call_fail,
                        Toast.LENGTH_LONG);
            }
        }
    }

    protected boolean cleanCache() {
        // The time of the last clean is kept in preferences. The default of 0 makes the difference
        // exceed a week, so the first call starts a clean.
        long setting = HztApp.preferences.getLong(
                "com.torlaren.minhangdev.cache_clean_timestamp", 0);
        final long current = System.currentTimeMillis();
        // Example: if the last clean was 8 days ago, current - setting is above WEEK_IN_MILLIS
        // (604,800,000 ms) and a clean starts. At 6 days nothing happens and false is returned.
        if (current - setting > DateUtils.WEEK_IN_MILLIS) {
            // The timestamp is written only when the listener reports completion, so a clean that
            // never finishes is tried again on the next call. current was captured before the
            // start, so the stored value is the start time.
            TaskUtil.TaskThread task = StorageCleanHelper.cleanOldCachedFiles(0,
                    new StorageCleanHelper.OnStorageCleanedListener() {

                        @Override
                        public void onStorageCleaned() {
                            HztApp.preferences
                                    .edit()
                                    .putLong(
                                            "com.torlaren.minhangdev.cache_clean_timestamp",
                                            current).commit();
                        }
                    });
            // true means a clean was started, not that it has finished.
            if (task != null) {
                return true;
            }
        }
        return false;
    }

    protected boolean checkStorageSpace() {
        // cleanCache runs first. If it starts a clean, the full-storage check is skipped and false
        // is returned. The low-storage notification is posted, and true returned, only when no
        // clean started and storage is nearly full.
        if (!cleanCache() && StorageUtil.isStorageNearlyFull()) {
            NotificationUtil.showStorageRunningLowNotification();
            return true;
        } else {
            return false;
        }

    }

    public DefaultCallBack getDefaultCallBack(Handler returnHandler) {
        // Anonymous subclass with an empty execute, for callers that only need the forwarding
        // methods and the handler.
        return new DefaultCallBack(returnHandler) {
            @Override public void execute(Object[] arg) {
            }
        };
    }

    /**
     * Swallows exceptions thrown while dispatching touch events.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // If dispatch throws, the event is reported as consumed by returning true, so nothing else
        // handles it.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            //swallow
        }
        return true;
    }

    /**
     * Used by isValid: 11 characters, a 1 followed by ten digits. Example: "10000000000" matches,
     * while "20000000000" has the right length but fails.
     */
    private String expression = "1[0-9]{10}";
    private Dialog mDialog401;

    public boolean isValidMobile(final EditText editor, final int targetType) {
        // Passes on length alone; unlike isValid, it does not match the text against expression.
        boolean valid = false;
        Editable text = editor.getText();
        if (text != null && text.length() > 0) {
            final String destString = text.toString();
            if (destString.length() != 11) {
                // A wrong length shows an alert whose OK returns focus to the editor and selects
                // its text.
                showAlertDialog(getString(R.string.security_bind_mobile_invalid_length), editor);
            } else {
                valid = true; //just skip number-prefix checking.
            }
        } else {
            // An empty field shows a hint chosen by targetType: TYPE_EMAIL gets the email hint and
            // any other value gets the mobile hint. OK on that dialog does nothing, and false is
            // returned.
            int hintResId = (targetType == TYPE_EMAIL) ? R.string.security_bind_editor_hint_email : R.string.security_bind_editor_hint_mobile;
            UiUtils.showDialog(this, "提示", getString(hintResId), R.string.app_ok, new AppDialog.OnClickListener() {

                @Override
                public void onDialogClick(int nButtonId) {
                    // do nothing now
                }
            });
        }

        return valid;
    }

    public void reInput(final EditText editor) {
        // Focus comes before showSoftInput, which acts on the focused view. selectAll lets the
        // next input replace the rejected value.
        editor.requestFocus();
        editor.selectAll();
        InputMethodManager inputman = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputman.showSoftInput(editor, 0);
    }

    public void showAlertDialog(String message, final EditText editorToFocus) {
        UiUtils.showDialog(this, "提示", message, R.string.app_ok,
        new AppDialog.OnClickListener() {

            @Override
            public void onDialogClick(int nButtonId) {
                // Only the positive button moves focus back to the editor.
                if (nButtonId == DialogInterface.BUTTON_POSITIVE) {
                    reInput(editorToFocus);
                }
            }
        });
    }

    /**
     * check validation of mobile number and smsCode
     *
     * @param editText              mobile editText
     * @param targetType            target type
     * @param needSmsCode           whether need sms code
     * @param smsCodeEditText       sms vertify code editText
     */
    public boolean isValid(final EditText editText, final int targetType, boolean needSmsCode,
                    final EditText smsCodeEditText) {
        boolean valid = false;
        Editable text = editText.getText();
        if (text != null && text.length() > 0) {
            final String destString = text.toString();
            // For the email type, the whole text must match REG_EMAIL.
            if (targetType == TYPE_EMAIL) {
                if (!destString.matches(REG_EMAIL)) {
                    showAlertDialog(getString(R.string.common_email_invalid), editText);
                } else {
                    valid = true;
                }
            } else {
                // With needSmsCode set, the mobile number is not checked here; only the code field
                // must be non-empty.
                if (needSmsCode) {
                    valid = validCode(smsCodeEditText);
                } else {
                    // Length is checked before the pattern, so its message comes first: "12345"
                    // gets the length alert, while "20000000000" passes length and gets the number
                    // alert.
                    if (destString.length() != 11) {
                        showAlertDialog(getString(R.string.security_bind_mobile_invalid_length), editText);

                    } else {
                        if (!destString.matches(expression)) {
                            showAlertDialog(getString(R.string.security_bind_mobile_invalid_number), editText);
                        } else {
                            valid = true;
                        }
                    }
                }

            }

        } else {
            int hintResId = (targetType == TYPE_EMAIL) ? R.string.security_bind_editor_hint_email : R.string
                    .security_bind_editor_hint_mobile;
            UiUtils.showDialog(this, "提示", getString(hintResId), R.string.app_ok, new AppDialog.OnClickListener() {
                @Override
                public void onDialogClick(int nButtonId) {
                    //do nothing now
                }
            });
        }

        return valid;
    }

    /**
     * check validation of verify code
     *
     * @param editText  verify code editText
     * @return whether valid
     */
    public boolean validCode(EditText editText) {
        boolean valid = false;
        Editable editable = editText.getText();
        // Any non-empty code passes; its content and length are not checked.
        if (editable != null && editable.length() > 0) {
            valid = true;
        } else {
            showAlertDialog(getString(R.string.security_bind_input_code), editText);
        }
        return valid;
    }

    public void insertEndOfLine(EditText editor) {
        // Only a focused editor is changed; otherwise the call does nothing.
        if (editor.isFocused()) {
            // With a selection, sStart is less than sEnd and the newline replaces the selected
            // text. With only a cursor the two are equal and the newline is inserted there.
            int sStart = editor.getSelectionStart();
            int sEnd = editor.getSelectionEnd();
            LogUtils.d(
                    "PublishExpression",
                    String.format(
                            "insertEndOfLine ENTER sStart = %d sEnd = %d",
                            sStart, sEnd));

            // insert into the current cursor position
            Editable sb = editor.getText();

            // Every ImageSpan in the text is removed before the newline goes in, so images shown
            // inline revert to their underlying characters.
            if(sb instanceof Spannable)
            {
                Spannable spanned = (Spannable)sb;
                ImageSpan [] spans = spanned.getSpans( 0, sb.length(), ImageSpan.class);
                for (ImageSpan span : spans) {
                    spanned.removeSpan(span);
                }
            }
            sb.replace(sStart, sEnd, "\n");
            // setText with the edited Editable resets the selection, so the cursor is placed again
            // below.
            editor.setText(sb);

            // sets the cursor position of the sub-beds behind it
            int cPos = sStart + 1;
            // The cursor goes just after the new newline; for example, sStart 4 gives 5. If that
            // position is out of range, the cursor falls back to sStart.
            try {
                editor.setSelection(cPos);
            } catch (IndexOutOfBoundsException ioob) {
                // it should happen only at backspace
                editor.setSelection(sStart);
            }
        }
    }

    /**
     * Hook for subclasses. Returning true makes PushReceiver abort the ordered broadcast, so
     * lower-priority receivers do not get it; the default false lets it continue.
     */
    protected boolean onNotificationReceived(PushNotification message) {
        return false;
    }

    /**
     * Set to false in onCreate and to true in onDestroy.
     */
    private boolean destroyed = false;

    public boolean hasDestroyed() {
        return destroyed;
    }

    @Override
    public void showProgressLayer(String text) {
        // Each of the four layer methods forwards to the delegate only while the activity is not
        // destroyed, so late calls after onDestroy are ignored.
        if (!hasDestroyed()) {
            delegate.showProgressLayer(text);
        }
    }

    @Override
    public void closeProgressLayer() {
        if (!hasDestroyed()) {
            delegate.closeProgressLayer();
        }
    }

    @Override
    public void showLoadingLayer() {
        if (!hasDestroyed()) {
            delegate.showLoadingLayer();
        }
    }

    @Override
    public void closeLoadingLayer() {
        if (!hasDestroyed()) {
            delegate.closeLoadingLayer();
        }
    }

    /**
     * Registered only between onResume and onPause, and only for screens other than RootActivity.
     */
    private class PushReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d("PushReceiver received: " + intent);
            // Acts only on the notification action, only on a broadcast not already aborted, and
            // only while the screen is visible. getAbortBroadcast and abortBroadcast apply to
            // ordered broadcasts.
            if (NotificationUtil.INTENT_ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction()) && !getAbortBroadcast()
                    && isShowing()) {
                PushNotification message = (PushNotification) intent
                        .getSerializableExtra(NotificationUtil.EXTRA_ACTION_NOTIFICATION_RECEIVED);
                // A missing payload is skipped. Otherwise the subclass decides whether the
                // broadcast stops here.
                if (message != null) {
                    if (onNotificationReceived(message)) {
                        abortBroadcast();
                    }
                }
            }
        }

    }

    /**
     * Interface given to background work for posting to a Handler, showing progress, starting
     * screens, and showing toasts and dialogs. DefaultCallBack implements it on top of
     * BaseActivity.
     */
    public static interface CallBack {

        void execute(Object[] arg);

        /**
         * When closeProgressBar is true, the progress dialog is closed before the message is
         * posted.
         */
        void sendMessage(Message msg, boolean closeProgressBar);

        void startProgressBar(int message, XThread thread);

        void startActivity(Class<?> toActivity, Bundle bundle);

        void startActivityForResult(Class<?> toActivity, Bundle bundle,
                int requestCode);

        void toastShortText(String text);

        void toastShortText(int resId);

        /**
         * May return null when no handler backs the implementation.
         */
        Message obtainMessage();

        void startActivity(Intent intent);

        CharSequence getTitle();

        AlertDialog showDialog(String title, int textViewResourceId,
                CharSequence[] objects, DialogInterface.OnClickListener listener);

        void closeProgressBar();

        /**
         * DefaultCallBack's version shows a dialog when storage is nearly full. The activity's own
         * checkStorageSpace instead posts a notification and returns a boolean.
         */
        void checkStorageSpace();

    }

}
