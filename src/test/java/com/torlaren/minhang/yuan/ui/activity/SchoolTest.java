/*
 * Checks that the admin edits the school's profile and chat policy from the Work tab. A website
 * that fails validation must keep the profile screen open behind a dialog, while a valid one is
 * saved and read back. The teachers' chat switch is flipped, read back after reopening, and then
 * flipped again so the server ends as it began.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The school's profile and chat policy, edited by the admin from the Work tab. */
@RunWith(RobolectricTestRunner.class)
public class SchoolTest {

    private final AppHost host = new AppHost();

    @Before
    public void signedOut() {
        // Each test starts signed out on a fresh install.
        AppHost.freshInstall();
    }

    /**
     * The website field is the value editor nested inside the website settings row; other rows
     * share the same inner id.
     */
    static EditText website(Activity a) {
        return (EditText) a.findViewById(R.id.setting_profile_school_website).findViewById(R.id.setting_edit_value);
    }

    static CheckBox teacherChat(Activity a) {
        return (CheckBox) a.findViewById(R.id.settings_chat_teacher).findViewById(R.id.setting_check_button);
    }

    @Test
    public void masterEditsSchoolWebsiteAndChatPolicy() {
        // Signs in as the admin and lands on the Work tab.
        Activity board = ClassManageTest.workTab(host, "13900000012", "admin123");
        Activity profile = ClassManageTest.open(host, board.findViewById(R.id.master_manage_school));
        website(profile).setText("not a site");
        // With an invalid website, saving shows a dialog and leaves the screen open, as the next
        // two asserts require.
        profile.findViewById(R.id.title_right_bar).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(profile.isFinishing());
        website(profile).setText("http://www.sun-kg.cn");
        profile.findViewById(R.id.title_right_bar).performClick();
        // A finishing screen shows the valid website was accepted.
        assertTrue(host.waitFor(profile::isFinishing, 3000));
        profile = ClassManageTest.open(host, board.findViewById(R.id.master_manage_school));
        assertEquals("http://www.sun-kg.cn", website(profile).getText().toString());

        Activity chat = ClassManageTest.open(host, board.findViewById(R.id.chat_setting_view));
        // Records the starting state so the test works whichever way the server begins.
        boolean allowed = teacherChat(chat).isChecked();
        teacherChat(chat).performClick();
        // Back is the only action taken, so leaving the screen is what has to save the switch.
        chat.onBackPressed();
        assertTrue(host.waitFor(chat::isFinishing, 3000));
        Activity again = ClassManageTest.open(host, board.findViewById(R.id.chat_setting_view));
        assertEquals(!allowed, teacherChat(again).isChecked());
        // Flipping again and leaving restores the server's original policy for later tests.
        teacherChat(again).performClick();
        again.onBackPressed();
        assertTrue(host.waitFor(again::isFinishing, 3000));
    }
}
