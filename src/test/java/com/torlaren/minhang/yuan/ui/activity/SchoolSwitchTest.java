package com.torlaren.minhang.yuan.ui.activity;

import static com.torlaren.minhang.yuan.receivers.DefaultPushReceiverTest.call;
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;


/** A headquarters manager, also in the branch school, picks the branch in the home timeline's school chooser. */
@RunWith(RobolectricTestRunner.class)
public class SchoolSwitchTest {

    static final String BRANCH = "5f1000000000000000000002";

    /** Adds 分园小宝 to the branch's class from the HQ manager's other phone, unless it is there already. */
    static void branchKid() throws Exception {
        JSONObject hq = call("POST", "signin", null, "loginName=13900000020&passwd=hq1234").getJSONObject("data");
        String auth = hq.getString("userId") + ":" + hq.getString("token");
        if (!call("GET", "s/y/class/5f3000000000000000000021/student", auth, null).toString().contains("分园小宝")) {
            call("POST", "s/y/class/5f3000000000000000000021/student", auth, "name=" + URLEncoder.encode("分园小宝", "UTF-8"));
        }
    }

    /**
     * Signs in as the HQ manager, opens the home timeline as MainMenuActivity does and picks the branch in its
     * school chooser; returns the headquarters' and the branch's home timelines.
     */
    static Activity[] switchToBranch(AppHost host) {
        Fresh.install();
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
        return new Activity[]{home, branchHome};
    }

    @Test
    public void hqManagerSwitchesToTheBranchFromTheChooser() {
        AppHost host = new AppHost();
        Activity[] homes = switchToBranch(host);
        // the branch's timeline (the local store is kept per user and school): its own note, none of the headquarters'
        ListView list = homes[1].findViewById(R.id.timeline_list_view);
        assertTrue(host.waitFor(() -> HomeTimelineActivityTest.holds(list, "春申分园本周开放日，欢迎家长来园参观。"), 8000));
        assertFalse(HomeTimelineActivityTest.holds(list, "今日午餐：米饭、清蒸鱼、西兰花、番茄蛋汤。"));
        assertFalse(HomeTimelineActivityTest.holds((ListView) homes[0].findViewById(R.id.timeline_list_view), "春申分园本周开放日，欢迎家长来园参观。"));
    }
}
