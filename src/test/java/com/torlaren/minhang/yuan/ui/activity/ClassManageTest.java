/*
 * Exercises class management under Robolectric through AppHost: a head creating, renaming,
 * staffing and promoting classes; promotions the server or the screen refuses; a teacher's view of
 * parent activation; and a branch manager's classes kept apart from the main school's. Each test
 * signs out first, then signs in and clicks through screens, polling with waitFor because lists
 * fill asynchronously. Static helpers take the host as a parameter and locate rows by their label
 * text; row returns null when absent so it can be polled, while teacherRow throws. Tests that add
 * or rename classes on the server put the seeded classes back at their end, since the comments
 * note other tests in the same JVM depend on them.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Class management from the Work tab (create, rename, teachers, promote, parent activity). */
@RunWith(RobolectricTestRunner.class)
public class ClassManageTest {

    private final AppHost host = new AppHost();

    @Before
    public void signedOut() {
        // Runs before every test so each one starts signed out and signs in with its own account.
        AppHost.freshInstall();
    }

    /** Signs in and opens the main board's Work tab; returns the board. */
    static Activity workTab(AppHost host, String login, String password) {
        Activity board = host.signIn(login, password);
        // Sign-in for these accounts must land on the main board; otherwise the Work tab lookup
        // below would fail.
        assertTrue("on top: " + board, board instanceof com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity);
        board.findViewById(R.id.tab_rb_work).performClick();
        host.follow(300);
        return board;
    }

    /** Clicks a view and returns the screen the app opens for it. */
    static Activity open(AppHost host, View v) {
        v.performClick();
        // Waits up to two seconds and returns whatever screen the app put on top.
        return host.follow(2000);
    }

    /** Clicks row i of the app's bottom sheet (MMAlert). */
    static void sheetRow(int i) {
        // The bottom sheet's rows are taken as the direct children of the first view under the
        // dialog's content, so index 0 is the first row.
        Dialog d = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i).performClick();
    }

    static View row(Activity a, String name) {
        return row(a, R.id.class_manage_tv_item, name);
    }

    /**
     * Looks only at direct children of classes_view, skipping any child without the label view,
     * and returns null when nothing matches so callers can poll it with waitFor.
     */
    static View row(Activity a, int labelId, String name) {
        ViewGroup list = (ViewGroup) a.findViewById(R.id.classes_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(labelId);
            if (tv != null && tv.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void masterCreatesRenamesAndStaffsAClass() throws Exception {
        Activity board = workTab(host, "13900000011", "master123");
        Activity add = open(host, board.findViewById(R.id.create_class_view));
        ViewGroup rows = (ViewGroup) add.findViewById(R.id.my_li);
        add.findViewById(R.id.add_footer).performClick();
        // Tapping the add footer while the only row is empty must not add a second row.
        assertEquals("an empty name adds no row", 1, rows.getChildCount());
        ((EditText) rows.getChildAt(0).findViewById(R.id.add_class_edit)).setText("果果");
        add.findViewById(R.id.re_right_container).performClick();
        // Creating the class is a server call; the screen finishes once it succeeds, which may
        // take up to five seconds.
        assertTrue(host.waitFor(add::isFinishing, 5000));

        Activity manage = open(host, board.findViewById(R.id.master_manage_class));
        assertTrue(host.waitFor(() -> row(manage, "果果") != null, 3000));

        row(manage, "果果").performClick();
        // The third sheet row opens the rename popup, read back from the application shadow's
        // latest popup window.
        sheetRow(2);
        PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.input_edtextview)).setText("苹果");
        popup.getContentView().findViewById(R.id.btn_ok).performClick();
        assertTrue(host.waitFor(() -> row(manage, "苹果") != null, 3000));

        row(manage, "苹果").performClick();
        // The first sheet row opens the class's teacher list.
        sheetRow(0);
        Activity teachers = host.follow(2000);
        host.waitFor(() -> ((ViewGroup) teachers.findViewById(R.id.teacher_list)).getChildCount() > 0, 5000);
        View chen = teacherRow(teachers, "陈老师");
        // The teacher starts unassigned; clicking the row ticks the box and the right container
        // saves.
        assertTrue(!((CheckBox) chen.findViewById(R.id.cb_teacher)).isChecked());
        chen.performClick();
        teachers.findViewById(R.id.re_right_container).performClick();
        assertTrue(host.waitFor(teachers::isFinishing, 3000));

        row(manage, "苹果").performClick();
        sheetRow(0);
        Activity again = host.follow(2000);
        host.waitFor(() -> ((ViewGroup) again.findViewById(R.id.teacher_list)).getChildCount() > 0, 5000);
        // Reopening the teacher list shows the assignment persisted.
        assertTrue(((CheckBox) teacherRow(again, "陈老师").findViewById(R.id.cb_teacher)).isChecked());

        Activity promote = open(host, board.findViewById(R.id.manage_promote_class));
        host.waitFor(() -> row(promote, R.id.class_manage_select_item_name, "苹果") != null, 3000);
        row(promote, R.id.class_manage_select_item_name, "苹果").performClick();
        // The title's right button moves from ticking classes to entering their new names, whose
        // rows are labelled by the old names.
        promote.findViewById(R.id.title_right_bar).performClick();
        host.follow(300);
        ((EditText) row(promote, R.id.class_promote_label, "苹果").findViewById(R.id.class_promote_edit)).setText("香蕉");
        promote.findViewById(R.id.promote_confirm_button).performClick();
        assertTrue(host.waitFor(promote::isFinishing, 3000));
        Activity after = open(host, board.findViewById(R.id.master_manage_class));
        assertTrue(host.waitFor(() -> row(after, "香蕉") != null, 3000));

        // the school's classes as seeded again for the other tests in this JVM
        String classUserId = (String) row(after, "香蕉").getTag();
        com.torlaren.minhang.yuan.protocol.ClassProtocol.getDeleteClassProtocol(
                com.torlaren.minhang.yuan.dao.ClassDao.getClassByUserId(classUserId).id).execute();
    }

    /** Opens the Work tab's class promotion, ticks the named classes in this order and goes on to their new names. */
    static Activity promote(AppHost host, Activity board, String... names) {
        Activity promote = open(host, board.findViewById(R.id.manage_promote_class));
        // Waits only for the first named class to be listed, then ticks every name in the order
        // given.
        host.waitFor(() -> row(promote, R.id.class_manage_select_item_name, names[0]) != null, 3000);
        for (String name : names) row(promote, R.id.class_manage_select_item_name, name).performClick();
        promote.findViewById(R.id.title_right_bar).performClick();
        host.follow(300);
        return promote;
    }

    static EditText newName(Activity promote, String name) {
        // The new-name field sits in the row labelled with the class's current name.
        return (EditText) row(promote, R.id.class_promote_label, name).findViewById(R.id.class_promote_edit);
    }

    @Test
    public void aPromotionTheServerRejectsStaysOpenForAnotherName() throws Exception {
        Activity board = workTab(host, "13900000011", "master123");
        Activity promote = promote(host, board, "大一班", "中一班", "小一班");
        // meanwhile a class named 蓝天 is made on another phone
        ClassProtocol.getClassCreateProtocol("蓝天", "2014").execute();
        try {
            newName(promote, "大一班").setText("毕业班");
            newName(promote, "中一班").setText("小一班");
            newName(promote, "小一班").setText("蓝天");
            promote.findViewById(R.id.promote_confirm_button).performClick();
            // 大一班 is renamed, 小一班 is refused: the screen stays with the rows left to rename
            assertTrue(host.waitFor(() -> row(promote, R.id.class_promote_label, "大一班") == null, 3000));
            assertEquals("班级名称已存在", ShadowToast.getTextOfLatestToast());
            assertFalse(promote.isFinishing());
            // Only the refused row is given a free name before confirming again.
            newName(promote, "小一班").setText("小二班");
            promote.findViewById(R.id.promote_confirm_button).performClick();
            assertTrue(host.waitFor(promote::isFinishing, 3000));
            assertEquals("升班成功", ShadowToast.getTextOfLatestToast());
        } finally {
            // the school's classes as seeded again for the other tests in this JVM
            ClassProtocol.getRenameProtocol("5f3000000000000000000001", "大一班").execute();
            ClassProtocol.getRenameProtocol("5f3000000000000000000002", "中一班").execute();
            ClassProtocol.getRenameProtocol("5f3000000000000000000003", "小一班").execute();
            ClassProtocol.getFetchClassBySchoolProtocol("5f1000000000000000000001").execute();
            for (com.torlaren.minhang.yuan.entity.ClassEntity c : com.torlaren.minhang.yuan.dao.ClassDao.getSchoolClasses(false)) {
                if ("蓝天".equals(c.getUserName())) ClassProtocol.getDeleteClassProtocol(c.id).execute();
            }
        }
    }

    @Test
    public void aPromotionOfAClassDeletedMeanwhileIsReportedAsFailed() throws Exception {
        Activity board = workTab(host, "13900000011", "master123");
        ClassProtocol.getClassCreateProtocol("白云", "2014").execute();
        Activity promote = promote(host, board, "白云");
        // The new-name field's tag carries the class id, which is what the server-side delete
        // takes.
        String classId = (String) newName(promote, "白云").getTag();
        // another head deletes the class before this one confirms
        ClassProtocol.getDeleteClassProtocol(classId).execute();
        newName(promote, "白云").setText("白云二");
        promote.findViewById(R.id.promote_confirm_button).performClick();
        // Waits for any toast at all, then checks it reports failure while the screen stays open.
        assertTrue(host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 3000));
        assertEquals("升班失败", ShadowToast.getTextOfLatestToast());
        assertFalse(promote.isFinishing());
    }

    @Test
    public void swappingTheNamesOfTwoPromotedClassesIsRefused() {
        Activity board = workTab(host, "13900000011", "master123");
        // ticked from the lower one up
        Activity promote = promote(host, board, "中一班", "大一班");
        // No confirm is pressed: the name clash is caught while typing, toasted, and the confirm
        // button disabled.
        newName(promote, "大一班").setText("中一班");
        newName(promote, "中一班").setText("大一班");
        assertEquals("班级名称已存在", ShadowToast.getTextOfLatestToast());
        assertFalse(promote.findViewById(R.id.promote_confirm_button).isEnabled());
    }

    @Test
    public void aNewNameChangedToATakenOneCannotBeConfirmed() {
        Activity board = workTab(host, "13900000011", "master123");
        Activity promote = promote(host, board, "小一班");
        newName(promote, "小一班").setText("小二班");
        // The check runs on every change, so a free name followed by a taken one still disables
        // confirm.
        newName(promote, "小一班").setText("大一班");
        assertEquals("班级名称已存在", ShadowToast.getTextOfLatestToast());
        assertFalse(promote.findViewById(R.id.promote_confirm_button).isEnabled());
    }

    @Test
    public void teacherSeesTheParentActivityOfTheirClass() {
        Activity board = workTab(host, "13900000010", "teacher123");
        Activity mine = open(host, board.findViewById(R.id.master_manage_class));
        assertTrue(host.waitFor(() -> row(mine, "中一班") != null, 3000));
        row(mine, "中一班").performClick();
        sheetRow(0);
        Activity classes = host.follow(2000);
        android.widget.ListView lv = (android.widget.ListView) classes.findViewById(R.id.class_list);
        // The first row of the class list opens the parent activity statistics.
        Activity stats = open(host, lv.getAdapter().getView(0, null, lv).findViewById(R.id.rl_view_active));
        assertTrue(stats instanceof ViewClassActivity);
        // Loaded values arrive asynchronously; the total is shown as a bracketed count and the
        // weekly rate as count then percentage with two decimals, e.g. 3(42.86%).
        assertTrue(host.waitFor(() -> ((TextView) stats.findViewById(R.id.total_student)).getText().toString().matches("\\(\\d+\\)"), 3000));
        assertTrue(((TextView) stats.findViewById(R.id.week_rate)).getText().toString().matches("\\d+\\(\\d+\\.\\d\\d%\\)"));

        // the kids whose parents are not yet activated (all less those signed in) are listed under their heading
        String all = ((TextView) stats.findViewById(R.id.total_student)).getText().toString();
        String in = ((TextView) stats.findViewById(R.id.total_rate)).getText().toString();
        // Worked through: a total of (5) and a signed-in figure of 3(60.00%) give 5 minus 3, so 2
        // kids whose parents are not activated.
        int offline = Integer.parseInt(all.substring(1, all.length() - 1)) - Integer.parseInt(in.substring(0, in.indexOf('(')));
        ViewGroup rows = (ViewGroup) stats.findViewById(R.id.offline_student);
        assertTrue(host.waitFor(() -> rows.getChildCount() == offline, 3000));
        ViewGroup heading = (ViewGroup) stats.findViewById(R.id.no_active_student);
        // The heading shows only when at least one kid is listed under it.
        assertEquals(offline > 0, heading.getVisibility() == View.VISIBLE);
        assertEquals("未激活的家长", ((TextView) heading.getChildAt(0)).getText().toString());
    }

    static View teacherRow(Activity a, String name) {
        ViewGroup list = (ViewGroup) a.findViewById(R.id.teacher_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.teacher_name)).getText().toString().equals(name)) return list.getChildAt(i);
        }
        // Unlike row, a missing teacher fails the test at once.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void teacherOpensTheIconAndCoverOfAClassFromTheMainMenu() {
        Activity menu = HomeTimelineActivityTest.menu(host, "13900000015", "teacher223");
        HomeTimelineActivityTest.pick(host, menu, R.string.menu_class_manager);
        // 刘老师 has two classes: the menu asks which
        Activity manage = HomeTimelineActivityTest.pickClass(host, "小一班");
        assertTrue("on top: " + manage, manage instanceof TeacherClassManageActivity);
        android.widget.ListView classes = manage.findViewById(R.id.class_list);
        // The manage screen lists the class picked in the menu as its first row.
        assertEquals("小一班", ((TextView) classes.getAdapter().getView(0, null, classes).findViewById(R.id.class_name)).getText().toString());
    }

    @Test
    public void hqManagerOpensTheBranchClassesFromSchoolManagement() throws Exception {
        Activity menu = HomeTimelineActivityTest.branchMenu(host);
        Activity manage = HomeTimelineActivityTest.pick(host, menu, R.string.menu_school_manage);
        assertTrue("on top: " + manage, manage instanceof SchoolManageActivity);
        // a class made at the branch, and a kid added to it, are the branch's
        Activity add = open(host, manage.findViewById(R.id.create_class_item));
        ((EditText) ((ViewGroup) add.findViewById(R.id.my_li)).getChildAt(0).findViewById(R.id.add_class_edit)).setText("分园小班");
        add.findViewById(R.id.re_right_container).performClick();
        assertTrue(host.waitFor(add::isFinishing, 5000));
        // Created from school management, the new class appears alongside the seeded branch class
        // but not the main school's classes.
        Activity classes = open(host, manage.findViewById(R.id.created_class_item));
        assertTrue("on top: " + classes, classes instanceof MasterClassManageActivity);
        assertTrue(host.waitFor(() -> row(classes, "分园大班") != null && row(classes, "分园小班") != null, 3000));
        assertEquals(null, row(classes, "大一班"));
        String classId = com.torlaren.minhang.yuan.dao.ClassDao.getClassByUserId((String) row(classes, "分园小班").getTag()).id;
        row(classes, "分园小班").performClick();
        // The second sheet row opens the class's student list.
        sheetRow(1);
        Activity list = host.follow(2000);
        Activity kid = open(host, list.findViewById(R.id.stu_list_add_student));
        ((EditText) ((ViewGroup) kid.findViewById(R.id.my_li)).getChildAt(0).findViewById(R.id.add_class_edit)).setText("小春");
        kid.findViewById(R.id.re_right_container).performClick();
        assertTrue(host.waitFor(kid::isFinishing, 5000));
        // The student list is started again from its own intent so it reloads and shows the kid
        // just added.
        android.widget.ListView kids = host.start(list.getIntent()).findViewById(R.id.students_list);
        assertTrue(host.waitFor(() -> StudentStaffTest.listRow(kids, "小春") != null, 3000));

        // the main school's head sees no such class
        StudentStaffTest.signOut();
        // Signed in as the main school's head, the branch's class must be absent once the seeded
        // classes have loaded.
        Activity main = open(host, workTab(host, "13900000011", "master123").findViewById(R.id.master_manage_class));
        assertTrue(host.waitFor(() -> row(main, "大一班") != null, 3000));
        assertEquals(null, row(main, "分园小班"));
        // the branch's classes as seeded again for the other tests in this JVM
        com.torlaren.minhang.yuan.protocol.ClassProtocol.getDeleteClassProtocol(classId).execute();
    }
}
