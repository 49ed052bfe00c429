/*
 * Exercises the people pages: a user's profile and timeline, friend requests, the class and school
 * pages, the favourites list, pinning, paging and pull-to-refresh. Each test starts from
 * Fresh.install and signs in with AppHost. Pages are opened either through the UI or with
 * userPage, the same intent the app builds for a user id. The private helpers read state out of
 * the live view tree: all flattens it, and row, noteId and notes scan every ListView adapter for
 * Note items. connection asks the server for a relation and then reads it from ConnectionDao.
 * Several tests also call the backend directly through call, to act as a second phone.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.torlaren.minhang.yuan.receivers.DefaultPushReceiverTest.call;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ConnectionDao;
import com.torlaren.minhang.yuan.entity.Connection;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.protocol.ConnectionProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** People pages (a user's, class's and school's timeline, favourites, profile, friends). */
@RunWith(RobolectricTestRunner.class)
public class UserTimelineActivityTest {

    /**
     * Server ids of the seeded parent accounts. They are used as intent extras, as connection keys
     * and in API paths.
     */
    private static final String PARENT1 = "5f4000000000000000000101", PARENT2 = "5f4000000000000000000103",
            PARENT3 = "5f4000000000000000000104", PARENT_MOM = "5f4000000000000000000102", PARENT_LI_MOM = "5f4000000000000000000105";
    /**
     * A seeded post whose sender is PARENT1; the first test finds it on the parents tab.
     */
    private static final String PARENT_NOTE = "小明回家说今天特别开心！";

    private final AppHost host = new AppHost();

    /**
     * Resets the app before every test, so a signed-in account or cached data from another test
     * does not leak in.
     */
    @Before
    public void fresh() {
        Fresh.install();
    }

    @Test
    public void parentOpensProfileMessagesAndBefriendsAnother() throws Exception {
        // parent 2 finds parent 1's post on the parents tab and taps its sender
        Activity board = host.signIn("13800000103", "parent223");
        // Switches to the parents tab by tapping its label.
        tap(board, "家长");
        View row = row(board, PARENT_NOTE);
        // Tapping the sender area of the row opens that user's profile.
        row.findViewById(R.id.user_press_content).performClick();
        Activity profile = host.follow(2000);
        assertTrue("on top: " + profile, profile instanceof UserProfileActivity);
        assertEquals("小明爸爸", ((TextView) profile.findViewById(R.id.user_profile_display_name)).getText().toString());

        // "send message" opens a one-to-one chat with them
        profile.findViewById(R.id.send_message_container).performClick();
        // Reading the next started intent checks the chat target without the test following it to
        // the chat screen.
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatEntryActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(PARENT1, chat.getStringExtra("com.torlaren.minhang.chat_entry_activity.single_user_id"));

        // their timeline lists their post; add them as a friend
        profile.findViewById(R.id.view_timeline).performClick();
        Activity timeline = host.follow(3000);
        assertTrue("on top: " + timeline, timeline instanceof UserTimelineActivity);
        assertTrue(host.waitFor(() -> row(timeline, PARENT_NOTE) != null, 5000));
        View add = timeline.findViewById(R.id.cover_add_friend);
        assertTrue(host.waitFor(() -> add.getVisibility() == View.VISIBLE, 5000));
        add.performClick();
        // A freshly sent request shows up as a pending connection after the server is queried.
        assertTrue(host.waitFor(() -> { Connection c = connection(PARENT1); return c != null && c.pending; }, 5000));

        // parent 1 opens the request (the push's user page) and accepts it
        Fresh.install();
        host.signIn("13800000101", "parent123");
        Activity requester = host.start(userPage(PARENT2));
        host.follow(2000);
        // The requester's page shows the accept and reject buttons only while a request from them
        // is open.
        assertTrue(host.waitFor(() -> requester.findViewById(R.id.cover_accept_reject).getVisibility() == View.VISIBLE, 5000));
        requester.findViewById(R.id.cover_accept_friend).performClick();
        // Accepting turns the connection into a non-pending one.
        assertTrue(host.waitFor(() -> { Connection c = connection(PARENT2); return c != null && !c.pending; }, 5000));
    }

    @Test
    public void friendRequestRejected() throws Exception {
        host.signIn("13800000104", "parent323");
        Activity page = host.start(userPage(PARENT1));
        assertTrue(host.waitFor(() -> page.findViewById(R.id.cover_add_friend).getVisibility() == View.VISIBLE, 5000));
        page.findViewById(R.id.cover_add_friend).performClick();
        // Any connection record, pending or not, proves the request was stored.
        assertTrue(host.waitFor(() -> connection(PARENT1) != null, 5000));

        Fresh.install();
        host.signIn("13800000101", "parent123");
        Activity requester = host.start(userPage(PARENT3));
        assertTrue(host.waitFor(() -> requester.findViewById(R.id.cover_accept_reject).getVisibility() == View.VISIBLE, 5000));
        requester.findViewById(R.id.cover_reject_friend).performClick();
        // After a rejection, the server fetch fails or finds nothing, so connection returns null.
        assertTrue(host.waitFor(() -> connection(PARENT3) == null, 5000));
    }

    @Test
    public void requestAcceptedOnTheOtherPhoneNoLongerWaits() throws Exception {
        // 小丽妈妈 asks 小明妈妈 to be her friend: her page of 小明妈妈 waits for the answer
        host.signIn("13800000105", "parent423");
        Activity page = host.start(userPage(PARENT_MOM));
        assertTrue(host.waitFor(() -> page.findViewById(R.id.cover_add_friend).getVisibility() == View.VISIBLE, 5000));
        page.findViewById(R.id.cover_add_friend).performClick();
        // The sender's page shows the waiting text while her request is pending.
        assertTrue(host.waitFor(() -> page.findViewById(R.id.waiting_text).getVisibility() == View.VISIBLE, 5000));
        page.finish();

        // 小明妈妈 accepts on her phone; 小丽妈妈's page of her no longer waits
        org.json.JSONObject mom = call("POST", "signin", null, "loginName=13800000102&passwd=parent123").getJSONObject("data");
        // The other side accepts directly on the server, so the app learns of it only when it
        // reloads the page.
        call("POST", "s/connection/" + PARENT_LI_MOM + "/accept", mom.getString("userId") + ":" + mom.getString("token"), "");
        Activity again = host.start(userPage(PARENT_MOM));
        // Reads the local record keyed by the current user and the other user, filled when the
        // page reloads the relation.
        assertTrue(host.waitFor(() -> { Connection c = ConnectionDao.getConnection(AccountDao.getCurrentUserId(), PARENT_MOM);
            return c != null && !c.pending; }, 5000));
        host.follow(500);
        // The reopened page hides the waiting text once the connection is no longer pending.
        assertEquals(View.GONE, again.findViewById(R.id.waiting_text).getVisibility());
    }

    @Test
    public void classSchoolOwnTimelinesAndFavourites() throws Exception {
        Activity board = host.signIn("13900000013", "form123");
        // a class's page (IconClickListener's intent for an organisation user) lists notes to that class
        Activity cls = host.start(userPage("5f2000000000000000000011"));
        assertTrue(host.waitFor(() -> row(cls, "今天大一班的小朋友们学习了折纸，做了很多小船。") != null, 5000));
        // A note of another class must not leak into this class's page.
        assertNull(row(cls, "中一班今天户外活动：拍皮球比赛。"));
        // The note id is kept for the favourite step further down.
        String folding = noteId(cls, "今天大一班的小朋友们学习了折纸，做了很多小船。");
        cls.finish();
        host.follow(500);
        // the school's page lists the school's notices
        Activity school = host.start(userPage("5f2000000000000000000001"));
        assertTrue(host.waitFor(() -> row(school, "本周五下午三点召开家长会，请各位家长准时参加。") != null, 5000));
        school.finish();
        // a class with no notes for her (小一班): its page settles empty, the spinner stopped, its notes asked for a few times, not without end
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(log, true));
        Activity empty;
        try {
            empty = host.start(userPage("5f2000000000000000000013"));
            host.follow(3000);
        } finally {
            // Restores System.out in finally, so later output is not swallowed if starting the
            // page throws.
            System.setOut(out);
        }
        // The empty page must list no notes and show no visible spinner anywhere in its window.
        assertTrue(notes(empty).isEmpty() && all(empty.getWindow().getDecorView()).stream().noneMatch(v -> v instanceof android.widget.ProgressBar && v.isShown()));
        // Splitting on the request path gives one piece more than the number of requests, so at
        // most 4 pieces means at most 3 requests; a retry loop would exceed that within 3 s.
        assertTrue(log.toString().split("GET /1/s/y/user/5f2000000000000000000013/notes").length <= 4);
        empty.finish();

        // favourites: the More tab's entry lists the notes favourited from their details
        board = host.start(new Intent(RuntimeEnvironment.getApplication(), com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity.class));
        host.follow(1500);
        board.findViewById(R.id.tab_rb_more).performClick();
        host.follow(300);
        board.findViewById(R.id.myfavorite).performClick();
        Activity fav = host.follow(3000);
        assertTrue("on top: " + fav, fav instanceof UserTimelineActivity);
        host.follow(1500);
        // The current count is recorded first, because favourites left by other tests may already
        // be listed.
        int before = notes(fav).size();
        // favourite one through the app's own call, then the list shows it on refresh
        com.torlaren.minhang.yuan.protocol.FavoriteProtocol.getFavoriteProtocol(folding, true).execute();
        // Restarts the favourites page with the same intent, so it loads the list again.
        Activity fav2 = host.start(fav.getIntent());
        assertTrue(host.waitFor(() -> notes(fav2).contains("今天大一班的小朋友们学习了折纸，做了很多小船。"), 5000));
        // Exactly one entry is added, which also shows the note is not listed twice.
        assertEquals(before + 1, notes(fav2).size());
    }

    @Test
    public void adminPinsAndUnpinsTheOnlyNoteOfTheirPage() {
        // the admin's own page holds their one notice; its menu pins it on top and takes it off again
        String notice = "各位老师：明天上午九点教研会议。";
        host.signIn("13900000012", "admin123");
        Activity page = host.start(userPage(AccountDao.getCurrentUserId()));
        assertTrue(host.waitFor(() -> notes(page).contains(notice), 5000));
        // Runs twice: the first pass pins the notice and the second unpins it. Both use the same
        // sheet entry, and the list must still hold only the notice each time.
        for (int pin = 0; pin < 2; pin++) {
            row(page, notice).findViewById(R.id.item_right_more_btn).performClick();
            ClassManageTest.sheetRow(1);
            host.follow(2000);
            assertEquals(List.of(notice), notes(page));
        }
    }

    @Test
    public void favouritesScrolledToTheirEndShowTheNextPage() throws Exception {
        // from her other phone the form master favourites 26 private notes of hers: one more than a page
        org.json.JSONObject me = call("POST", "signin", null, "loginName=13900000013&passwd=form123").getJSONObject("data");
        String auth = me.getString("userId") + ":" + me.getString("token");
        List<String> ids = new ArrayList<>();
        try {
            // 26 notes are one more than the 25 the first page shows, so exactly one note must
            // come from the next page.
            for (int i = 0; i < 26; i++) {
                ids.add(call("POST", "s/note", auth, "entry=3&secret=1&text=" + java.net.URLEncoder.encode("收藏的第" + i + "条", "UTF-8"))
                        .getJSONObject("data").getString("id"));
                call("POST", "s/note/" + ids.get(i) + "/favorite", auth, "");
            }
            Activity board = host.signIn("13900000013", "form123");
            board.findViewById(R.id.tab_rb_more).performClick();
            host.follow(300);
            board.findViewById(R.id.myfavorite).performClick();
            Activity fav = host.follow(3000);
            assertTrue("on top: " + fav, fav instanceof UserTimelineActivity);
            // The first page shows 25 notes.
            assertTrue(host.waitFor(() -> notes(fav).size() == 25, 5000));
            // she scrolls to the end of the list: the older favourite follows
            ListView list = (ListView) fav.findViewById(R.id.timeline_list_view);
            // Drags at most 30 times, and stops as soon as the list grows.
            for (int i = 0; i < 30 && notes(fav).size() == 25; i++) {
                dragUp(list);
                host.follow(500);
            }
            assertTrue(host.waitFor(() -> notes(fav).size() == 26, 5000));
        } finally {
            // the backend outlives this test in the JVM: her class page and timelines lose the notes again
            for (String id : ids) {
                call("DELETE", "s/note/" + id, auth, null);
            }
        }
    }

    @Test
    public void aPullDownPushedSlowlyBackUpDoesNotRefresh() {
        // a finger pulls the admin's own page down from its top until the header says to let go
        host.signIn("13900000012", "admin123");
        Activity page = host.start(userPage(AccountDao.getCurrentUserId()));
        assertTrue(host.waitFor(() -> notes(page).contains("各位老师：明天上午九点教研会议。"), 5000));
        View pull = page.findViewById(R.id.user_timeline_view);
        TextView tip = pull.findViewById(R.id.pull_to_refresh_text);
        // All events share one timestamp; the views only react to the coordinates.
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Ten 40 px moves, from 140 down to 500, pull the header 400 px below the touch-down
        // point.
        for (int y = 140; y <= 500; y += 40) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // Far enough down, the header reads the release label.
        assertEquals(page.getString(R.string.pull_to_refresh_release_label), tip.getText().toString());
        // then slowly pushes it back up to where it started and lets go: the header goes away, no refresh
        for (int y = 498; y >= 100; y -= 2) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // Lets go at the starting point, where the pull distance is zero.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        // The header's spinner stays hidden, and the text is not the refreshing label, so no
        // refresh started.
        assertEquals(View.GONE, pull.findViewById(R.id.pull_to_refresh_progress).getVisibility());
        assertFalse(page.getString(R.string.pull_to_refresh_refreshing_label).equals(tip.getText().toString()));
    }

    // ---- helpers

    /** A finger drags the list up by most of its height and lets go. */
    private static void dragUp(View list) {
        // Touches down at y 400 and moves up in 40 px steps to 0, ten moves in all, then lets go
        // at 0.
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 360; y >= 0; y -= 40) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 100, 0, 0));
    }

    /**
     * Builds the intent the app uses to open a user, class or school page by id.
     */
    private static Intent userPage(String userId) {
        return new Intent(RuntimeEnvironment.getApplication(), UserTimelineActivity.class)
                .putExtra("com.torlaren.minhang.yuan.String", userId);
    }

    private static Connection connection(String other) {
        try {
            // Asks the server for the relation and stores it locally. An exception means no
            // relation, and then the local store decides.
            new ConnectionProtocol(other, ConnectionProtocol.ConnectionType.GET_USER_CONNECTION).execute();
        } catch (Exception e) {
            // 404: no relation
        }
        // Reads from the local store, keyed by the signed-in user and the other user.
        return ConnectionDao.getConnection(AccountDao.getCurrentUserId(), other);
    }

    /**
     * Taps the first clickable TextView whose text equals the given text exactly, waits 1.5 s, and
     * fails if no such view exists.
     */
    private void tap(Activity a, String text) {
        for (View v : all(a.getWindow().getDecorView()))
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isClickable()) {
                v.performClick();
                host.follow(1500);
                return;
            }
        throw new AssertionError("nothing to tap: " + text);
    }

    /**
     * Builds a fresh row view with getView(i, null, list) for the first Note with this text;
     * returns null when no list holds it.
     */
    private View row(Activity a, String noteText) {
        for (View v : all(a.getWindow().getDecorView())) {
            if (!(v instanceof ListView)) continue;
            ListAdapter ad = ((ListView) v).getAdapter();
            for (int i = 0; ad != null && i < ad.getCount(); i++)
                if (ad.getItem(i) instanceof Note && noteText.equals(((Note) ad.getItem(i)).text)) return ad.getView(i, null, (ListView) v);
        }
        return null;
    }

    /**
     * Like row, but returns the note's id, and throws instead of returning null, since callers
     * need the id.
     */
    private static String noteId(Activity a, String noteText) {
        for (View v : all(a.getWindow().getDecorView())) {
            if (!(v instanceof ListView)) continue;
            ListAdapter ad = ((ListView) v).getAdapter();
            for (int i = 0; ad != null && i < ad.getCount(); i++)
                if (ad.getItem(i) instanceof Note && noteText.equals(((Note) ad.getItem(i)).text)) return ((Note) ad.getItem(i)).id;
        }
        throw new AssertionError(noteText);
    }

    /**
     * Collects the texts of Note items from every ListView in the window, in tree order and
     * adapter order. Headers and other item types are skipped.
     */
    private static List<String> notes(Activity a) {
        List<String> out = new ArrayList<>();
        for (View v : all(a.getWindow().getDecorView())) {
            if (!(v instanceof ListView)) continue;
            ListAdapter ad = ((ListView) v).getAdapter();
            for (int i = 0; ad != null && i < ad.getCount(); i++) if (ad.getItem(i) instanceof Note) out.add(((Note) ad.getItem(i)).text);
        }
        return out;
    }

    /**
     * Lists the view and all of its descendants in pre-order, the root first.
     */
    private static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
