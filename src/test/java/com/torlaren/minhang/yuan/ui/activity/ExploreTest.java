package com.torlaren.minhang.yuan.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreTest {
    static void dump(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + (v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "") + (v.getVisibility()!=0?" vis="+v.getVisibility():"");
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void explore() throws Exception {
        AppHost h = new AppHost();
        Activity a = h.signIn("13900000011", "master123");
        System.out.println("TOP " + a);
        a.findViewById(R.id.tab_rb_work).performClick();
        h.follow(500);
        a.findViewById(R.id.master_manage_class).performClick();
        a = h.follow(2000);
        System.out.println("TOP " + a);
        AppHost.screenshot(a, "classes");
        dump(a.findViewById(R.id.classes_view), "");
        ViewGroup cv = (ViewGroup) a.findViewById(R.id.classes_view);
        cv.getChildAt(0).performClick();
        h.follow(300);
        Dialog d = ShadowDialog.getLatestDialog();
        dump(d.getWindow().getDecorView(), "D ");
        ViewGroup root = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(0).performClick();
        a = h.follow(2000);
        System.out.println("TOP " + a);
        AppHost.screenshot(a, "teacher");
        dump(a.getWindow().getDecorView(), "T ");
    }

    static void clickDialogRow(int i) {
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup root = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(i).performClick();
    }
    @org.junit.Before public void clean() { com.torlaren.minhang.yuan.dao.AccountDao.resetAccount(); com.torlaren.minhang.yuan.dao.AccountDao.clean(); }
    @Test public void z() { Activity a = new AppHost().launch(); System.out.println("LAUNCH " + a); dump(a.getWindow().getDecorView(), "L "); }
    Activity work(AppHost h, String login, String pwd, int entry) {
        Activity a = h.signIn(login, pwd);
        System.out.println("SIGNED " + a + " toast " + ShadowToast.getTextOfLatestToast() + " dlg " + ShadowDialog.getLatestDialog());
        a.findViewById(R.id.tab_rb_work).performClick();
        h.follow(500);
        a.findViewById(entry).performClick();
        return h.follow(2000);
    }
    @Test
    public void create() throws Exception {
        AppHost h = new AppHost();
        Activity a = work(h, "13900000011", "master123", R.id.create_class_view);
        System.out.println("TOP " + a);
        a.findViewById(R.id.add_footer).performClick();
        dump(a.findViewById(R.id.my_li), "C ");
        ViewGroup li = (ViewGroup) a.findViewById(R.id.my_li);
        ((EditText) li.getChildAt(0).findViewById(R.id.add_class_edit)).setText("大二");
        a.findViewById(R.id.add_footer).performClick();
        ((EditText) li.getChildAt(1).findViewById(R.id.add_class_edit)).setText("中二");
        AppHost.screenshot(a, "create");
        a.findViewById(R.id.re_right_container).performClick();
        a = h.follow(2000);
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast()+" TOP " + a + " fin " + a.isFinishing());
    }
    @Test
    public void degree() throws Exception {
        AppHost h = new AppHost();
        Activity a = work(h, "13900000011", "master123", R.id.class_activity_degree);
        ((ViewGroup) a.findViewById(R.id.classes_view)).getChildAt(0).performClick();
        a = h.follow(3000);
        System.out.println("TOP " + a);
        AppHost.screenshot(a, "degree");
        dump(a.getWindow().getDecorView(), "V ");
    }
    @Test
    public void promote() throws Exception {
        AppHost h = new AppHost();
        Activity a = work(h, "13900000012", "admin123", R.id.manage_promote_class);
        System.out.println("TOP " + a);
        ViewGroup cv = (ViewGroup) a.findViewById(R.id.classes_view);
        cv.getChildAt(0).performClick();
        cv.getChildAt(1).performClick();
        a.findViewById(R.id.title_right_bar).performClick();
        h.follow(300);
        dump(cv, "P ");
        AppHost.screenshot(a, "promote");
    }
    @Test
    public void teacherRole() throws Exception {
        AppHost h = new AppHost();
        Activity a = work(h, "13900000010", "teacher123", R.id.master_manage_class);
        System.out.println("TOP " + a);
        dump(a.getWindow().getDecorView(), "R ");
        ((ViewGroup) a.findViewById(R.id.classes_view)).getChildAt(0).performClick();
        h.follow(300);
        clickDialogRow(0);
        a = h.follow(3000);
        System.out.println("TOP " + a);
        AppHost.screenshot(a, "tcm");
        dump(a.getWindow().getDecorView(), "M ");
    }

    @Test
    public void students() throws Exception {
        AppHost h = new AppHost();
        Activity a = work(h, "13900000011", "master123", R.id.master_manage_class);
        ((ViewGroup) a.findViewById(R.id.classes_view)).getChildAt(1).performClick();
        h.follow(300);
        clickDialogRow(1);
        a = h.follow(3000);
        System.out.println("TOP " + a);
        AppHost.screenshot(a, "students");
        dump(a.getWindow().getDecorView(), "S ");
        a.findViewById(R.id.stu_list_add_student).performClick();
        Activity add = h.follow(1500);
        System.out.println("TOP " + add);
        ViewGroup li = (ViewGroup) add.findViewById(R.id.my_li);
        ((EditText) li.getChildAt(0).findViewById(R.id.add_class_edit)).setText("王小虎");
        ((EditText) li.getChildAt(0).findViewById(R.id.add_mobile_edit)).setText("12345");
        add.findViewById(R.id.add_footer).performClick();
        System.out.println("BADMOBILE toast " + ShadowToast.getTextOfLatestToast() + " rows " + li.getChildCount());
        ((EditText) li.getChildAt(0).findViewById(R.id.add_mobile_edit)).setText("13811112222");
        add.findViewById(R.id.add_footer).performClick();
        ((EditText) li.getChildAt(1).findViewById(R.id.add_class_edit)).setText("艾米");
        ((EditText) li.getChildAt(1).findViewById(R.id.add_mobile_edit)).setText("13811113333");
        AppHost.screenshot(add, "addstudents");
        add.findViewById(R.id.re_right_container).performClick();
        a = h.follow(3000);
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast()+" TOP " + a);
        AppHost.screenshot(a, "students2");
        dump(a.findViewById(R.id.students_list), "S2 ");
    }
    @Test
    public void staff() throws Exception {
        AppHost h = new AppHost();
        Activity a = work(h, "13900000011", "master123", R.id.manage_teacher_view);
        System.out.println("TOP " + a);
        AppHost.screenshot(a, "staff");
        dump(a.getWindow().getDecorView(), "F ");
    }

    @Test
    public void edit() throws Exception {
        AppHost h = new AppHost();
        Activity a = work(h, "13900000011", "master123", R.id.master_manage_class);
        ((ViewGroup) a.findViewById(R.id.classes_view)).getChildAt(0).performClick();
        h.follow(300);
        clickDialogRow(1);
        a = h.follow(3000);
        android.widget.ListView lv = (android.widget.ListView) a.findViewById(R.id.students_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println("ROW " + i + " " + lv.getAdapter().getItem(i));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Activity e = h.follow(2000);
        System.out.println("TOP " + e);
        AppHost.screenshot(e, "edit");
        dump(e.getWindow().getDecorView(), "E ");
        e.findViewById(R.id.kid_edit_transfer_class).performClick();
        Activity t = h.follow(2000);
        System.out.println("TOP " + t);
        AppHost.screenshot(t, "transfer");
        dump(t.getWindow().getDecorView(), "T ");
        e.findViewById(R.id.kid_transfer_school).performClick();
        t = h.follow(2000);
        System.out.println("TOP " + t);
        AppHost.screenshot(t, "transferschool");
        dump(t.getWindow().getDecorView(), "TS ");
    }
}
