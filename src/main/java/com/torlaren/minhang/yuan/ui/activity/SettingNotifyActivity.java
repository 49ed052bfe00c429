/*
 * Edits notification preferences. The tone toggle is saved locally as soon as it changes. The four
 * push toggles mirror fields of a copy of the current profile, fetched again from the server on
 * every resume. Leaving by the back key or the title bar runs updateProfile, which writes the push
 * choices into the copy. If the copy still equals ProfileDao.getCurrent() the screen finishes at
 * once; otherwise the change is submitted and the screen finishes when that request completes.
 * Stored values are small integer codes converted by getNotificationType and
 * chkBox2NotificationType.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;

public class SettingNotifyActivity extends BaseActivity {

    /**
     * Saved through DictionaryDao on every change, not in the profile, so it never affects the
     * compare-and-submit in updateProfile.
     */
    private CheckBox mNotiTune;

    private CheckBox mNotiCommentPush;
    private CheckBox mNotiEmotionPush;
    private CheckBox mNotiChatPush;
    private CheckBox mNotiYuanPush;

    /**
     * Working copy of the stored profile. It is null until a fetch completes, and updateProfile
     * then finishes without saving.
     */
    private Profile mProfile;

    /**
     * Positions in the two-element array returned by getNotificationType.
     */
    private static final int INDEX_PUSH = 0;
    private static final int INDEX_MAIL = 1;

    private TextView titleBar;
    private RelativeLayout mBackContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_notify_activity);

        // When mInitViewFail is set, neither the title nor the rows are bound.
        if (!mInitViewFail) {
            curTitle = getResources().getString(R.string.sys_notice_setting);
            initTitle();
            initView();
        }
    }

    private void initTitle() {
        titleBar = (TextView) findViewById(R.id.title_bar_name);
        titleBar.setText(curTitle);

        mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
        mBackContainer.setVisibility(View.VISIBLE);
        ImageView mBackArrow = (ImageView)findViewById(R.id.btn_back_img);
        mBackArrow.setVisibility(View.VISIBLE);
        TextView mBackLabel = (TextView)findViewById(R.id.back_label_text);
        mBackLabel.setText(getString(R.string.more_group_name));
        // Runs the same save-then-finish path as onBackPressed.
        mBackContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HztApp.clickEReport("通知设置返回");
                updateProfile();
            }
        });

    }

    /**
     * Runs the fetch protocol and then reads the profile back from ProfileDao rather than from the
     * callback. It keeps a copy so that later toggles edit the copy while the stored profile stays
     * as the baseline for equals.
     */
    private void getProfile() {

        startProgressBar(R.string.processing_setting_info, null);

        ProfileProtocol protocol = ProfileProtocol.getFetchProtocol();
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol,
                new TaskUtil.ProtocolCompletion() {

                    @Override
                    public void onComplete(int errorCode, HztException exception) {
                        closeProgressBar();
                        Profile tmpProfile = ProfileDao.getCurrent();
                        if (tmpProfile != null) {
                            mProfile = tmpProfile.copy();
                        } else {
                            mProfile = null;
                        }

                        if (mProfile != null) {
                            updateItems();
                            // A failed fetch still shows whatever profile is stored and reports
                            // the error afterwards; only a missing profile closes the screen.
                            if (errorCode != 0) {
                                onException(errorCode, exception, -1);
                            }
                        } else { // get profile failed
                            finish();
                        }
                    }
                });
        registerThread(thread);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on every resume, so the push boxes are reset to stored values each time the
        // screen comes back.
        getProfile();
    }

    private void initView() {
        View view = findViewById(R.id.settings_notify_tune);
        ((TextView) view.findViewById(R.id.setting_key))
                .setText(R.string.notification_tone);
        mNotiTune = (CheckBox) view
                .findViewById(R.id.setting_chkbox_value_push);
        // The listener is attached before the setChecked below, so if the stored value is true
        // that first setChecked changes the box and writes the same value back.
        mNotiTune.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                DictionaryDao.setNotifySoundEnabled(isChecked);
            }
        });

        mNotiTune.setChecked(DictionaryDao.getNotifySoundEnabled());

        view = findViewById(R.id.settings_notif_comment);
        ((TextView) view.findViewById(R.id.setting_key))
                .setText(R.string.settings_item_notify_comment);
        // Every row reuses the same child ids, so each lookup is made inside its own row view.
        mNotiCommentPush = (CheckBox) view
                .findViewById(R.id.setting_chkbox_value_push);

        view = findViewById(R.id.settings_notif_emotion);
        ((TextView) view.findViewById(R.id.setting_key))
                .setText(R.string.settings_item_notify_emotion);
        mNotiEmotionPush = (CheckBox) view
                .findViewById(R.id.setting_chkbox_value_push);

        view = findViewById(R.id.settings_notif_chat);
        ((TextView) view.findViewById(R.id.setting_key))
                .setText(R.string.settings_item_notify_chat);
        mNotiChatPush = (CheckBox) view
                .findViewById(R.id.setting_chkbox_value_push);

        view = findViewById(R.id.settings_notif_yuan);
        ((TextView) view.findViewById(R.id.setting_key))
                .setText(R.string.settings_item_notify_yuan);
        mNotiYuanPush = (CheckBox) view
                .findViewById(R.id.setting_chkbox_value_push);
    }

    /**
     * Only the push bit is shown; the mail bit is decoded but unused here.
     */
    private void updateItems() {
        boolean[] array;

        Profile profile = mProfile;

        array = getNotificationType(profile.notificationComment);
        mNotiCommentPush.setChecked(array[INDEX_PUSH]);

        array = getNotificationType(profile.notificationEmotion);
        mNotiEmotionPush.setChecked(array[INDEX_PUSH]);

        array = getNotificationType(profile.notificationChat);
        mNotiChatPush.setChecked(array[INDEX_PUSH]);

        array = getNotificationType(profile.notificationYuan);
        mNotiYuanPush.setChecked(array[INDEX_PUSH]);
    }

    // 2 = push, 3 = push and mail; anything else maps to neither
    private boolean[] getNotificationType(int noti) {
        // For example a notificationChat of 3 gives {true, true} and checks the box, while 1 gives
        // {false, false} and leaves it clear.
        boolean[] result = new boolean[]{false, false};
        switch (noti) {
            case 2: {
                result[INDEX_PUSH] = true;
                result[INDEX_MAIL] = false;
            }
            break;
            case 3: {
                result[INDEX_PUSH] = true;
                result[INDEX_MAIL] = true;
            }
            break;
            default: {
                result[INDEX_PUSH] = false;
                result[INDEX_MAIL] = false;
            }
            break;
        }
        return result;
    }

    // 3 = push and mail, 2 = push, 1 = mail, 0 = none
    private int chkBox2NotificationType(boolean push, boolean mail) {
        // For example push true and mail false give 2, and both false give 0.
        return push && mail ? 3 : push && !mail ? 2
                : !push && mail ? 1
                : 0;
    }

    private void updateProfile() {
        if (mProfile == null) {
            finish();
            return;
        }

        // Mail is always passed as false, so a stored 3 with the box checked is written back as 2,
        // and the profile then no longer equals the stored one.
        mProfile.notificationComment = chkBox2NotificationType(
                mNotiCommentPush.isChecked(), false);
        mProfile.notificationEmotion = chkBox2NotificationType(
                mNotiEmotionPush.isChecked(), false);
        mProfile.notificationChat = chkBox2NotificationType(
                mNotiChatPush.isChecked(), false);
        mProfile.notificationYuan = chkBox2NotificationType(
                mNotiYuanPush.isChecked(), false);
        // Equality with the stored profile means nothing changed, so the screen closes without a
        // request.
        if (mProfile.equals(ProfileDao.getCurrent())) {
            finish();
            return;
        }
        submitChange();
    }

    @Override
    public void onBackPressed() {
        updateProfile();
    }

    private void submitChange() {

        startProgressBar(R.string.processing_saving_settings, null, false);

        ProfileProtocol protocol = ProfileProtocol
                .getChangeNotifyProtocol(mProfile);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol,
                new TaskUtil.ProtocolCompletion() {

                    @Override
                    public void onComplete(int errorCode, HztException exception) {
                        closeProgressBar();

                        // Errors are reported, but the screen closes either way, so the edited
                        // toggles are not kept for a retry.
                        if (errorCode != 0) {
                            onException(errorCode, exception, -1);
                        }
                        finish();
                    }
                });
        registerThread(thread);
    }

}
