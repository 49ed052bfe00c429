/*
 * Adds a student to 小一班 through the backend API, then, as the headquarters manager in the app,
 * opens that student's edit screen and transfers them to a class of the branch school. The
 * transfer screen's send button stays disabled until pick has chosen both the school and the class
 * through ClassAssignActivity. Each picker's result is handed back with host.returnResult.
 * Afterwards the branch class's student list on the server must contain the student, and the
 * transfer screen's result must carry the branch's school id.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static com.torlaren.minhang.yuan.receivers.DefaultPushReceiverTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The headquarters manager moves a kid of 小一班 into the branch school's class (TransferSchoolActivity). */
@RunWith(RobolectricTestRunner.class)
public class TransferSchoolTest {

    @Test
    public void hqManagerTransfersAStudentToTheBranch() throws Exception {
        AppHost.freshInstall();
        AppHost host = new AppHost();
        // a kid of its own, added from another phone, so no seeded kid moves
        JSONObject hq = call("POST", "signin", null, "loginName=13900000020&passwd=hq1234").getJSONObject("data");
        // The API expects the credentials as "userId:token".
        String auth = hq.getString("userId") + ":" + hq.getString("token");
        // The name is URL-encoded because it is Chinese and sent as form data.
        call("POST", "s/y/class/5f3000000000000000000003/student", auth, "name=" + java.net.URLEncoder.encode("转园小宝", "UTF-8") + "&mobile=13811113333");

        Activity board = ClassManageTest.workTab(host, "13900000020", "hq1234");
        Activity manage = ClassManageTest.open(host, board.findViewById(R.id.master_manage_class));
        ClassManageTest.row(manage, "小一班").performClick();
        // The second entry of the class's action sheet opens the student list.
        ClassManageTest.sheetRow(1);
        Activity list = host.follow(2000);
        ListView kids = list.findViewById(R.id.students_list);
        // The list loads asynchronously, so the test waits for the new student's row before
        // opening it.
        assertTrue(host.waitFor(() -> StudentStaffTest.listRow(kids, "转园小宝") != null, 3000));
        Activity edit = StudentStaffTest.openRow(host, kids, "转园小宝");

        View row = edit.findViewById(R.id.kid_transfer_school);
        assertEquals(View.VISIBLE, row.getVisibility()); // only an HQ manager may move a kid to another school
        Activity transfer = ClassManageTest.open(host, row);
        assertTrue("on top: " + transfer, transfer instanceof TransferSchoolActivity);
        // Send is disabled while no school and class are chosen.
        assertTrue(!transfer.findViewById(R.id.send_btn).isEnabled());

        // The school is picked before the class, since the class picker is reached from the row
        // after the school is set.
        pick(host, transfer, R.id.item_select_school, "阳光幼儿园春申分园");
        pick(host, transfer, R.id.item_select_org, "分园大班");
        assertTrue(transfer.findViewById(R.id.send_btn).isEnabled());
        transfer.findViewById(R.id.send_btn).performClick();
        assertTrue(host.waitFor(transfer::isFinishing, 5000));
        // The finished transfer screen reports the destination school's id in its result.
        assertEquals(SchoolSwitchTest.BRANCH, org.robolectric.Shadows.shadowOf(transfer).getResultIntent().getStringExtra("com.torlaren.minhang.school_id"));

        // the kid now belongs to the branch's class
        JSONObject kid = null;
        // Lists the branch class's students from the server, using the HQ token obtained above.
        org.json.JSONArray students = call("GET", "s/y/class/5f3000000000000000000021/student", auth, null).getJSONArray("data");
        // If several students share the name, the last match is kept; any match passes.
        for (int i = 0; i < students.length(); i++) if ("转园小宝".equals(students.getJSONObject(i).optString("name"))) kid = students.getJSONObject(i);
        assertTrue("in the branch class: " + students, kid != null);
    }

    /** Opens the picker behind a row of the transfer screen, picks the named item and hands the result back. */
    private static void pick(AppHost host, Activity transfer, int rowId, String name) {
        Activity picker = ClassManageTest.open(host, transfer.findViewById(rowId));
        // Both rows open the same ClassAssignActivity picker.
        assertTrue("on top: " + picker, picker instanceof ClassAssignActivity);
        ListView lv = picker.findViewById(R.id.survey_choose_class_list);
        assertTrue(host.waitFor(() -> StudentStaffTest.listRow(lv, name) != null, 3000));
        View v = StudentStaffTest.listRow(lv, name);
        // The row view carries its list position as a tag under R.id.students_list; that tag is
        // passed as the position, with id 0.
        lv.performItemClick(v, (Integer) v.getTag(R.id.students_list), 0);
        // The right container of the title bar confirms the choice before the result is returned.
        picker.findViewById(R.id.re_right_container).performClick();
        host.returnResult(transfer, picker);
    }
}
