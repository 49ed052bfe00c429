package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ConnectionDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.NoteStoreItem;
import com.torlaren.minhang.yuan.ui.adapter.TimelineAdapter;
import com.torlaren.minhang.yuan.ui.widget.GridMenuPicker;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivityTest;
import com.torlaren.minhang.yuan.ui.activity.fragment.TabFragmantWorkTest;

import org.junit.Test;
import static com.torlaren.minhang.yuan.receivers.DefaultPushReceiverTest.call;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home timeline, the main menu opened from it, the activity feed and search. */
@RunWith(RobolectricTestRunner.class)
public class HomeTimelineActivityTest {

    private static final String FATHER = "5f4000000000000000000101";

    private final AppHost host = new AppHost();

    /** Whether the timeline list holds a note with this text (shown or further down). */
    static boolean holds(ListView list, String text) {
        Adapter a = list.getAdapter();
        if (a instanceof HeaderViewListAdapter) {
            a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        }
        for (NoteStoreItem item : ((TimelineAdapter) a).listStoreItems) {
            Note n = item == null ? null : NoteDao.getNoteByID(item.extId);
            if (n != null && text.equals(n.text)) {
                return true;
            }
        }
        return false;
    }

    private Activity home(String login) {
        MainBoardActivityTest.signIn(host, login, "parent123");
        host.waitFor(() -> !com.torlaren.minhang.yuan.util.NotesUpdater.gUpdating, 8000); // one refresh runs at a time in the app
        // As SchoolChooserPopup and NotificationCenterActivity open it.
        Activity home = host.start(new Intent(RuntimeEnvironment.getApplication(), HomeTimelineActivity.class));
        assertTrue(host.waitFor(() -> holds((ListView) home.findViewById(R.id.timeline_list_view), "小明回家说今天特别开心！"), 5000));
        return home;
    }

    /** The main menu, opened from the home timeline's title bar, once it has fetched its classes. */
    static Activity openMenu(AppHost host, Activity home) {
        home.findViewById(R.id.re_common_cancel).performClick();
        Activity menu = host.start(TabFragmantWorkTest.next(home));
        assertTrue(menu instanceof MainMenuActivity);
        host.follow(1000);
        return menu;
    }

    /** The HQ manager's main menu on the branch's home timeline (SchoolSwitchTest). */
    public static Activity branchMenu(AppHost host) {
        return openMenu(host, SchoolSwitchTest.switchToBranch(host)[1]);
    }

    /** Another role's main menu, on the home timeline as NotificationCenterActivity opens it after a switch. */
    public static Activity menu(AppHost host, String login, String password) {
        MainBoardActivityTest.signIn(host, login, password);
        return openMenu(host, host.start(new Intent(RuntimeEnvironment.getApplication(), HomeTimelineActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)));
    }

    /** Clicks the entry with this label in the menu's grid, or in its sub menu when that is open; returns the top. */
    public static Activity pick(AppHost host, Activity menu, int label) {
        GridMenuPicker sub = menu.findViewById(R.id.gv_submenu);
        GridView grid = sub.isOpened() ? sub.findViewById(R.id.gv_menu_picker) : menu.findViewById(R.id.gv_mainmenu);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, grid);
            if (menu.getString(label).equals(((TextView) v.findViewById(R.id.tv_menu_desc)).getText().toString())) {
                grid.performItemClick(v, i, i);
                return host.follow(1500);
            }
        }
        throw new AssertionError("no menu entry " + menu.getString(label));
    }

    /** Picks the class in the list the menu shows for a teacher of several; returns the screen it opens. */
    public static Activity pickClass(AppHost host, String name) {
        ListView classes = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < classes.getAdapter().getCount(); i++) {
            if (name.equals(classes.getAdapter().getItem(i))) {
                classes.performItemClick(classes.getAdapter().getView(i, null, classes), i, i);
                return host.follow(1500);
            }
        }
        throw new AssertionError("no class " + name);
    }

    @Test
    public void homeTimelineOpensTheMenuAndTheActivityFeed() throws Exception {
        // the form master writes to this parent from her phone, so the chat has something unread whatever other tests read;
        // she comments on and likes his post and asks to be his friend
        org.json.JSONObject teacher = call("POST", "signin", null, "loginName=13900000013&passwd=form123").getJSONObject("data");
        String auth = teacher.getString("userId") + ":" + teacher.getString("token");
        String chat = call("POST", "s/chat", auth, "id=" + FATHER).getJSONArray("data").getJSONObject(0).getString("id");
        call("POST", "s/chat/" + chat + "/entry", auth, "content=" + java.net.URLEncoder.encode("明天见", "UTF-8"));
        org.json.JSONArray notes = call("GET", "s/y/me/home?count=100", auth, null).getJSONArray("data");
        String post = null;
        for (int i = 0; i < notes.length(); i++) {
            if ("小明回家说今天特别开心！".equals(notes.getJSONObject(i).optString("text"))) post = notes.getJSONObject(i).getString("id");
        }
        call("POST", "s/note/" + post + "/comment", auth, "text=" + java.net.URLEncoder.encode("真棒", "UTF-8"));
        call("POST", "s/note/" + post + "/emotion", auth, "emotion=4");
        call("POST", "s/connection/" + FATHER, auth, "");
        Activity home = home("13800000101");
        home.findViewById(R.id.re_common_cancel).performClick();
        Activity menu = host.start(TabFragmantWorkTest.next(home));
        assertTrue(menu instanceof MainMenuActivity);
        // The chat entry shows the unread count of the teacher's message (UnreadProtocol).
        assertTrue(host.waitFor(() -> menu.findViewById(R.id.tv_menu_unread) != null
                && menu.findViewById(R.id.tv_menu_unread).getVisibility() == View.VISIBLE, 4000));
        menu.findViewById(R.id.menu_icon_notify).performClick();
        Activity feed = host.start(TabFragmantWorkTest.next(menu));
        assertTrue(feed instanceof ActivityActivity);
        View shown = feed.getWindow().getDecorView();
        assertTrue(host.waitFor(() -> MainBoardActivityTest.shows(shown, "张老师: 真棒") && MainBoardActivityTest.shows(shown, "张老师 赞了")
                && MainBoardActivityTest.shows(shown, feed.getString(R.string.activity_invite_somebody, "张老师")), 5000));

        // the fresh feed fetches her pending request and offers to accept it there
        assertTrue(host.waitFor(() -> feed.findViewById(R.id.activity_add_friend) != null
                && feed.findViewById(R.id.activity_add_friend).getVisibility() == View.VISIBLE, 5000));
        feed.findViewById(R.id.activity_add_friend).performClick();
        assertTrue(host.waitFor(() -> !ConnectionDao.getConnection(FATHER, teacher.optString("userId")).pending, 5000));
        // her side records the friendship, and she finds it in her feed as a connection made
        assertTrue(call("GET", "s/connection/" + FATHER, auth, null).getJSONObject("data").toString().contains("\"pending\":false"));
        assertTrue(call("GET", "s/activities", auth, null).getJSONArray("data").toString().contains("\"type\":5,\"category\":\"event\",\"sender\":\"" + FATHER));
    }

    @Test
    public void searchRefusesAnEmptyKeywordAndFindsNotes() {
        Activity home = home("13800000102");
        home.findViewById(R.id.re_right_container).performClick();
        Activity search = host.start(TabFragmantWorkTest.next(home));
        assertTrue(search instanceof SearchActivity);
        EditText box = (EditText) search.findViewById(R.id.search_box);
        box.setText("  ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(search.getString(R.string.keyword_text_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        box.setText("开心");
        // as a user sees it: the suggestions (a second after typing) come first; arriving after the search, they replace it
        assertTrue(host.waitFor(() -> ReflectionHelpers.getField(search, "suggestKeywords") != null, 5000));
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(host.waitFor(() -> holds((ListView) search.findViewById(R.id.searchListView), "小明回家说今天特别开心！"), 5000));
        // a short drag up on the results stretches the footer while the finger moves; letting go puts it back
        ListView results = (ListView) search.findViewById(R.id.searchListView);
        View footer = search.findViewById(R.id.footer_content);
        int margin = ((ViewGroup.MarginLayoutParams) footer.getLayoutParams()).bottomMargin;
        long t = android.os.SystemClock.uptimeMillis();
        results.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        results.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 260, 0));
        results.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 260, 0));
        assertEquals(margin, ((ViewGroup.MarginLayoutParams) footer.getLayoutParams()).bottomMargin);
    }
}
