/*
 * Robolectric tests of the Work tab for two roles, each signing in through
 * MainBoardActivityTest.signIn on an AppHost, switching to the tab and then clicking its entries.
 * Robolectric records started activities instead of running them, so each click is judged by the
 * intent that next() reads back afterwards. Where the opened screen itself matters, that intent is
 * handed to host.start and the running activity is inspected. The head's test checks which screen
 * each entry opens. The teacher's test checks that the check-in and name-edit screens load her own
 * data.
 */
package com.torlaren.minhang.yuan.ui.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.activity.CheckInOutActivity;
import com.torlaren.minhang.yuan.ui.activity.EditStudentProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

/** The Work tab: each entry the role sees opens its screen with what the screen needs. */
@RunWith(RobolectricTestRunner.class)
public class TabFragmantWorkTest {

    /**
     * JUnit makes a new instance of the class for each test method, so every test gets its own
     * AppHost.
     */
    private final AppHost host = new AppHost();

    /**
     * Looks first at activities started from the application context, then at those started from
     * the board, so a start from either context is caught; it returns null when neither recorded
     * one.
     */
    public static Intent next(Activity board) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i != null ? i : shadowOf(board).getNextStartedActivity();
    }

    @Test
    public void headOpensEachManagementScreen() {
        Activity board = MainBoardActivityTest.signIn(host, "13900000011", "master123");
        board.findViewById(R.id.tab_rb_work).performClick();
        host.idle(300);
        // Clears any start recorded while the tab was opening, so the first entry's check reads
        // the intent its own click produced.
        next(board);
        // Insertion order keeps the clicks in this order; several ids deliberately map to the same
        // screen.
        Map<Integer, String> entries = new LinkedHashMap<>();
        entries.put(R.id.school_notice_view, "NotificationCenterActivity");
        entries.put(R.id.master_manage_class, "MasterClassManageActivity");
        entries.put(R.id.manage_promote_class, "MasterClassManageActivity");
        entries.put(R.id.class_activity_degree, "MasterClassManageActivity");
        entries.put(R.id.create_class_view, "AddClassActivity");
        entries.put(R.id.manage_teacher_view, "StudentListActivity");
        entries.put(R.id.master_manage_school, "SchoolProfileEditActivity");
        entries.put(R.id.chat_setting_view, "SettingChatActivity");
        for (Map.Entry<Integer, String> e : entries.entrySet()) {
            board.findViewById(e.getKey()).performClick();
            Intent started = next(board);
            assertNotNull(e.getValue(), started);
            // The leading dot makes the match hit a whole class name, so a name that merely ends
            // the same way cannot pass.
            assertTrue(started.getComponent().getClassName(), started.getComponent().getClassName().endsWith("." + e.getValue()));
        }
        // the head has charge of no class: the check-in screen opens without one, says so and closes
        board.findViewById(R.id.student_checking_view).performClick();
        // With no class in charge, the activity ends itself during start-up, so it is already
        // finishing when it is checked.
        Activity check = host.start(next(board));
        assertTrue(check instanceof CheckInOutActivity);
        assertTrue(check.isFinishing());
        assertEquals("Class id is null.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherChecksHerClassAndEditsHerName() {
        Activity board = MainBoardActivityTest.signIn(host, "13900000010", "teacher123");
        board.findViewById(R.id.tab_rb_work).performClick();
        host.idle(300);
        next(board);
        board.findViewById(R.id.student_checking_view).performClick();
        Intent check = next(board);
        // The string extra carries the id of the teacher's class, which the head's intent lacked.
        assertEquals("5f3000000000000000000002", check.getStringExtra("com.torlaren.minhang.yuan.String"));
        Activity screen = host.start(check);
        assertTrue(screen instanceof CheckInOutActivity);
        // Student names arrive after an asynchronous load, so this polls for up to 4000 ms before
        // the assertions below.
        host.waitFor(() -> MainBoardActivityTest.shows(screen.getWindow().getDecorView(), "小刚"), 4000);
        assertFalse("the check-in screen stays open", screen.isFinishing());
        assertTrue(MainBoardActivityTest.shows(screen.getWindow().getDecorView(), "小刚"));

        board.findViewById(R.id.modify_classname_view).performClick();
        Activity edit = host.start(next(board));
        assertTrue(edit instanceof EditStudentProfileActivity);
        // The edit screen is prefilled with the teacher's current display name once its data
        // arrives.
        assertTrue(host.waitFor(() -> MainBoardActivityTest.shows(edit.getWindow().getDecorView(), "陈老师"), 4000));
    }
}
