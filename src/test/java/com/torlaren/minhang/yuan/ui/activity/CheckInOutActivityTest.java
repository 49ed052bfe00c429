/*
 * Drives the attendance and morning-check screens end to end under Robolectric, through an AppHost
 * that signs in, starts screens and returns the one the app brings on top. Each test taps the UI
 * (grid cells, list rows, the title bar's right button, the confirm dialog), waits for the screen
 * to finish, then reads what was stored back through DailyCheckProtocol, whose execute runs before
 * its getters are read. Order matters across steps: check-out preselects the kids who checked in,
 * and the daily and monthly reports count what the earlier check-in, morning check and check-out
 * recorded. Private helpers find rows by the name text their adapters render.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.HealthCheck;
import com.torlaren.minhang.yuan.protocol.DailyCheckProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;


/** Attendance and health: check in and out, the morning check, the daily and monthly reports. */
@RunWith(RobolectricTestRunner.class)
public class CheckInOutActivityTest {

    /**
     * JUnit makes a new test instance per test method, so each test drives its own host.
     */
    private final AppHost host = new AppHost();

    /**
     * Presses the positive button of the most recently shown dialog, so it must directly follow
     * the tap that raises the confirm dialog; with no dialog shown, getLatestDialog yields null
     * and the cast chain fails.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The right-hand clickable is looked up inside the given title bar because each screen names
     * its bar differently (check_in_out_title_bar, title_bar, attendance_statistics_title_bar).
     */
    private static void right(Activity a, int titleBar) {
        a.findViewById(titleBar).findViewById(R.id.common_title_right_clickable).performClick();
    }

    /** Opens a screen with the class the main menu's class picker hands it. */
    private Activity open(Activity from, Class<?> cls, String classId, int type) {
        Intent i = new Intent(from, cls).putExtra("com.torlaren.minhang.yuan.String", classId);
        // A type of 0 adds no type extra, which is how the health check and history screens are
        // opened, e.g. open(board, HealthCheckActivity.class, cls, 0).
        if (type != 0) i.putExtra("com.torlaren.minhang.yuan.Type", type);
        Activity a = host.start(i);
        // Gives the new screen time to load its class data before the caller reads its views.
        host.follow(1500);
        return a;
    }

    @Test
    public void checkInFromTheWorkTabThenOut() throws Exception {
        Activity board = host.signIn("13900000010", "teacher123");
        board.findViewById(R.id.tab_rb_work).performClick();
        host.follow(300);
        ((android.support.v4.app.FragmentActivity) board).getSupportFragmentManager().findFragmentByTag("work").getView()
                .findViewById(R.id.student_checking_view).performClick();
        Activity checkIn = host.follow(2000);
        assertTrue("on top: " + checkIn, checkIn instanceof CheckInOutActivity);
        GridView grid = (GridView) checkIn.findViewById(R.id.check_in_out_grid_view);
        // The grid has one cell per kid in the class; this count is what the server must later
        // report as checked in.
        int kids = grid.getAdapter().getCount();
        right(checkIn, R.id.check_in_out_title_bar);
        confirm();
        // Submitting is asynchronous; the screen finishes only after the save completes, so the
        // protocol reads below wait on this.
        assertTrue(host.waitFor(checkIn::isFinishing, 3000));

        // Asks the server for the same class's check-in record, independent of anything the screen
        // cached.
        DailyCheckProtocol in = DailyCheckProtocol.getCheckInStatusProtocol("5f3000000000000000000002");
        in.execute();
        // on the first visit of the day every kid is preselected
        assertEquals(kids, in.getUserIdResult().size());
        assertTrue(in.getUserIdResult().contains("5f4000000000000000000203"));

        // checking out preselects the kids who checked in
        Activity checkOut = open(board, CheckInOutActivity.class, "5f3000000000000000000002", CheckInOutActivity.TYPE_CHECK_OUT);
        right(checkOut, R.id.check_in_out_title_bar);
        confirm();
        assertTrue(host.waitFor(checkOut::isFinishing, 3000));
        DailyCheckProtocol out = DailyCheckProtocol.getCheckOutStatusProtocol("5f3000000000000000000002");
        out.execute();
        // Every kid checked in was preselected and submitted at check-out, so both result
        // collections must be equal.
        assertEquals(in.getUserIdResult(), out.getUserIdResult());
    }

    @Test
    public void dailyAndMonthlyReportsCountTheRecords() throws Exception {
        String cls = "5f3000000000000000000001"; // 大一班: 小明, 小红
        Activity board = host.signIn("13900000013", "form123");

        // only 小明 is checked in: every other preselected kid is tapped off
        Activity checkIn = open(board, CheckInOutActivity.class, cls, CheckInOutActivity.TYPE_CHECK_IN);
        GridView grid = (GridView) checkIn.findViewById(R.id.check_in_out_grid_view);
        int kids = grid.getAdapter().getCount();
        // getView builds a fresh cell for each position; every cell whose name is not the kept kid
        // is clicked once, deselecting it, so with two kids exactly one click happens.
        for (int i = 0; i < kids; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (!((TextView) cell.findViewById(R.id.check_in_out_grid_item_name)).getText().toString().equals("小明")) {
                grid.performItemClick(cell, i, i);
            }
        }
        right(checkIn, R.id.check_in_out_title_bar);
        confirm();
        assertTrue(host.waitFor(checkIn::isFinishing, 3000));

        // the morning check: 小明 to be observed
        Activity health = open(board, HealthCheckActivity.class, cls, 0);
        ListView rows = (ListView) health.findViewById(R.id.health_check_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (((TextView) row.findViewById(R.id.health_check_item_name)).getText().toString().equals("小明")) {
                // Marks only the matching row as to be observed; every other row keeps the
                // screen's default state.
                row.findViewById(R.id.health_check_item_status_observe).performClick();
            }
        }
        right(health, R.id.title_bar);
        confirm();
        assertTrue(host.waitFor(health::isFinishing, 3000));

        // 小明, the one checked in, is checked out
        Activity checkOut = open(board, CheckInOutActivity.class, cls, CheckInOutActivity.TYPE_CHECK_OUT);
        right(checkOut, R.id.check_in_out_title_bar);
        confirm();
        assertTrue(host.waitFor(checkOut::isFinishing, 3000));

        Activity daily = open(board, DailyCheckHistoryActivity.class, cls, 0);
        TextView count = (TextView) daily.findViewById(R.id.attendance_statistics_tv_people_count);
        // The header reads total/actual; with two kids and one checked in it is the total format
        // filled with 2, a slash, then the actual format filled with 1.
        assertEquals(String.format(daily.getString(R.string.menu_daily_check_people_number), kids) + "/"
                + String.format(daily.getString(R.string.menu_daily_check_people_number_actually), 1), count.getText().toString());
        ListView list = (ListView) daily.findViewById(R.id.daily_check_list);
        // The daily list keeps a row for every kid, whether checked in or not.
        assertEquals(kids, list.getAdapter().getCount());

        // 小红, not checked in, has no details; 小明's row opens his
        clickRow(list, R.id.daily_check_list__item_name, "小红");
        // Tapping a kid with no record starts no activity, so Robolectric has no next started
        // intent to return.
        assertEquals(null, shadowOf(daily).getNextStartedActivity());
        clickRow(list, R.id.daily_check_list__item_name, "小明");
        Activity details = host.follow(500);
        assertTrue("on top: " + details, details instanceof DailyCheckDetailsActivity);
        // The details screen shows the state recorded at the morning check, here the observe
        // label.
        assertEquals("观察", ((TextView) details.findViewById(R.id.health_check_state_tv)).getText().toString());

        // The daily history's right title-bar button leads to the monthly report.
        right(daily, R.id.attendance_statistics_title_bar);
        Activity monthly = host.follow(1500);
        assertTrue("on top: " + monthly, monthly instanceof MonthlyCheckHistoryActivity);
        ListView months = (ListView) monthly.findViewById(R.id.daily_check_list);
        // the second column, headed 离园天数, counts the days checked out
        assertEquals("1", cell(months, "小明", R.id.daily_check_list__item_check_health));
        assertEquals("0", cell(months, "小红", R.id.daily_check_list__item_check_health));
        View popup = monthly.findViewById(R.id.monthly_report_popup);
        clickRow(months, R.id.daily_check_list__item_name, "小红");
        // Tapping a kid with no days recorded leaves the summary popup hidden; tapping one with
        // records shows it.
        assertFalse(popup.isShown());
        clickRow(months, R.id.daily_check_list__item_name, "小明");
        assertTrue(popup.isShown());
        String days = monthly.getString(R.string.menu_daily_check_day);
        // The one kid kept has one day each of check-in, check-out and observation, and no healthy
        // day because he was marked to observe.
        assertEquals(String.format(days, 1), ((TextView) popup.findViewById(R.id.health_check_in_tv)).getText().toString());
        assertEquals(String.format(days, 1), ((TextView) popup.findViewById(R.id.health_check_out_tv)).getText().toString());
        assertEquals(String.format(days, 1), ((TextView) popup.findViewById(R.id.health_check_observe_tv)).getText().toString());
        assertEquals(String.format(days, 0), ((TextView) popup.findViewById(R.id.health_check_health_tv)).getText().toString());
    }

    @Test
    public void teacherChecksInDoesTheMorningCheckAndChecksOutFromTheMainMenu() throws Exception {
        String cls = "5f3000000000000000000003", kid = "5f4000000000000000000204"; // 小一班: 小丽
        Activity menu = HomeTimelineActivityTest.menu(host, "13900000015", "teacher223");
        // The three entries run in the order check in, morning check, check out, so check-out
        // finds the kid already checked in and preselected.
        for (int entry : new int[]{R.string.menu_daily_check_in, R.string.menu_daily_check_health, R.string.menu_daily_check_out}) {
            // Each pass reopens the daily-check submenu from the main menu before picking the
            // entry.
            HomeTimelineActivityTest.pick(host, menu, R.string.menu_daily_check);
            HomeTimelineActivityTest.pick(host, menu, entry);
            // 刘老师 has two classes: the menu asks which
            Activity a = HomeTimelineActivityTest.pickClass(host, "小一班");
            // The morning check and attendance screens use different title bars and different row
            // handling, so the branch picks the right ones.
            if (entry == R.string.menu_daily_check_health) {
                assertTrue("on top: " + a, a instanceof HealthCheckActivity);
                ListView rows = (ListView) a.findViewById(R.id.health_check_list);
                rows.getAdapter().getView(rowOf(rows, R.id.health_check_item_name, "小丽"), null, rows)
                        .findViewById(R.id.health_check_item_status_observe).performClick();
                right(a, R.id.title_bar);
            } else {
                assertTrue("on top: " + a, a instanceof CheckInOutActivity);
                right(a, R.id.check_in_out_title_bar);
            }
            confirm();
            assertTrue(host.waitFor(a::isFinishing, 3000));
        }
        DailyCheckProtocol out = DailyCheckProtocol.getCheckOutStatusProtocol(cls);
        out.execute();
        assertTrue(out.getUserIdResult().contains(kid));
        DailyCheckProtocol health = DailyCheckProtocol.getHealthCheckProtocol(cls);
        health.execute();
        // Only the record whose userId matches the kid is checked; it must carry the observe state
        // set on screen.
        for (HealthCheck h : health.getHealthCheckResult()) if (kid.equals(h.userId)) assertEquals(HealthCheck.ST_OBSERVE, h.getStateType());
    }

    @Test
    public void morningCheckNoteIsKeptWhenTheCheckScreenIsMadeAnewForItsResult() throws Exception {
        String cls = "5f3000000000000000000003", kid = "5f4000000000000000000204"; // 小一班: 小丽
        Activity menu = HomeTimelineActivityTest.menu(host, "13900000015", "teacher223");
        // The check-in is recorded straight through the protocol, skipping the check-in screen,
        // before the morning check is opened.
        DailyCheckProtocol.doCheckInProtocol(cls, Collections.singletonList(kid)).execute();
        HomeTimelineActivityTest.pick(host, menu, R.string.menu_daily_check);
        HomeTimelineActivityTest.pick(host, menu, R.string.menu_daily_check_health);
        Activity check = HomeTimelineActivityTest.pickClass(host, "小一班");
        ListView rows = (ListView) check.findViewById(R.id.health_check_list);
        rows.getAdapter().getView(rowOf(rows, R.id.health_check_item_name, "小丽"), null, rows)
                .findViewById(R.id.health_check_item_btn_detail).performClick();
        Activity editor = host.follow(1000);
        assertTrue("on top: " + editor, editor instanceof MultilineEditorActivity);
        ((EditText) editor.findViewById(R.id.multiline_editor)).setText("有点咳嗽");
        // The editor's right container saves the typed text as its result and finishes.
        editor.findViewById(R.id.re_right_container).performClick();

        // the system had reclaimed the check screen behind the editor: it is made anew from its saved state and
        // gets the editor's result before it resumes
        Bundle state = new Bundle();
        // Captures the state the original check screen would hand the system before being
        // reclaimed.
        new Instrumentation().callActivityOnSaveInstanceState(check, state);
        // A fresh instance is built with the same intent and driven through create, start, restore
        // and postCreate with that saved bundle, as the system does on recreation.
        ActivityController<HealthCheckActivity> again = Robolectric.buildActivity(HealthCheckActivity.class, check.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state);
        // The editor's result is delivered to the new instance before resume, matching the order
        // the system uses; the note must survive this path to be saved.
        shadowOf(again.get()).callOnActivityResult(50, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        Activity a = again.resume().visible().get();
        // Lets the recreated screen finish loading before its title button is tapped.
        host.follow(1500);
        right(a, R.id.title_bar);
        confirm();
        assertTrue(host.waitFor(a::isFinishing, 3000));
        DailyCheckProtocol health = DailyCheckProtocol.getHealthCheckProtocol(cls);
        health.execute();
        String note = null;
        // The last record matching the kid gives the note; it stays null if none matches, failing
        // the assertion.
        for (HealthCheck h : health.getHealthCheckResult()) if (kid.equals(h.userId)) note = h.detail;
        assertEquals("有点咳嗽", note);
    }

    @Test
    public void branchHeadSeesTheDailyAndMonthlyHistoryFromTheMainMenu() throws Exception {
        Activity menu = HomeTimelineActivityTest.branchMenu(host);
        // an admin goes straight to the history of the branch's only class
        Activity daily = HomeTimelineActivityTest.pick(host, menu, R.string.menu_daily_check);
        assertTrue("on top: " + daily, daily instanceof DailyCheckHistoryActivity);
        ListView list = (ListView) daily.findViewById(R.id.daily_check_list);
        // rowOf throws an AssertionError when the name is missing, so reaching this check already
        // proves the row exists.
        assertTrue(rowOf(list, R.id.daily_check_list__item_name, "小宇") >= 0);
        right(daily, R.id.attendance_statistics_title_bar);
        Activity monthly = host.follow(1500);
        assertTrue("on top: " + monthly, monthly instanceof MonthlyCheckHistoryActivity);
        ListView months = (ListView) monthly.findViewById(R.id.daily_check_list);
        assertTrue(rowOf(months, R.id.daily_check_list__item_name, "小宇") >= 0);
    }

    /**
     * Scans rows in adapter order, building each with getView and no recycled view, and returns
     * the index of the first row whose name view shows the text; throws rather than returning -1
     * when no row matches.
     */
    private static int rowOf(ListView list, int nameId, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(nameId)).getText().toString().equals(name)) return i;
        }
        throw new AssertionError("no row " + name);
    }

    private static String cell(ListView list, String name, int id) {
        // Finds the row by its name column, then reads another TextView of that same row, e.g. the
        // count column of the monthly report.
        View row = list.getAdapter().getView(rowOf(list, R.id.daily_check_list__item_name, name), null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void clickRow(ListView list, int nameId, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(nameId)).getText().toString().equals(name)) {
                // Position and id are both the index, matching what the adapter views are looked
                // up by; only the first matching row is clicked.
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
