package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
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
import com.torlaren.minhang.yuan.dao.AccountDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 19: class management from the Work tab (create, rename, teachers, parent activity). */
@RunWith(RobolectricTestRunner.class)
public class ClassManageTest {

    private final AppHost host = new AppHost();

    @Before
    public void signedOut() {
        AccountDao.resetAccount();
        AccountDao.clean();
    }

    /** Signs in and opens the main board's Work tab; returns the board. */
    static Activity workTab(AppHost host, String login, String password) {
        Activity board = host.signIn(login, password);
        board.findViewById(R.id.tab_rb_work).performClick();
        host.follow(300);
        return board;
    }

    /** Clicks a view and returns the screen the app opens for it. */
    static Activity open(AppHost host, View v) {
        v.performClick();
        return host.follow(2000);
    }

    /** Clicks row i of the app's bottom sheet (MMAlert). */
    static void sheetRow(int i) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i).performClick();
    }

    static View row(Activity a, String name) {
        ViewGroup list = (ViewGroup) a.findViewById(R.id.classes_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.class_manage_tv_item);
            if (tv != null && tv.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void masterCreatesRenamesAndStaffsAClass() {
        Activity board = workTab(host, "13900000011", "master123");
        Activity add = open(host, board.findViewById(R.id.create_class_view));
        ViewGroup rows = (ViewGroup) add.findViewById(R.id.my_li);
        add.findViewById(R.id.add_footer).performClick();
        assertEquals("an empty name adds no row", 1, rows.getChildCount());
        ((EditText) rows.getChildAt(0).findViewById(R.id.add_class_edit)).setText("果果");
        add.findViewById(R.id.re_right_container).performClick();
        assertTrue(host.waitFor(add::isFinishing, 5000));

        Activity manage = open(host, board.findViewById(R.id.master_manage_class));
        assertTrue(host.waitFor(() -> row(manage, "果果") != null, 3000));

        row(manage, "果果").performClick();
        sheetRow(2);
        PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.input_edtextview)).setText("苹果");
        popup.getContentView().findViewById(R.id.btn_ok).performClick();
        assertTrue(host.waitFor(() -> row(manage, "苹果") != null, 3000));

        row(manage, "苹果").performClick();
        sheetRow(0);
        Activity teachers = host.follow(2000);
        View chen = teacherRow(teachers, "陈老师");
        assertTrue(!((CheckBox) chen.findViewById(R.id.cb_teacher)).isChecked());
        chen.performClick();
        teachers.findViewById(R.id.re_right_container).performClick();
        assertTrue(host.waitFor(teachers::isFinishing, 3000));

        row(manage, "苹果").performClick();
        sheetRow(0);
        Activity again = host.follow(2000);
        assertTrue(((CheckBox) teacherRow(again, "陈老师").findViewById(R.id.cb_teacher)).isChecked());
    }

    static View teacherRow(Activity a, String name) {
        ViewGroup list = (ViewGroup) a.findViewById(R.id.teacher_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.teacher_name)).getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name + " not listed");
    }
}
