/*
 * Builds the settings screen: it loads the current profile, binds each menu row to an action (open
 * another screen, check for updates, or open the cache-clearing popup), and shows the app version.
 * The profile must be loaded before setViews runs, because setMenu reads mProfile.questionsEnabled
 * for the account security row. CacheClearPopup is an inner overlay whose three checkboxes are
 * combined into a bit mask and handed to StorageCleanHelper, with a progress bar shown while the
 * returned thread runs. onResume reloads the profile and rebinds the security row so that row's
 * extra icon follows the current questionsEnabled value.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.StorageCleanHelper;
import com.torlaren.minhang.yuan.util.UmengUpdateUtil;
import com.torlaren.minhang.yuan.views.AnimatedRelativeLayout;
import com.torlaren.minhang.yuan.views.TitleActionBar;

/**
 * Activity of settings.
 */
public class SettingActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * userState value at which updateMasterManagerSchoolTextView fills in and shows the managed
     * school's name.
     */
    private static final int STATE_MASTER = 5;
    private Profile mProfile;
    /**
     * Created with the activity, but its view fields stay null until initViews runs in onCreate,
     * so show or hide must not be called before that.
     */
    private CacheClearPopup mCacheClearPopup = new CacheClearPopup();
    private TitleActionBar mTitleActionBar;
    private TextView tv_orgManage;
    boolean isInSchool = false;
    boolean isApplySchool = false;
    boolean isApplyGrade = false;
    boolean isApplyClass = false;
    boolean isNetErrorHappen = false;
    boolean isClassRelated = false;
    boolean isGreadRelated = false;
    private int userState = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);

        // Setup runs only when the inherited mInitViewFail flag is false.
        if (!mInitViewFail) {
            mProfile = ProfileDao.getCurrent();
            // With no current profile the screen closes instead of building rows, since setMenu
            // dereferences mProfile for the security row.
            if (mProfile == null) {
                finish();
            } else {

                // curTitle is shown in the title bar and passed to every screen launched from here
                // through startActivityWithTitle.
                curTitle = getResources().getString(R.string.set_and_manage);

                setViews();
                mCacheClearPopup.initViews();
            }
        }
    }


    private void setViews() {

        mTitleActionBar = (TitleActionBar) findViewById(R.id.set_ma_qa_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        // Registering this activity as listener routes the bar's button clicks to
        // onActionButtonClicked.
        mTitleActionBar.setTitleActionBar(3, null, R.drawable.ic_menu, curTitle, null);

        // 个人详情
        setMenu(R.id.profile_setting_item, R.string.profile_edit, new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(SettingActivity.this, ProfileEditActivity.class);
                startActivityWithTitle(it, curTitle, 0);
            }
        });

        // 账号安全
        setSecurityItemState();

        setMenu(R.id.sys_notice_setting, R.string.sys_notice_setting, new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(SettingActivity.this, SettingNotifyActivity.class);
                startActivityWithTitle(it, curTitle, 0);
            }
        });
        
        // 清理缓存
        setMenu(R.id.clean_file_cache, R.string.clean_file_cache, new OnClickListener() {

            @Override
            public void onClick(View v) {
                mCacheClearPopup.show();
            }
        });

        // 系统升级
        setMenu(R.id.sys_update, R.string.settings_item_check_update, new OnClickListener() {

            @Override
            public void onClick(View v) {
                UmengUpdateUtil.update(SettingActivity.this, false, 0L);
            }
        });
        
        // 关于
        setMenu(R.id.about, R.string.about, new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.Type", 0);
                startActivityWithTitle(intent, curTitle);
            }
        });

        // If the package lookup fails, the version falls back to "1.0", so the label always gets a
        // value.
        String versionName;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "1.0";
            e.printStackTrace();
        }

        TextView mTvVersionText = (TextView) findViewById(R.id.setting_version_info);

        // The label has two lines: the about prefix followed by the version name, then the
        // release-time label followed by the build time string.
        mTvVersionText.setText(getString(R.string.settings_sector_about_app) + versionName + "\n" + getString(R.string.string_release_time) + getString(R.string.app_build_time));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebinding the row recomputes its extra icon from the current mProfile, so callers must load
     * mProfile first.
     */
    private void setSecurityItemState() {
        setMenu(R.id.account_security, R.string.account_security, new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(SettingActivity.this, SecurityActivity.class);
                it.putExtra("com.torlaren.minhang.yuan.Type", 6);
                startActivityWithTitle(it, curTitle, 0);
            }
        });
    }

    /**
     * Set menu item text resource.
     * 
     * 
     * @param layout The layout id.
     * @param txtRes The text resource id.
     */
    private void setMenu(int layout, int txtRes,
            android.view.View.OnClickListener onClickListener) {
        // Each layout id must be a row that contains select_tv, extra_iv and item_arrows, or the
        // casts and calls below fail with a null view.
        View view = findViewById(layout);
        TextView txt = ((TextView) (view.findViewById(R.id.select_tv)));
        txt.setText(txtRes);
        view.setOnClickListener(onClickListener);
        ImageView iv = (ImageView) view.findViewById(R.id.extra_iv);
        // The extra icon shows only on the account security row, and only while questionsEnabled
        // is not 1: a value of 0 shows it and 1 hides it. Every other row hides it.
        if(layout == R.id.account_security) {
            if(mProfile.questionsEnabled == 1) {
                iv.setVisibility(View.GONE);
            } else {
                iv.setVisibility(View.VISIBLE);
            }
        } else {
            iv.setVisibility(View.GONE);
        } 
        
        // The arrow is made visible on every row, whatever its other state.
        ImageView ivArrow = (ImageView) view.findViewById(R.id.item_arrows);
        ivArrow.setVisibility(View.VISIBLE);
    }

    private void updateMasterManagerSchoolTextView() {
        // Acts only when userState equals STATE_MASTER and the label view exists. The school's
        // name is inserted into the format string.
        if (userState == STATE_MASTER && tv_orgManage != null) {
            School sch = SchoolDao.getSchoolByID(mProfile.getCurrentSchoolId());
            String formatStr = this.getResources().getString(R.string.school_manage_label);
            tv_orgManage.setText(String.format(formatStr, sch.getName()));
            tv_orgManage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs before mProfile is reloaded, so it uses the profile from the previous load.
        updateMasterManagerSchoolTextView();
        // Reloading picks up changes made on the screens launched from here, such as security
        // settings, before the security row is rebound.
        mProfile = ProfileDao.getCurrent();
        setSecurityItemState();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // LEFT acts as back and RIGHT opens account management; any other button is ignored.
        switch (clicked) {
            case LEFT:
                onBackPressed();
                break;
            case RIGHT:
                Intent it = new Intent(SettingActivity.this, AccountManageActivity.class);
                startActivityWithTitle(it, curTitle, 0);
                break;
            default:
                break;
        }
    }
    
    /**
     * A full-screen container (mContainer) holds an animated panel; both are shown and hidden
     * together.
     */
    private class CacheClearPopup {
        private View mContainer;
        private AnimatedRelativeLayout mClearCacheContainer;
        private CheckBox mClearCheckImage;
        private CheckBox mClearCheckVideo;
        private CheckBox mClearCheckAudio;
        
        private void initViews() {
            mContainer = findViewById(R.id.clean_cache_popup);
            // The empty listener consumes taps on the overlay so they do not fall through to the
            // menu rows beneath it.
            mContainer.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // drop the event
                }
            });
            
            mClearCacheContainer = (AnimatedRelativeLayout) mContainer.findViewById(R.id.container);
            mClearCheckImage = (CheckBox) mClearCacheContainer.findViewById(R.id.clean_cache_checkbox_image);
            mClearCheckVideo = (CheckBox) mClearCacheContainer.findViewById(R.id.clean_cache_checkbox_video);
            mClearCheckAudio = (CheckBox) mClearCacheContainer.findViewById(R.id.clean_cache_checkbox_audio);
            
            ImageView btnClose = (ImageView) mClearCacheContainer.findViewById(R.id.btn_close);
            Button btnCancel = (Button) mClearCacheContainer.findViewById(R.id.clean_cache_button_cancel);
            Button btnClean = (Button) mClearCacheContainer.findViewById(R.id.clean_cache_button_clean);
            // The close icon and the cancel button share one listener, and both only hide the
            // popup.
            OnClickListener closeOnClickListener = new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    hide();
                }
            };
            btnClose.setOnClickListener(closeOnClickListener);
            btnCancel.setOnClickListener(closeOnClickListener);
            btnClean.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // bit flags: 1 image, 2 audio, 4 video
                    int flag = 0;
                    if (mClearCheckImage.isChecked()) flag |= 1;
                    if (mClearCheckVideo.isChecked()) flag |= 4;
                    if (mClearCheckAudio.isChecked()) flag |= 2;
                    
                    // The listener closes the progress bar once the helper reports that cleaning
                    // is done.
                    TaskUtil.TaskThread taskThread = StorageCleanHelper.cleanAllCachedFiles(flag, new StorageCleanHelper.OnStorageCleanedListener() {
                        
                        @Override
                        public void onStorageCleaned() {
                            closeProgressBar();
                        }
                    });
                    // The progress bar starts only when the helper returns a thread. The popup is
                    // hidden in either case.
                    if (taskThread != null) {
                        startProgressBar(R.string.storage_cleaning_processing, taskThread);
                    }
                    hide();
                }
            });
            
            // The popup starts hidden; the in and out animations set here are used by the panel's
            // show and hide.
            mContainer.setVisibility(View.GONE);
            mClearCacheContainer.setVisibility(View.GONE);
            mClearCacheContainer.setInAnimation(R.anim.slide_in_from_bottom);
            mClearCacheContainer.setOutAnimation(R.anim.popup_fade_out);
        }
        
        private void show() {
            // Both layers are made visible before the panel's show call runs its in-animation.
            mContainer.setVisibility(View.VISIBLE);
            mClearCacheContainer.setVisibility(View.VISIBLE);
            mClearCacheContainer.show();
        }
        
        private void hide() {
            // Both layers are set to GONE before the panel's hide call.
            mContainer.setVisibility(View.GONE);
            mClearCacheContainer.setVisibility(View.GONE);
            mClearCacheContainer.hide();
        }
    }
}
