/*
 * Tests the main board after sign-in: the tab order per role, the notice timeline, the side menu,
 * the compose menu, and a note's popups for favourite and comment. signIn first clears whatever
 * account a previous test left behind, then drives the launch, splash and login screens with
 * generous waits. The other static helpers read the board: tabTitles reads the tab strip, and
 * notes unwraps the timeline's adapter behind its header, which holds, shows and spins build on.
 * noticeFromAnotherPhone posts a notice through the backend first, so the timeline's newest note
 * is a known text.
 */
package com.torlaren.minhang.yuan.ui.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.FavoriteDao;
import com.torlaren.minhang.yuan.dao.CommentDao;
import com.torlaren.minhang.yuan.entity.Comment;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.ui.adapter.TimelineFragmentAdapter;
import com.torlaren.minhang.yuan.db.DatabaseHelper;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.receivers.DefaultPushReceiverTest;
import com.torlaren.minhang.yuan.ui.activity.publish.PublishInfoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** The main board after sign-in: role tabs, timelines, side menu, compose menu and file server. */
@RunWith(RobolectricTestRunner.class)
public class MainBoardActivityTest {

    /**
     * A new AppHost per test instance.
     */
    private final AppHost host = new AppHost();

    /** Signs out and drops the data of whoever a former test left signed in (the app's database outlives a test), then signs in. */
    public static Activity signIn(AppHost host, String login, String password) {
        // Logs off only when an account is stored, so a clean install skips this step.
        if (AccountDao.getCurrent() != null) {
            Account.logoff();
        }
        // Drops the previous user's data, so the board loads only the new user's notes.
        DatabaseHelper.cleanUserData();
        // As AppHost.signIn, with more time for the splash and the sign-in on a busy machine.
        Activity top = host.launch();
        // Follows up to five more times, 2 s each, until the login field appears, in case the
        // splash takes longer.
        for (int i = 0; i < 5 && top.findViewById(R.id.login_name) == null; i++) {
            top = host.follow(2000);
        }
        ((EditText) top.findViewById(R.id.login_name)).setText(login);
        ((EditText) top.findViewById(R.id.edit_passwd)).setText(password);
        top.findViewById(R.id.btn_submit).performClick();
        // After submitting, waits 6 s and then up to five more 2 s steps for the board. Whatever
        // is on top is returned, and callers assert its type.
        top = host.follow(6000);
        for (int i = 0; i < 5 && !(top instanceof MainBoardActivity); i++) {
            top = host.follow(2000);
        }
        return top;
    }

    static List<String> tabTitles(Activity board) {
        // Every child of the strip is cast to TextView, so the strip is expected to hold only tab
        // labels.
        LinearLayout strip = (LinearLayout) board.findViewById(R.id.main_tab_strip);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** True when a shown view under root is a TextView whose text holds this text. */
    public static boolean shows(View root, String text) {
        // An invisible or gone view ends the search for its whole subtree.
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The notes the first timeline of the board holds, newest first. */
    static TimelineFragmentAdapter notes(ListView list) {
        // The timeline list carries a header, so its adapter is a HeaderViewListAdapter wrapping
        // the TimelineFragmentAdapter.
        return (TimelineFragmentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The head writes a notice from another phone, so the newest one is a text (the run's other tests add voice and video). */
    static String noticeFromAnotherPhone() throws Exception {
        // The nanoTime suffix makes the notice unique across tests that run against the same
        // backend.
        String text = "明早八点升旗，请准时到校。" + System.nanoTime();
        // Signs in over HTTP as the head to get a token for the post.
        JSONObject head = DefaultPushReceiverTest.call("POST", "signin", null, "loginName=13900000011&passwd=master123").getJSONObject("data");
        DefaultPushReceiverTest.call("POST", "s/note", head.getString("userId") + ":" + head.getString("token"),
                "entry=1&text=" + URLEncoder.encode(text, "UTF-8"));
        return text;
    }

    static boolean holds(ListView list, String text) {
        // A linear scan of the adapter. Null items are skipped.
        for (int i = 0; i < notes(list).getCount(); i++) {
            Note n = notes(list).getItem(i);
            if (n != null && text.equals(n.text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void headSignsInAndReadsTheNoticeTimeline() throws Exception {
        String newest = noticeFromAnotherPhone();
        Activity board = signIn(host, "13900000011", "master123");
        assertTrue("on top: " + board, board instanceof MainBoardActivity);
        // The first timeline list found inside the pager, the notices tab.
        ListView list = (ListView) board.findViewById(R.id.main_view_pager).findViewById(R.id.timeline_list_view);
        assertTrue(host.waitFor(() -> holds(list, newest), 5000));
        // The newest note is drawn with its text.
        assertTrue(shows(list, notes(list).getItem(0).text));
        // The board asked for the file server, so uploads have a host.
        assertTrue(host.waitFor(() -> HztApp.getFileServerHost() != null, 3000));
    }

    /** A finger pulls the list down from its top, far enough to refresh, and lets go. */
    static void pullDown(View list) {
        // Touches down at y 100, moves in 40 px steps to 500 and lets go there: a 400 px pull.
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 140; y <= 500; y += 40) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 100, 500, 0));
    }

    /** True while a spinner of the list (its pull-down header or its load-more footer) turns. */
    static boolean spins(View v) {
        // Counts a ProgressBar whose own visibility is VISIBLE, without checking its parents.
        if (v instanceof android.widget.ProgressBar && v.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (spins(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pullOnATabWhileAnotherTabRefreshesEnds() {
        Activity board = signIn(host, "13900000011", "master123");
        ViewGroup strip = (ViewGroup) board.findViewById(R.id.main_tab_strip);
        host.follow(2000);
        // the head pulls the notices down, and pulls the next tab down before that refresh has come back
        ListView notices = (ListView) board.findViewById(R.id.main_view_pager).findViewById(R.id.timeline_list_view);
        pullDown(notices);
        // The refresh has started, and its request has not come back yet.
        assertTrue(spins(notices));
        // Switches to the second tab while the first refresh is still running.
        strip.getChildAt(1).performClick();
        // the pager's page 1, as its adapter tags it
        ListView today = (ListView) ((MainBoardActivity) board).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_view_pager + ":1").getView().findViewById(R.id.timeline_list_view);
        pullDown(today);
        // Gives both refreshes time to finish.
        host.follow(3000);
        // both spinners stop
        assertFalse(spins(notices));
        assertFalse(spins(today));
    }

    @Test
    public void tabOrderFollowsTheRole() throws Exception {
        // Each case holds a login, a password and the tab titles expected in the order of
        // List.toString.
        String[][] cases = {
                {"13900000012", "admin123", "[通知, 今日园所, 班级, 保育, 家长]"},
                {"13900000010", "teacher123", "[通知, 班级, 今日园所, 保育, 家长]"},
                {"13900000009", "nurse123", "[通知, 今日园所, 保育]"},
                {"13900000014", "doctor123", "[通知, 保育, 今日园所, 家长]"},
                {"13800000101", "parent123", "[通知, 班级, 家长, 保育, 今日园所]"},
        };
        for (String[] c : cases) {
            Activity board = signIn(host, c[0], c[1]);
            // The login is the assertion message, so a failure names its case.
            assertEquals(c[0], c[2], tabTitles(board).toString());
        }
    }

    @Test
    public void sideMenuFiltersAndCloses() {
        MainBoardActivity board = (MainBoardActivity) signIn(host, "13900000013", "form123");
        // The class tab (second for a form master) and its side menu.
        ((ViewGroup) board.findViewById(R.id.main_tab_strip)).getChildAt(1).performClick();
        host.idle(300);
        board.findViewById(R.id.main_left_menu_button).performClick();
        assertTrue(board.isMenuShowing());
        View all = board.findViewById(R.id.message_info_all);
        // The class tab's own menu section is shown inside the side menu.
        assertEquals(View.VISIBLE, board.findViewById(R.id.tab_class_left_menu).getVisibility());
        all.performClick();
        host.idle(300);
        assertFalse("the menu closes after a choice", board.isMenuShowing());
        View pager = board.findViewById(R.id.main_view_pager);
        // Choosing "all" reloads the class timeline, so a class note is waited for.
        assertTrue(host.waitFor(() -> shows(pager, "大一班生活提示：天气转凉，请给孩子带一件外套。"), 5000));
    }

    @Test
    public void composeMenuOpensThePublishScreenWithTheType() {
        Activity board = signIn(host, "13900000013", "form123");
        board.findViewById(R.id.composer_button).performClick();
        host.idle(500);
        // The life entry of the compose menu is expected to start PublishInfoActivity.
        board.findViewById(R.id.re_life_content).performClick();
        host.idle(1000);
        Intent started = TabFragmantWorkTest.next(board);
        assertNotNull(started);
        assertEquals(PublishInfoActivity.class.getName(), started.getComponent().getClassName());
        // The default -1 makes a missing type extra fail the check instead of passing.
        assertEquals(3, started.getIntExtra("com.torlaren.minhang.yuan.Type", -1));
    }

    @Test
    public void notePopupsFavouriteAndCommentOnThatNote() throws Exception {
        String newest = noticeFromAnotherPhone();
        Activity board = signIn(host, "13900000011", "master123");
        ListView list = (ListView) board.findViewById(R.id.main_view_pager).findViewById(R.id.timeline_list_view);
        assertTrue(host.waitFor(() -> holds(list, newest), 5000));
        // The newest note's card (below the pull-to-refresh header).
        Note note = notes(list).getItem(0);
        // The card of item 0 is the first child after the header views; this holds while the list
        // is at its top.
        View card = list.getChildAt(list.getHeaderViewsCount());
        assertTrue(shows(card, note.text));

        // Records the current state, so the test toggles correctly whichever state earlier runs
        // left.
        boolean favourite = FavoriteDao.isFavorite(note.id);
        card.findViewById(R.id.item_right_more_btn).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.list_moreoprotion);
        // The first menu entry reads remove or add depending on that state.
        assertEquals(board.getString(favourite ? R.string.note_remove_bookmark : R.string.note_add_bookmark),
                menu.getAdapter().getItem(0));
        // No row view is needed; position 0 alone triggers the listener.
        menu.performItemClick(null, 0, 0);
        // The local favourite flag flips once the server call returns.
        assertTrue(host.waitFor(() -> FavoriteDao.isFavorite(note.id) != favourite, 4000));

        card.findViewById(R.id.re_comment_content).performClick();
        // The comment bar opens as the newest popup window.
        View bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) bar.findViewById(R.id.edt_comment_text)).setText("好的，准时到。");
        bar.findViewById(R.id.btn_comment_submit).performClick();
        // Polls the local comments of the note until the submitted text is stored.
        assertTrue(host.waitFor(() -> {
            for (Comment c : CommentDao.getCommentsByNoteID(note.id)) {
                if ("好的，准时到。".equals(c.text)) {
                    return true;
                }
            }
            return false;
        }, 5000));
    }
}
