/*
 * Drives the credits screens through AppHost under Robolectric. Each test signs in, opens
 * CreditsActivity or ParentsCreditsActivity with an int flag extra that selects the ranking, and
 * lets host.follow settle the load. It then reads rows by inflating adapter views directly.
 * assertRanked and names read fixed row ids, so every ranking list these tests touch must use
 * credits_tv_score, credits_tv_rank and credits_tv_user_name. After a click, the activity that
 * follow returns is treated as the one now on top. The last test reaches the same screens through
 * the branch head's main menu instead of hand-built intents.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Credits: teacher, class and kid rankings, their details and the rules page. */
@RunWith(RobolectricTestRunner.class)
public class CreditsActivityTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    /**
     * The cast is unchecked: a row whose id is not a TextView fails with a ClassCastException
     * rather than an assertion.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Ranks rise and points fall down the list; equal points share a rank. */
    private static void assertRanked(ListView list) {
        // Starting at 1 compares each row with the one above it, so a list of zero or one rows
        // passes unchecked.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            // A null convertView inflates fresh rows, so the reads do not depend on which rows the
            // ListView has laid out or recycled.
            View prev = list.getAdapter().getView(i - 1, null, list), row = list.getAdapter().getView(i, null, list);
            int p0 = Integer.parseInt(text(prev, R.id.credits_tv_score)), p1 = Integer.parseInt(text(row, R.id.credits_tv_score));
            int r0 = Integer.parseInt(text(prev, R.id.credits_tv_rank)), r1 = Integer.parseInt(text(row, R.id.credits_tv_rank));
            assertTrue(p0 >= p1);
            // Competition ranking: a tie keeps the rank above it, otherwise the rank is the
            // 1-based position. For example, points 90, 90, 80 must show ranks 1, 1, 3.
            assertEquals(p0 == p1 ? r0 : i + 1, r1);
        }
    }

    @Test
    public void teacherRankingDetailsAndRules() {
        Activity board = host.signIn("13900000011", "master123");
        // the main menu's "teacher credits" entry
        Activity credits = host.start(new Intent(board, CreditsActivity.class).putExtra("com.torlaren.minhang.yuan.flag", 1));
        // Lets the ranking load land; the returned top activity is not needed yet.
        host.follow(1500);
        ListView list = (ListView) credits.findViewById(R.id.lv_credits);
        assertTrue(list.getAdapter().getCount() >= 6);
        // Whatever the ties, the top row must read rank 1.
        assertEquals("1", text(list.getAdapter().getView(0, null, list), R.id.credits_tv_rank));
        assertRanked(list);

        String first = text(list.getAdapter().getView(0, null, list), R.id.credits_tv_user_name);
        // Position 0 and id 0 fire the list's item-click listener as a tap on the first row would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity details = host.follow(1500);
        assertTrue("on top: " + details, details instanceof CreditsDetailsActivity);
        // The details screen must carry the name that headed the ranking.
        assertEquals(first, ((TextView) details.findViewById(R.id.point_detail_user_name)).getText().toString());

        // The rules button is the right-hand clickable inside the credits title bar.
        credits.findViewById(R.id.credits_title).findViewById(R.id.common_title_right_clickable).performClick();
        Activity rules = host.follow(500);
        assertTrue("on top: " + rules, rules instanceof WebViewActivity);
        // The URL is built from HztApp.SYSTEM_HOST; the WebView shadow records the last URL it was
        // asked to load.
        assertEquals(HztApp.SYSTEM_HOST + "app/parents-points-rule.htm",
                shadowOf((WebView) rules.findViewById(R.id.web_page)).getLastLoadedUrl());
    }

    @Test
    public void classAndKidRankings() {
        Activity board = host.signIn("13900000011", "master123");
        // Flag 2 opens the class ranking on the same activity that flag 1 used for teachers.
        Activity classes = host.start(new Intent(board, CreditsActivity.class).putExtra("com.torlaren.minhang.yuan.flag", 2));
        host.follow(1500);
        ListView list = (ListView) classes.findViewById(R.id.lv_credits);
        assertTrue(list.getAdapter().getCount() >= 3);
        assertRanked(list);

        // a class's kids, as the main menu's parents-credits entry opens them for 大一班
        Activity kids = host.start(new Intent(board, ParentsCreditsActivity.class).putExtra("com.torlaren.minhang.yuan.flag", 4)
                .putExtra("com.torlaren.minhang.yuan.String", "5f3000000000000000000001"));
        host.follow(1500);
        ListView kidList = (ListView) kids.findViewById(R.id.lv_credits);
        assertTrue(kidList.getAdapter().getCount() >= 2);
        // Taps the first kid's row; its details screen must come up on top.
        kidList.performItemClick(kidList.getAdapter().getView(0, null, kidList), 0, 0);
        Activity details = host.follow(1500);
        assertTrue("on top: " + details, details instanceof ParentsCreditsDetailsActivity);
    }

    /** The names the ranking lists. */
    private static java.util.List<String> names(Activity credits) {
        // Reads the names in adapter order, one freshly inflated row per position.
        ListView list = (ListView) credits.findViewById(R.id.lv_credits);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(text(list.getAdapter().getView(i, null, list), R.id.credits_tv_user_name));
        return out;
    }

    @Test
    public void branchHeadSeesTheTeacherClassKidAndOwnCreditsFromTheMainMenu() throws Exception {
        // The returned menu activity is the one every pick below acts on.
        Activity menu = HomeTimelineActivityTest.branchMenu(host);
        // The credits entry is picked again before each sub-entry, as the repeated calls show.
        HomeTimelineActivityTest.pick(host, menu, R.string.menu_point);
        Activity teachers = HomeTimelineActivityTest.pick(host, menu, R.string.menu_point_teacher);
        assertTrue("on top: " + teachers, teachers instanceof CreditsActivity);
        // the branch's staff: the HQ manager, none of the headquarters' own
        assertTrue(names(teachers).contains("钱总监"));
        // Only the branch's own staff are ranked; a headquarters-only name must be absent.
        assertFalse(names(teachers).contains("王园长"));
        HomeTimelineActivityTest.pick(host, menu, R.string.menu_point);
        Activity classes = HomeTimelineActivityTest.pick(host, menu, R.string.menu_point_class);
        // The branch has exactly one class, so the class ranking holds that single name.
        assertEquals(java.util.List.of("分园大班"), names(classes));
        HomeTimelineActivityTest.pick(host, menu, R.string.menu_point);
        // the branch's only class: its kids at once
        Activity kids = HomeTimelineActivityTest.pick(host, menu, R.string.menu_point_parents);
        // With a single class, the parents entry opens its kids' ranking straight away, with no
        // class list in between.
        assertTrue("on top: " + kids, kids instanceof ParentsCreditsActivity);
        assertTrue(names(kids).contains("小宇"));
        HomeTimelineActivityTest.pick(host, menu, R.string.menu_point);
        Activity mine = HomeTimelineActivityTest.pick(host, menu, R.string.menu_point_my);
        // The own-credits entry opens the details screen titled with the signed-in head's own
        // name.
        assertEquals("钱总监", ((TextView) mine.findViewById(R.id.point_detail_user_name)).getText().toString());
    }
}
