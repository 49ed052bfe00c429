/*
 * Covers the settings screen as the nurse. The notification switches are saved to the server
 * profile, while the tone switch only changes a local setting. Cache cleaning is checked both
 * ways: the low-storage notification's cleaner deletes every kind of cache, and the settings
 * cleaner deletes only the checked kinds. Feedback is checked for validation and sending, and the
 * update check and About page are visited. openSettings signs in and opens settings from the More
 * tab, and cached plants files for the cleaners to remove.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.system.AudioManager;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.VideoManager;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivityTest;
import com.torlaren.minhang.yuan.util.NotificationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Settings: notification switches and tone, cache cleaning, feedback, about, version check. */
@RunWith(RobolectricTestRunner.class)
public class SettingInfoActivityTest {

    private final AppHost host = new AppHost();

    private Activity openSettings() {
        // Each test signs in again with the same host, so the screens start from a fresh board.
        Activity board = host.signIn("13900000009", "nurse123");
        host.moreTab(board).findViewById(R.id.re_right_btn_container).performClick();
        Activity settings = host.follow(500);
        assertTrue("on top: " + settings, settings instanceof SettingInfoActivity);
        return settings;
    }

    /**
     * Writes a 2048-byte file of zeros, creating any missing parent folders. The name may include
     * a subfolder, as in "a/img2", which is later used to check that folders survive cleaning.
     */
    private static File cached(String dir, String name) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[2048]);
        }
        return f;
    }

    @Test
    public void notificationSwitchesReachTheServerAndToneStaysLocal() {
        Activity settings = openSettings();
        settings.findViewById(R.id.more_notice_manage).performClick();
        Activity notify = host.follow(1500);
        // Both switches are the same checkbox id inside different rows, so each is found through
        // its row.
        CheckBox comment = (CheckBox) notify.findViewById(R.id.settings_notif_comment).findViewById(R.id.setting_chkbox_value_push);
        CheckBox tone = (CheckBox) notify.findViewById(R.id.settings_notify_tune).findViewById(R.id.setting_chkbox_value_push);
        assertTrue(comment.isChecked());
        // The comment switch starts on, and turning it off is what the server must keep.
        comment.setChecked(false);
        boolean toneBefore = DictionaryDao.getNotifySoundEnabled();
        tone.setChecked(!toneBefore);
        // The tone setting changes in DictionaryDao at once, without leaving the screen.
        assertEquals(!toneBefore, DictionaryDao.getNotifySoundEnabled());
        notify.onBackPressed();
        assertTrue(host.waitFor(notify::isFinishing, 3000));

        // opened again, the switches are read back from the server's profile
        settings.findViewById(R.id.more_notice_manage).performClick();
        notify = host.follow(1500);
        // Reopened, comment stays off while chat is untouched and still on.
        assertFalse(((CheckBox) notify.findViewById(R.id.settings_notif_comment).findViewById(R.id.setting_chkbox_value_push)).isChecked());
        assertTrue(((CheckBox) notify.findViewById(R.id.settings_notif_chat).findViewById(R.id.setting_chkbox_value_push)).isChecked());
        assertEquals(0, ProfileDao.getCurrent().notificationComment);
    }

    @Test
    public void secretaryRowOpensTheAssistantsNotes() {
        Activity settings = openSettings();
        settings.findViewById(R.id.more_online_service).performClick();
        Activity page = host.follow(1500);
        // The secretary row opens a user timeline whose title is the secretary label.
        assertTrue("on top: " + page, page instanceof UserTimelineActivity);
        assertTrue(host.waitFor(() -> MainBoardActivityTest.shows(page.findViewById(R.id.timeline_list_view), "有问题可以随时在这里给小秘书留言"), 5000));
        assertEquals(settings.getString(R.string.settings_item_hzt_secretary), ((TextView) page.findViewById(R.id.title_bar_name)).getText().toString());

        // its notes reach every school: the HQ manager at the branch opens 小秘书 from the main menu
        Activity branch = HomeTimelineActivityTest.pick(host, HomeTimelineActivityTest.branchMenu(host), R.string.menu_secretary);
        assertTrue(host.waitFor(() -> MainBoardActivityTest.shows(branch.findViewById(R.id.timeline_list_view), "有问题可以随时在这里给小秘书留言"), 5000));
    }

    @Test
    public void cacheCleaning() throws Exception {
        Activity settings = openSettings();
        String imageDir = DownloadedImageManager.getInstance().getCacheDirectory();
        String voiceDir = AudioManager.getInstance().getCacheDirectory();
        String videoDir = VideoManager.getInstance().getCacheDirectory();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // with no clean in the last two days, the low-storage notification offers to clean every cache
        File image = cached(imageDir, "a/img1"), voice = cached(voiceDir, "v1"), video = cached(videoDir, "m1");
        // Removing the last manual clean time counts as no recent clean, so the notification
        // offers the cleaner.
        com.torlaren.minhang.yuan.HztApp.preferences.edit().remove(com.torlaren.minhang.yuan.HztApp.PREF_KEY_CACHE_CLEAN_MANUAL_TIME).commit();
        // Clearing notifications first makes index 0 the storage notification just posted.
        nm.cancelAll();
        NotificationUtil.showStorageRunningLowNotification();
        // Starts the screen the notification's pending intent would open.
        Activity cleaner = host.start(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertTrue(cleaner instanceof StorageCleanerDialogActivity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button removes the planted image, voice and video files.
        assertTrue(host.waitFor(() -> !image.exists() && !voice.exists() && !video.exists(), 3000));
        assertTrue(host.waitFor(cleaner::isFinishing, 3000));

        // in settings only the checked kinds go; the folders stay
        File image2 = cached(imageDir, "a/img2"), voice2 = cached(voiceDir, "v2"), video2 = cached(videoDir, "m2");
        settings.findViewById(R.id.more_clear_cache).performClick();
        ((CheckBox) settings.findViewById(R.id.clean_cache_checkbox_image)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.clean_cache_checkbox_audio)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.clean_cache_checkbox_video)).setChecked(false);
        settings.findViewById(R.id.clean_cache_button_clean).performClick();
        assertTrue(host.waitFor(() -> !image2.exists() && !voice2.exists(), 3000));
        assertTrue(video2.exists());
        // Cleaning deletes files but keeps their folders, so the image's "a" subfolder is still
        // there.
        assertTrue(image2.getParentFile().isDirectory());

        // just after a manual clean the notification only says storage is still nearly full
        nm.cancelAll();
        NotificationUtil.showStorageRunningLowNotification();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(settings.getString(R.string.storage_cleaned_still_nealy_full), n.tickerText.toString());
        // A null component means the notification's intent no longer targets any screen.
        assertEquals(null, shadowOf(n.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void feedbackIsRefusedEmptyOrWithABadEmail() {
        Activity settings = openSettings();
        settings.findViewById(R.id.more_feedback_submit).performClick();
        Activity feedback = host.follow(500);
        assertTrue(feedback instanceof MyFeedBackActivity);
        // An empty submit leaves the form open.
        feedback.findViewById(R.id.button_ideaback).performClick();
        host.follow(500);
        assertFalse(feedback.isFinishing());

        // A second feedback screen is opened to test the e-mail check with text filled in.
        settings.findViewById(R.id.more_feedback_submit).performClick();
        Activity second = host.follow(500);
        ((EditText) second.findViewById(R.id.edittext_idea)).setText("相册加载慢");
        ((EditText) second.findViewById(R.id.email_idea)).setText("nurse@");
        second.findViewById(R.id.button_ideaback).performClick();
        // "nurse@" has no domain, so the e-mail check refuses it with a toast and the screen
        // stays.
        assertEquals("邮箱格式不正确！", ShadowToast.getTextOfLatestToast());
        assertFalse(second.isFinishing());
    }

    @Test
    public void feedbackWithTextReachesTheServer() {
        Activity settings = openSettings();
        settings.findViewById(R.id.more_feedback_submit).performClick();
        Activity feedback = host.follow(500);
        ((EditText) feedback.findViewById(R.id.edittext_idea)).setText("相册加载慢");
        ((EditText) feedback.findViewById(R.id.phone_idea)).setText("13900000009");
        // Text plus a phone number is enough for the feedback to be sent and the screen to close.
        feedback.findViewById(R.id.button_ideaback).performClick();
        assertTrue(host.waitFor(feedback::isFinishing, 3000));
        assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackTypedAfterAnEmptySubmitIsSent() {
        Activity settings = openSettings();
        settings.findViewById(R.id.more_feedback_submit).performClick();
        Activity feedback = host.follow(500);
        feedback.findViewById(R.id.button_ideaback).performClick();
        // The empty submit shows a toast; the screen stays usable, so text typed afterwards is
        // sent.
        assertEquals("请输入反馈内容，谢谢！", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.edittext_idea)).setText("相册加载慢");
        feedback.findViewById(R.id.button_ideaback).performClick();
        assertTrue(host.waitFor(feedback::isFinishing, 3000));
        assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutAndVersionCheck() {
        Activity settings = openSettings();
        settings.findViewById(R.id.more_version_update).performClick();
        host.follow(500);
        // With no newer version available, the check only shows the no-update toast.
        assertEquals(settings.getString(R.string.settings_no_update), ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.more_about_us).performClick();
        Activity about = host.follow(500);
        assertTrue("on top: " + about, about instanceof AboutHZTActivity);
    }
}
