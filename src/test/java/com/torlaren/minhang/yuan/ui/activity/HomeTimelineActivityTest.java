package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivityTest;
import com.torlaren.minhang.yuan.ui.activity.fragment.TabFragmantWorkTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home timeline, the main menu opened from it, the activity feed and search. */
@RunWith(RobolectricTestRunner.class)
public class HomeTimelineActivityTest {

    private final AppHost host = new AppHost();

    private Activity home() {
        MainBoardActivityTest.signIn(host, "13800000102", "parent123");
        // As SchoolChooserPopup and NotificationCenterActivity open it.
        Activity home = host.start(new Intent(RuntimeEnvironment.getApplication(), HomeTimelineActivity.class));
        assertTrue(host.waitFor(() -> MainBoardActivityTest.shows(home.findViewById(R.id.timeline_list_view),
                "小明回家说今天特别开心！"), 5000));
        return home;
    }

    @Test
    public void homeTimelineOpensTheMenuAndTheActivityFeed() {
        Activity home = home();
        home.findViewById(R.id.re_common_cancel).performClick();
        Activity menu = host.start(TabFragmantWorkTest.next(home));
        assertTrue(menu instanceof MainMenuActivity);
        // The chat entry counts the teacher's unread reply (UnreadProtocol).
        assertTrue(host.waitFor(() -> MainBoardActivityTest.shows(menu.findViewById(R.id.gv_mainmenu), "1"), 4000));
        menu.findViewById(R.id.menu_icon_notify).performClick();
        Activity feed = host.start(TabFragmantWorkTest.next(menu));
        assertTrue(feed instanceof ActivityActivity);
        assertTrue(host.waitFor(() -> MainBoardActivityTest.shows(feed.getWindow().getDecorView(), "不客气～"), 5000));
    }

    @Test
    public void searchRefusesAnEmptyKeywordAndFindsNotes() {
        Activity home = home();
        home.findViewById(R.id.re_right_container).performClick();
        Activity search = host.start(TabFragmantWorkTest.next(home));
        assertTrue(search instanceof SearchActivity);
        EditText box = (EditText) search.findViewById(R.id.search_box);
        box.setText("  ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(search.getString(R.string.keyword_text_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        box.setText("开心");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(host.waitFor(() -> MainBoardActivityTest.shows(search.findViewById(R.id.searchListView),
                "小明回家说今天特别开心！"), 5000));
    }
}
