package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.util.NotesUpdater;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** A headquarters manager, also in the branch school, picks the branch in the home timeline's school chooser. */
@RunWith(RobolectricTestRunner.class)
public class SchoolSwitchTest {

    static final String BRANCH = "5f1000000000000000000002", HQ = "5f1000000000000000000001";

    @Test
    public void hqManagerSwitchesToTheBranchFromTheChooser() {
        Fresh.install();
        AppHost host = new AppHost();
        MainBoardActivityTest.signIn(host, "13900000020", "hq1234");
        // as MainMenuActivity opens the home timeline
        Activity home = host.start(new Intent(RuntimeEnvironment.getApplication(), HomeTimelineActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // the headquarters' timeline loaded (one refresh runs at a time in the app)
        assertTrue(host.waitFor(() -> !NotesUpdater.gUpdating
                && HomeTimelineActivityTest.holds((ListView) home.findViewById(R.id.timeline_list_view), "今日午餐：米饭、清蒸鱼、西兰花、番茄蛋汤。"), 8000));
        home.findViewById(R.id.title_bar_name).performClick();
        PopupWindow chooser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(chooser.isShowing());
        View content = chooser.getContentView();
        assertEquals("阳光", ((TextView) content.findViewById(R.id.school_chooser_current_text)).getText().toString());
        GridView grid = content.findViewById(R.id.school_chooser_grid);
        assertEquals(1, grid.getAdapter().getCount()); // the branch, listed after sign-in (SchoolProtocol.listSchools)
        grid.performItemClick(null, 0, 0);

        Activity branchHome = host.follow(2000);
        assertTrue("on top: " + branchHome, branchHome instanceof HomeTimelineActivity && branchHome != home);
        assertEquals(BRANCH, AccountDao.getCurrentSchoolId());
        // the branch's timeline (the local store is kept per user and school): its own note, none of the headquarters'
        ListView list = branchHome.findViewById(R.id.timeline_list_view);
        assertTrue(host.waitFor(() -> HomeTimelineActivityTest.holds(list, "春申分园本周开放日，欢迎家长来园参观。"), 8000));
        assertFalse(HomeTimelineActivityTest.holds(list, "今日午餐：米饭、清蒸鱼、西兰花、番茄蛋汤。"));
        assertFalse(HomeTimelineActivityTest.holds((ListView) home.findViewById(R.id.timeline_list_view), "春申分园本周开放日，欢迎家长来园参观。"));

        // from the branch the chooser offers the headquarters (listed for the branch's identity when the switch completed)
        assertTrue(host.waitFor(() -> !NotesUpdater.gUpdating, 8000));
        branchHome.findViewById(R.id.title_bar_name).performClick();
        View back = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("春申分园", ((TextView) back.findViewById(R.id.school_chooser_current_text)).getText().toString());
        GridView schools = back.findViewById(R.id.school_chooser_grid);
        int hq = -1;
        for (int i = 0; i < schools.getAdapter().getCount(); i++) {
            if ("阳光".equals(((TextView) schools.getAdapter().getView(i, null, schools).findViewById(R.id.school_chooser_item_name)).getText().toString())) hq = i;
        }
        assertTrue(hq >= 0);
        schools.performItemClick(null, hq, hq);
        Activity hqHome = host.follow(2000);
        assertTrue("on top: " + hqHome, hqHome instanceof HomeTimelineActivity && hqHome != branchHome);
        assertEquals(HQ, AccountDao.getCurrentSchoolId());
    }
}
