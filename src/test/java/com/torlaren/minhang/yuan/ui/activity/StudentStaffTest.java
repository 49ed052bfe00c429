/*
 * Tests for the student and staff lists reached from the master's work tab. The tests add, edit,
 * move and delete students and add a teacher, then sign in as the new parent or teacher. Each test
 * starts from AppHost.freshInstall. The static helpers find list rows by their text: listRow
 * renders rows straight from the adapter, and openRow clicks one and follows to the next screen.
 * popup and confirm reach the latest popup window and dialog. Several steps wait on host.waitFor
 * because the lists reload from the server after each change.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Students and staff, added on the app's screens, edited, moved, deleted, then signing in. */
@RunWith(RobolectricTestRunner.class)
public class StudentStaffTest {

    private final AppHost host = new AppHost();

    @Before
    public void signedOut() {
        AppHost.freshInstall();
    }

    /** Renders row i of the list and returns it, or null when no row shows that text. */
    static View listRow(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (contains(v, text)) {
                v.setTag(R.id.students_list, i);
                return v;
            }
        }
        return null;
    }

    /**
     * Searches depth first for a TextView whose whole text equals the given string; partial
     * matches do not count.
     */
    static boolean contains(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Clicks the row showing the text at its stored position, then returns the screen that comes
     * up within 2 s.
     */
    static Activity openRow(AppHost host, ListView lv, String text) {
        View v = listRow(lv, text);
        lv.performItemClick(v, (Integer) v.getTag(R.id.students_list), 0);
        return host.follow(2000);
    }

    /**
     * The popup that opened most recently anywhere in the application, as Robolectric's
     * application shadow records it.
     */
    static PopupWindow popup() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Forgets the signed-in account, as signing out does; the database outlives one test. */
    static void signOut() {
        AccountDao.resetAccount();
        AccountDao.clean();
    }

    /** The master's work tab -> class management -> 小一班 -> its students. */
    private Activity smallClassOneStudents() {
        Activity board = ClassManageTest.workTab(host, "13900000011", "master123");
        Activity manage = ClassManageTest.open(host, board.findViewById(R.id.master_manage_class));
        ClassManageTest.row(manage, "小一班").performClick();
        // Picks entry 1 of the sheet that appears after the class row is clicked.
        ClassManageTest.sheetRow(1);
        return host.follow(2000);
    }

    @Test
    public void masterAddsEditsMovesAndDeletesStudentsWhoseParentThenSignsIn() {
        Activity list = smallClassOneStudents();

        Activity add = ClassManageTest.open(host, list.findViewById(R.id.stu_list_add_student));
        ViewGroup rows = (ViewGroup) add.findViewById(R.id.my_li);
        ((EditText) rows.getChildAt(0).findViewById(R.id.add_class_edit)).setText("王小虎");
        ((EditText) rows.getChildAt(0).findViewById(R.id.add_mobile_edit)).setText("1381111");
        add.findViewById(R.id.add_footer).performClick();
        assertEquals(add.getString(R.string.security_bind_mobile_invalid_number), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows.getChildCount());
        ((EditText) rows.getChildAt(0).findViewById(R.id.add_mobile_edit)).setText("13811112222");
        // With a valid number, the footer adds a second row, which gets the name 艾米.
        add.findViewById(R.id.add_footer).performClick();
        ((EditText) rows.getChildAt(1).findViewById(R.id.add_class_edit)).setText("艾米");
        add.findViewById(R.id.re_right_container).performClick();
        // The add screen finishes once the save has gone through, allowing up to 5 s.
        assertTrue(host.waitFor(add::isFinishing, 5000));

        // The list is started again from its own intent, so it reloads and shows the new students.
        list = host.start(list.getIntent());
        ListView lv = (ListView) list.findViewById(R.id.students_list);
        assertTrue(host.waitFor(() -> listRow(lv, "艾米") != null, 3000));
        Activity edit = openRow(host, lv, "王小虎");
        EditText name = (EditText) edit.findViewById(R.id.kid_view).findViewById(R.id.name_edit_text);
        name.setText("王大虎");
        edit.findViewById(R.id.re_right_container).performClick();
        View mom = edit.findViewById(R.id.edit_student_profile_section_mom);
        // Saving renames the mother too, from the child's name plus 妈妈: 王大虎 gives 王大虎妈妈.
        assertTrue(host.waitFor(() -> "王大虎妈妈".equals(((TextView) mom.findViewById(R.id.name_edit_text)).getText().toString()), 3000));
        mom.findViewById(R.id.item_pwd).findViewById(R.id.op_text_view).performClick();
        host.waitFor(() -> edit.getString(R.string.reset_inital_password_successed).equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertEquals(edit.getString(R.string.reset_inital_password_successed), ShadowToast.getTextOfLatestToast());

        Activity transfer = ClassManageTest.open(host, edit.findViewById(R.id.kid_edit_transfer_class));
        ListView classes = (ListView) transfer.findViewById(R.id.transfer_lv);
        View target = listRow(classes, "中一班");
        // Moving the student to 中一班 takes a confirmation; the transfer screen then closes.
        classes.performItemClick(target, (Integer) target.getTag(R.id.students_list), 0);
        confirm();
        assertTrue(host.waitFor(transfer::isFinishing, 3000));

        list = host.start(list.getIntent());
        ListView lv2 = (ListView) list.findViewById(R.id.students_list);
        assertTrue(host.waitFor(() -> listRow(lv2, "艾米") != null, 3000));
        // The moved student is gone from 小一班 while 艾米 stays.
        assertEquals(null, listRow(lv2, "王大虎"));
        // the list refreshes from the server once more: rows keep their positions only after that
        host.waitFor(() -> false, 2000);
        list.findViewById(R.id.stu_list_edit).performClick();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        // the list may still be refreshing from the server: delete once its row asks to confirm
        assertTrue(host.waitFor(() -> {
            listRow(lv2, "艾米").findViewById(R.id.item_btn_delete).performClick();
            return ShadowDialog.getLatestDialog() != shown;
        }, 8000));
        confirm();
        assertTrue(host.waitFor(() -> listRow(lv2, "艾米") == null, 8000));
        // The email entry is typed into a popup; after OK, an alert dialog is expected to show.
        listRow(lv2, "邮箱").findViewById(R.id.stu_list_button_email).performClick();
        ((EditText) popup().getContentView().findViewById(R.id.input_edtextview)).setText("head@example.com");
        popup().getContentView().findViewById(R.id.btn_ok).performClick();
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 3000));

        // Signing out first lets the new parent's account sign in with its mobile number and the
        // password 123456.
        signOut();
        // a first sign-in opens the app's first-sign-in guide
        Activity parent = host.signIn("13811112222", "123456");
        assertTrue("on top: " + parent, parent instanceof GuideFirstSignInActivity);
    }

    @Test
    public void nameClearedThenConfirmedOnLeavingIsNotSaved() {
        Activity list = smallClassOneStudents();
        ListView lv = (ListView) list.findViewById(R.id.students_list);
        assertTrue(host.waitFor(() -> listRow(lv, "小丽") != null, 3000));
        Activity edit = openRow(host, lv, "小丽");
        ((EditText) edit.findViewById(R.id.kid_view).findViewById(R.id.name_edit_text)).setText("");
        // Leaving with the name cleared brings up the give-up dialog; its positive button is
        // pressed.
        edit.findViewById(R.id.re_common_cancel).performClick();
        confirm(); // "modify" on the give-up dialog
        host.follow(1500);

        list = host.start(list.getIntent());
        ListView lv2 = (ListView) list.findViewById(R.id.students_list);
        host.follow(2000); // the list refreshes from the server
        // After the list refreshes from the server, 小丽 is still listed, so the cleared name was
        // not saved.
        assertTrue(listRow(lv2, "小丽") != null);
    }

    @Test
    public void masterAddsStaffWhoThenSignsIn() {
        Activity board = ClassManageTest.workTab(host, "13900000011", "master123");
        Activity staff = ClassManageTest.open(host, board.findViewById(R.id.manage_teacher_view));
        staff.findViewById(R.id.re_right_container).performClick();
        // The add-teacher entry sits in the popup opened by the title bar's right button.
        Activity addStaff = ClassManageTest.open(host, popup().getContentView().findViewById(R.id.add_teacher));
        ((EditText) ((ViewGroup) addStaff.findViewById(R.id.my_li)).getChildAt(0).findViewById(R.id.add_class_edit)).setText("周老师");
        addStaff.findViewById(R.id.re_right_container).performClick();
        assertTrue(host.waitFor(addStaff::isFinishing, 5000));
        staff = host.start(staff.getIntent());
        ListView slv = (ListView) staff.findViewById(R.id.students_list);
        assertTrue(host.waitFor(() -> listRow(slv, "周老师") != null, 3000));
        // The new teacher's login is read from the row's code field and then used to sign in with
        // the password 123456.
        String login = ((TextView) listRow(slv, "周老师").findViewById(R.id.item_icode)).getText().toString();

        signOut();
        Activity teacher = host.signIn(login, "123456");
        assertTrue("on top: " + teacher, teacher instanceof GuideFirstSignInActivity);
    }

    @Test
    public void formMasterSeesHerClassButMayNotDeleteItsStudents() {
        Activity board = ClassManageTest.workTab(host, "13900000013", "form123");
        Activity manage = ClassManageTest.open(host, board.findViewById(R.id.master_manage_class));
        assertTrue(host.waitFor(() -> ClassManageTest.row(manage, "大一班") != null, 3000));
        ClassManageTest.row(manage, "大一班").performClick();
        ClassManageTest.sheetRow(1);
        Activity list = host.follow(2000);
        ListView lv = (ListView) list.findViewById(R.id.students_list);
        assertTrue(host.waitFor(() -> listRow(lv, "小明") != null, 3000));
        // neither a head nor a teacher: no add button, and no edit button to delete with
        assertFalse(list.findViewById(R.id.stu_list_add_student).isShown());
        assertFalse(list.findViewById(R.id.stu_list_edit).isShown());
    }
}
