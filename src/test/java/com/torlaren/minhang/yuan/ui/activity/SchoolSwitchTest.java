/*
 * Covers switching schools as a headquarters manager who also belongs to a branch. switchToBranch
 * signs in, opens the home timeline, waits for the headquarters' notes, picks the branch in the
 * title-bar chooser popup and returns both timelines. The tests build on that state: they check
 * that notes stay separate per school and that the chooser leads back. They also check that staff
 * added and notes published while at the branch land in the branch. Every switch is confirmed
 * through AccountDao.getCurrentSchoolId() against BRANCH and HQ.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.receivers.DefaultPushReceiverTest;
import com.torlaren.minhang.yuan.services.PublishService;
import com.torlaren.minhang.yuan.util.NotesUpdater;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;



/** A headquarters manager, also in the branch school, picks the branch in the home timeline's school chooser. */
@RunWith(RobolectricTestRunner.class)
public class SchoolSwitchTest {

    /**
     * Server ids of the headquarters and the branch. SchoolSwitchActivityTest also asserts against
     * them, so both must match the backend's seeded schools.
     */
    static final String BRANCH = "5f1000000000000000000002", HQ = "5f1000000000000000000001";

    /**
     * Signs in as the HQ manager, opens the home timeline as MainMenuActivity does and picks the branch in its
     * school chooser; returns the headquarters' and the branch's home timelines.
     */
    static Activity[] switchToBranch(AppHost host) {
        // Starts from a freshly installed app, so no earlier sign-in or school choice leaks into
        // the switch.
        Fresh.install();
        MainBoardActivityTest.signIn(host, "13900000020", "hq1234");
        // as MainMenuActivity opens the home timeline
        Activity home = host.start(new Intent(RuntimeEnvironment.getApplication(), HomeTimelineActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // the headquarters' timeline loaded (one refresh runs at a time in the app)
        assertTrue(host.waitFor(() -> !NotesUpdater.gUpdating
                && HomeTimelineActivityTest.holds((ListView) home.findViewById(R.id.timeline_list_view), "今日午餐：米饭、清蒸鱼、西兰花、番茄蛋汤。"), 8000));
        // Tapping the title's school name opens the chooser, which is then fetched as the
        // application's most recent popup window.
        home.findViewById(R.id.title_bar_name).performClick();
        PopupWindow chooser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(chooser.isShowing());
        View content = chooser.getContentView();
        // Before the switch, the popup names the headquarters as the current school.
        assertEquals("阳光", ((TextView) content.findViewById(R.id.school_chooser_current_text)).getText().toString());
        GridView grid = content.findViewById(R.id.school_chooser_grid);
        assertEquals(1, grid.getAdapter().getCount()); // the branch, listed after sign-in (SchoolProtocol.listSchools)
        // Position 0 is the only entry, the branch, as asserted above.
        grid.performItemClick(null, 0, 0);

        Activity branchHome = host.follow(2000);
        // The branch timeline must be a different activity instance from the headquarters' one, or
        // the later per-school comparisons would read the same list.
        assertTrue("on top: " + branchHome, branchHome instanceof HomeTimelineActivity && branchHome != home);
        assertEquals(BRANCH, AccountDao.getCurrentSchoolId());
        // Index 0 is the headquarters' timeline and index 1 the branch's; callers rely on this
        // order.
        return new Activity[]{home, branchHome};
    }

    @Test
    public void hqManagerSwitchesToTheBranchFromTheChooser() {
        AppHost host = new AppHost();
        // After this call the current school is the branch and both timelines are still alive.
        Activity[] homes = switchToBranch(host);
        // the branch's timeline (the local store is kept per user and school): its own note, none of the headquarters'
        ListView list = homes[1].findViewById(R.id.timeline_list_view);
        assertTrue(host.waitFor(() -> HomeTimelineActivityTest.holds(list, "春申分园本周开放日，欢迎家长来园参观。"), 8000));
        // The headquarters' lunch note must not show at the branch, and the branch's note must not
        // appear in the older headquarters timeline either.
        assertFalse(HomeTimelineActivityTest.holds(list, "今日午餐：米饭、清蒸鱼、西兰花、番茄蛋汤。"));
        assertFalse(HomeTimelineActivityTest.holds((ListView) homes[0].findViewById(R.id.timeline_list_view), "春申分园本周开放日，欢迎家长来园参观。"));

        // from the branch the chooser offers the headquarters (listed for the branch's identity when the switch completed)
        assertTrue(host.waitFor(() -> !NotesUpdater.gUpdating, 8000));
        // Opened from the branch timeline, the chooser now shows the branch as current and lists
        // the headquarters among the others.
        homes[1].findViewById(R.id.title_bar_name).performClick();
        View back = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("春申分园", ((TextView) back.findViewById(R.id.school_chooser_current_text)).getText().toString());
        GridView schools = back.findViewById(R.id.school_chooser_grid);
        // Starts at -1 for not found; the loop keeps the last row whose name is the headquarters',
        // and the assert fails if none matched.
        int hq = -1;
        for (int i = 0; i < schools.getAdapter().getCount(); i++) {
            if ("阳光".equals(((TextView) schools.getAdapter().getView(i, null, schools).findViewById(R.id.school_chooser_item_name)).getText().toString())) hq = i;
        }
        assertTrue(hq >= 0);
        schools.performItemClick(null, hq, hq);
        Activity hqHome = host.follow(2000);
        // Switching back also yields a fresh timeline, distinct from the branch's.
        assertTrue("on top: " + hqHome, hqHome instanceof HomeTimelineActivity && hqHome != homes[1]);
        assertEquals(HQ, AccountDao.getCurrentSchoolId());
    }

    @Test
    public void atTheBranchStaffAndNotesBelongToTheBranch() throws Exception {
        Fresh.install();
        AppHost host = new AppHost();
        Activity board = MainBoardActivityTest.signIn(host, "13900000020", "hq1234");
        Activity list = host.start(new Intent(RuntimeEnvironment.getApplication(), SchoolSwitchActivity.class));
        AppHost.idle(100);
        ((ListView) list.findViewById(R.id.school_choose_list_view)).performItemClick(null, 0, 0);
        host.follow(2000);
        assertEquals(BRANCH, AccountDao.getCurrentSchoolId());

        // staff added from the work tab join the branch: its staff list shows them
        board.findViewById(R.id.tab_rb_work).performClick();
        host.follow(300);
        // Opens the staff list from the work tab; its intent is kept so the list can be restarted
        // after the add.
        Activity staff = ClassManageTest.open(host, board.findViewById(R.id.manage_teacher_view));
        staff.findViewById(R.id.re_right_container).performClick();
        // The add-teacher entry lives in the popup that the title's right button shows on the
        // staff list.
        Activity addStaff = ClassManageTest.open(host, StudentStaffTest.popup().getContentView().findViewById(R.id.add_teacher));
        ((EditText) ((ViewGroup) addStaff.findViewById(R.id.my_li)).getChildAt(0).findViewById(R.id.add_class_edit)).setText("分园老师");
        addStaff.findViewById(R.id.re_right_container).performClick();
        // The add screen finishing is the sign that the save completed.
        assertTrue(host.waitFor(addStaff::isFinishing, 5000));
        // Restarting with the same intent builds a new staff list, which must now contain the
        // added teacher.
        ListView branchStaff = host.start(staff.getIntent()).findViewById(R.id.students_list);
        assertTrue(host.waitFor(() -> StudentStaffTest.listRow(branchStaff, "分园老师") != null, 3000));

        // a note to the colleagues written there is the branch's
        board.findViewById(R.id.composer_button).performClick();
        host.follow(800);
        board.findViewById(R.id.re_notice_content).performClick();
        Activity compose = host.follow(1500);
        ((EditText) compose.findViewById(R.id.publish_comtent_edit)).setText("分园教研会议");
        compose.findViewById(R.id.re_right_container).performClick();
        Activity choice = host.follow(1500);
        choice.findViewById(R.id.re_choice_range).performClick();
        Activity range = host.follow(2500);
        // Positions passed to performItemClick count flat rows: 1 is the teachers' group header,
        // and once it is expanded, 2 is the first row under it.
        ExpandableListView groups = range.findViewById(R.id.lv_range_list);
        groups.performItemClick(null, 1, 1); // group "老师"
        groups.performItemClick(null, 2, 0); // its "all" row
        range.findViewById(R.id.re_right_container).performClick();
        // Hands the range screen's result back to the choice screen, which does not happen by
        // itself here.
        host.returnResult(choice, range);
        host.idle(200);
        choice.findViewById(R.id.re_right_container).performClick();
        host.follow(2000);
        // The note is looked for on the server below, so the publish service has to run for it to
        // be sent.
        host.startServices(PublishService.class);
        // DefaultPushReceiverTest.call takes the user id and token joined by a colon.
        String auth = AccountDao.getCurrentUserId() + ":" + AccountDao.getCurrent().token;
        assertTrue(host.waitFor(() -> home(auth).contains("分园教研会议"), 15000));
    }

    /**
     * Fetches up to 100 items of the signed-in user's home feed from the server as text. A failure
     * becomes an unchecked exception so the method can be called inside a waitFor lambda.
     */
    private static String home(String auth) {
        try {
            return DefaultPushReceiverTest.call("GET", "s/y/me/home?count=100", auth, null).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
