/*
 * Runs the settings screen. onCreate loads the current profile, binds the rows and wires their
 * clicks. Each onResume re-registers the update listener, sets the new-version badge and measures
 * the caches again. Most row clicks report the event through HztApp.clickEReport and then start
 * the matching activity. The cache row instead opens the inner CacheClearPopup, which reads the
 * three size fields, so reCalculateCacheSize must have filled them first. Cleaning runs on a task
 * thread, and its callback closes the progress bar and measures again so the total label matches
 * what is left on disk.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.system.AudioManager;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.VideoManager;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.FileUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.StorageCleanHelper;
import com.torlaren.minhang.yuan.util.SystemUtil;
import com.torlaren.minhang.yuan.util.UmengUpdateUtil;
import com.torlaren.minhang.yuan.views.AnimatedRelativeLayout;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;

public class SettingInfoActivity extends BaseActivity implements View.OnClickListener,UmengUpdateListener {
    private TextView mTvTitle;
    /**
     * Read only in onCreate; its id goes to the timeline screen and the object itself to the
     * feedback screen.
     */
    private Profile profile;
    private RelativeLayout mBackContainer;

    private View onLineCustomerServices;
    private View settingView;
    private View versionUpdateview;
    private View aboutWeView;
    private View mChangeAccount;
    /**
     * Static, so every instance shares it; onResume registers this object with UmengUpdateAgent,
     * not the activity.
     */
    private static UmengUpdateUtil.UpdateListener mUpdateListener = new UmengUpdateUtil.UpdateListener();
    /**
     * New-version badge, shown or hidden both from checkeUpdate on resume and from
     * onUpdateReturned.
     */
    private View updateNew;
    private View mFeedBack;
    private View mAccountSecurity;
    private View mClearCache;
    private TextView mVersionCode;

    private TextView mAllCacheSize;
    /**
     * Byte totals of the image, video and audio cache directories, filled by initCacheSize; a
     * directory that cannot be measured counts as 0 so the sum stays usable.
     */
    private long imageCacheSize;
    private long videoCacheSize;
    private long audioCacheSize;

    /**
     * Built with the activity, but its views are looked up only in initViews; show or setCacheSize
     * before that would dereference null fields.
     */
    private CacheClearPopup mCacheClearPopup = new CacheClearPopup();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_info_activity);
        // Assigned only here, so changes made to the profile in other screens are not seen until
        // the activity is recreated.
        profile = ProfileDao.getCurrent();
        // setViews must run before initLisen, because initLisen attaches listeners to the views
        // setViews looks up.
        setViews();
        initLisen();

        // Needs setContentView to have run, since initViews finds the popup inside the inflated
        // layout.
        mCacheClearPopup.initViews();
    }

    private void setViews() {
        onLineCustomerServices = findViewById(R.id.more_online_service);
        // Hidden at start, yet initLisen still attaches the shared listener, so its onClick branch
        // runs only if the row is shown again.
        onLineCustomerServices.setVisibility(View.GONE);

        settingView = findViewById(R.id.more_notice_manage);

        versionUpdateview = findViewById(R.id.more_version_update);

        aboutWeView = findViewById(R.id.more_about_us);

        mChangeAccount = findViewById(R.id.more_change_account);

        updateNew = findViewById(R.id.icon_update_new);

        mFeedBack = findViewById(R.id.more_feedback_submit);
        mTvTitle = (TextView) findViewById(R.id.title_bar_name);

        mAccountSecurity = findViewById(R.id.more_account_suecurity);

        mClearCache = findViewById(R.id.more_clear_cache);

        mAllCacheSize = (TextView) findViewById(R.id.cache_number);

        mTvTitle.setText(R.string.more_setting);

        // 返回
        mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
        mBackContainer.setVisibility(View.VISIBLE);
        ImageView mBackArrow = (ImageView)findViewById(R.id.btn_back_img);
        mBackArrow.setVisibility(View.VISIBLE);
        TextView mBackLabel = (TextView)findViewById(R.id.back_label_text);
        mBackLabel.setText("我");

        mVersionCode = (TextView) findViewById(R.id.current_version_code);

        // Fills the version_code pattern with the app's version name; a pattern with one %s
        // placeholder gets the name put in its place.
        mVersionCode.setText(String.format(getString(R.string.version_code),
                SystemUtil.getCurrentVersionName()));

    }

    private void initLisen() {

        // All rows share this activity as listener, and onClick tells them apart by view id.
        onLineCustomerServices.setOnClickListener(this);

        settingView.setOnClickListener(this);

        versionUpdateview.setOnClickListener(this);

        aboutWeView.setOnClickListener(this);

        mChangeAccount.setOnClickListener(this);

        mFeedBack.setOnClickListener(this);

        mAccountSecurity.setOnClickListener(this);

        mClearCache.setOnClickListener(this);

        // title bar
        mBackContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Each directory is measured in its own try block, so an unreadable image directory still lets
     * audio and video be measured; the failing one is logged and set to 0.
     */
    private void initCacheSize() {
        File imageDir = new File(DownloadedImageManager.getInstance()
                .getCacheDirectory());
        File audioDir = new File(AudioManager.getInstance().getCacheDirectory());
        File videoDir = new File(VideoManager.getInstance().getCacheDirectory());
        try {
            imageCacheSize = FileUtil.getDirectorySize(imageDir);
        } catch (Exception e) {
            LogUtils.e("SettingInfoActivity", e.getMessage(), e);
            imageCacheSize = 0;
        }
        try {
            audioCacheSize = FileUtil.getDirectorySize(audioDir);
        } catch (Exception e) {
            LogUtils.e("SettingInfoActivity", e.getMessage(), e);
            audioCacheSize = 0;
        }
        try {
            videoCacheSize = FileUtil.getDirectorySize(videoDir);
        } catch (Exception e) {
            LogUtils.e("SettingInfoActivity", e.getMessage(), e);
            videoCacheSize = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TCAgent.onPageStart(this, "SettingInfoActivity");
        UmengUpdateAgent.setUpdateListener(mUpdateListener);
        // The badge is worked out again from checkeUpdate on every resume, not kept from the last
        // update callback.
        boolean checkeUpdate = UmengUpdateUtil.checkeUpdate();
        if (checkeUpdate) {
                updateNew.setVisibility(View.VISIBLE);
        } else {
            updateNew.setVisibility(View.GONE);
        }

        // Measured on every resume, on the UI thread, so files added or removed while other
        // screens were open show up in the total.
        reCalculateCacheSize();

    }

    private void reCalculateCacheSize() {
        initCacheSize();
        // The label shows one summed figure; for example 2097152 image bytes, 1048576 audio bytes
        // and 0 video bytes pass 3145728 to formatFileSize.
        mAllCacheSize.setText(FileUtil.formatFileSize(imageCacheSize + audioCacheSize + videoCacheSize));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the onPageStart call in onResume, so each visit is timed from resume to
        // pause.
        TCAgent.onPageEnd(this, "SettingInfoActivity");
    }

    @Override
    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
        // Any status other than 0 hides the badge.
        switch (updateStatus) {
            case 0: // has update
                updateNew.setVisibility(View.VISIBLE);
                break;
            default:
                updateNew.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view's id picks the branch; an id that matches no case does nothing.
        switch (v.getId()) {
            case R.id.re_right_btn_container:
                // 设置
                Intent intent_setting = new Intent(SettingInfoActivity.this, SettingInfoActivity.class);
                startActivity(intent_setting);
                break;
            case R.id.more_change_account:
                // 跳转到账户管理也面
                HztApp.clickEReport(getString(R.string.more_change_account));
                Intent intent_changeAccount = new Intent();
                intent_changeAccount.setClass(SettingInfoActivity.this, AccountManageActivity.class);
                startActivity(intent_changeAccount);
                break;
            case R.id.more_notice_manage:
                // 跳转到设置界面
                HztApp.clickEReport(getString(R.string.more_setting));
                Intent it = new Intent(this, SettingNotifyActivity.class);
                startActivity(it);
                break;

            case R.id.more_account_suecurity:
                // 账户安全
                HztApp.clickEReport(getString(R.string.account_security));
                Intent intent_suecrity = new Intent(this, SecurityActivity.class);
                intent_suecrity.putExtra("com.torlaren.minhang.yuan.Type", 6);
                startActivity(intent_suecrity);
                break;
            case R.id.more_online_service:
                // 校园官方秘书点击
                HztApp.clickEReport(getString(R.string.more_online_service));
                Intent intent = new Intent();
                intent.setClass(SettingInfoActivity.this, UserTimelineActivity.class);
                // The timeline screen gets the secretary id from AccountDao, a source tag and the
                // current profile id, which would fail if profile were null.
                intent.putExtra("com.torlaren.minhang.yuan.String", AccountDao.secretaryId);
                intent.putExtra("com.torlaren.minhang.yuan.ACT", "MroeActFrom");
                intent.putExtra("com.torlaren.minhang.yuan.Int", profile.id);
                startActivity(intent);
                break;
            case R.id.more_clear_cache:
                // Passes the sizes from the last resume or clean, not freshly measured ones; the
                // order is image, video, audio, matching setCacheSize.
                mCacheClearPopup.setCacheSize(imageCacheSize, videoCacheSize, audioCacheSize);
                mCacheClearPopup.show();
                break;
            case R.id.more_feedback_submit:
                // 意见反馈
                HztApp.clickEReport(getString(R.string.more_feedback_submit));
                Intent intent_feedback = new Intent(this, MyFeedBackActivity.class);
                // The whole profile object is sent in the intent.
                intent_feedback.putExtra("com.torlaren.minhang.yuan.profile_edit.profile", profile);
                startActivity(intent_feedback);
                break;

            case R.id.more_version_update:
                // 版本更新
                HztApp.clickEReport(getString(R.string.more_version_update));
                UmengUpdateUtil.update(this, false, 0);
                break;

            case R.id.more_about_us:
                // 关于我们
                HztApp.clickEReport(getString(R.string.more_about_us));
                startActivity(new Intent(this, AboutHZTActivity.class));
                break;
        }
    }

    /**
     * Overlay panel that lets the user tick which caches to delete. It stays in the activity's
     * layout the whole time and is toggled with show and hide, not built anew each time.
     */
    private class CacheClearPopup {

        private View mContainer;
        private CheckBox mClearCheckImage;
        private CheckBox mClearCheckVideo;
        private CheckBox mClearCheckAudio;
        private TextView mImageSize;
        private TextView mVideoSize;
        private TextView mAudioSize;

        private AnimatedRelativeLayout mClearCacheContainer;

        /**
         * Wraps each formatted size in parentheses next to its checkbox; it only changes labels
         * and leaves the checkbox states alone.
         */
        public void setCacheSize(long imageCacheSize, long videoCacheSize,
                                 long audioCacheSize) {
            mImageSize.setText("(" + FileUtil.formatFileSize(imageCacheSize) + ")");
            mVideoSize.setText("(" + FileUtil.formatFileSize(videoCacheSize) + ")");
            mAudioSize.setText("(" + FileUtil.formatFileSize(audioCacheSize) + ")");
        }

        private void initViews() {
            // pop-up variable
            mContainer = findViewById(R.id.clean_cache_popup);
            // swallow clicks on the overlay
            mContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });

            // The animated panel sits inside the overlay; the checkboxes, size labels and buttons
            // are all looked up under it.
            mClearCacheContainer = (AnimatedRelativeLayout) mContainer.findViewById(R.id.container);

            mClearCheckImage = (CheckBox) mClearCacheContainer.findViewById(R.id.clean_cache_checkbox_image);
            mClearCheckVideo = (CheckBox) mClearCacheContainer.findViewById(R.id.clean_cache_checkbox_video);
            mClearCheckAudio = (CheckBox) mClearCacheContainer.findViewById(R.id.clean_cache_checkbox_audio);

            mImageSize = (TextView) mClearCacheContainer.findViewById(R.id.cache_image_size);
            mVideoSize = (TextView) mClearCacheContainer.findViewById(R.id.cache_video_size);
            mAudioSize = (TextView) mClearCacheContainer.findViewById(R.id.cache_audio_size);
            ImageView btnClose = (ImageView) mClearCacheContainer.findViewById(R.id.btn_close);
            Button btnCancel = (Button) mClearCacheContainer.findViewById(R.id.clean_cache_button_cancel);
            Button btnClean = (Button) mClearCacheContainer.findViewById(R.id.clean_cache_button_clean);

            // Close and cancel share one listener that only hides, so nothing is deleted on either
            // path.
            View.OnClickListener closeOnClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hide();
                }
            };
            btnClose.setOnClickListener(closeOnClickListener);
            btnCancel.setOnClickListener(closeOnClickListener);
            btnClean.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 1 = image, 2 = audio, 4 = video
                    int flag = 0;
                    // With no box ticked, no cleaning starts and the popup just hides.
                    if (mClearCheckImage.isChecked() || mClearCheckVideo.isChecked() || mClearCheckAudio.isChecked()) {
                        if (mClearCheckImage.isChecked()) {
                            flag |= 1;
                        }
                        if (mClearCheckVideo.isChecked()) {
                            // Bits add up: image and video ticked give 1|4 = 5, and all three give
                            // 7.
                            flag |= 4;
                        }
                        if (mClearCheckAudio.isChecked()) {
                            flag |= 2;
                        }

                        // The callback closes the progress bar and measures again, so the total
                        // label and the fields used by the next popup reflect the deletion.
                        TaskUtil.TaskThread thread = StorageCleanHelper.cleanAllCachedFiles(flag,
                                new StorageCleanHelper.OnStorageCleanedListener() {
                                    @Override
                                    public void onStorageCleaned() {
                                        closeProgressBar();

                                        reCalculateCacheSize();
                                    }
                                });
                        // A progress bar starts only when a worker thread comes back; a null
                        // thread leaves no bar to close.
                        if (thread != null) {
                            startProgressBar(
                                    R.string.storage_cleaning_processing, thread);
                        }
                    }

                    // Hides in every case; cleaning goes on in the background behind the progress
                    // bar.
                    hide();
                }
            });
            // Both layers start hidden, so the popup appears only after show.
            mContainer.setVisibility(View.GONE);
            mClearCacheContainer.setVisibility(View.GONE);

            // Slides in from the bottom on show and fades out on hide.
            mClearCacheContainer.setInAnimation(R.anim.slide_in_from_bottom);
            mClearCacheContainer.setOutAnimation(R.anim.popup_fade_out);

        }

        private void show() {
            // Both the overlay and the panel are made visible before the panel's show call runs
            // its in-animation.
            mContainer.setVisibility(View.VISIBLE);
            mClearCacheContainer.setVisibility(View.VISIBLE);
            mClearCacheContainer.show();

        }

        private void hide() {
            // Hides the overlay before the panel, then calls the panel's hide, which has the
            // fade-out animation.
            mContainer.setVisibility(View.GONE);
            mClearCacheContainer.setVisibility(View.GONE);
            mClearCacheContainer.hide();
        }
    }
}
