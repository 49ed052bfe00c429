/*
 * Drives SchoolSwitchActivity, the full school list, as the headquarters manager. It signs in,
 * opens the list with a plain intent and checks that the title names the current school. It then
 * picks the single branch row, and from the branch finds and picks the headquarters row. Each pick
 * is checked two ways: a HomeTimelineActivity comes to the top, and AccountDao reports the chosen
 * school id, compared against the ids SchoolSwitchTest declares.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The school list SchoolChooserPopup's "more" entry opens (shown with more than 12 branches): picking the branch switches. */
@RunWith(RobolectricTestRunner.class)
public class SchoolSwitchActivityTest {

    @Test
    public void hqManagerPicksTheBranchFromTheSchoolList() {
        Fresh.install();
        AppHost host = new AppHost();
        MainBoardActivityTest.signIn(host, "13900000020", "hq1234");
        // the intent SchoolChooserPopup's "more" entry builds
        Activity list = host.start(new Intent(RuntimeEnvironment.getApplication(), SchoolSwitchActivity.class));
        assertEquals("当前：阳光", ((TextView) list.findViewById(R.id.common_title_middle_tv)).getText().toString());
        ListView schools = list.findViewById(R.id.school_choose_list_view);
        // Lets the list fill before its adapter is read, since the branch is listed by the profile
        // fetch rather than at creation.
        AppHost.idle(100);
        // the branch, listed after sign-in by the profile fetch (a single school gets no letter row)
        assertEquals(1, schools.getAdapter().getCount());
        // The row view is built straight from the adapter with no recycled view, so its text can
        // be read without the ListView laying it out.
        assertEquals("春申分园", ((TextView) schools.getAdapter().getView(0, null, schools).findViewById(R.id.item_text)).getText().toString());
        // Position 0 is the branch, the only row, as the count above shows.
        schools.performItemClick(null, 0, 0);

        Activity home = host.follow(2000);
        assertTrue("on top: " + home, home instanceof HomeTimelineActivity);
        assertEquals(SchoolSwitchTest.BRANCH, AccountDao.getCurrentSchoolId());

        // from the branch the list offers the headquarters; picking it switches back
        Activity again = host.start(new Intent(RuntimeEnvironment.getApplication(), SchoolSwitchActivity.class));
        assertEquals("当前：春申分园", ((TextView) again.findViewById(R.id.common_title_middle_tv)).getText().toString());
        ListView others = again.findViewById(R.id.school_choose_list_view);
        AppHost.idle(100);
        // Scans every row instead of clicking a fixed position, because from the branch the list
        // may also hold letter rows. A row is clicked only when its normal part is visible and its
        // text is the headquarters' name.
        for (int i = 0; i < others.getAdapter().getCount(); i++) {
            android.view.View row = others.getAdapter().getView(i, null, others);
            if (row.findViewById(R.id.item_normal_row).getVisibility() == android.view.View.VISIBLE
                    && "阳光".equals(((TextView) row.findViewById(R.id.item_text)).getText().toString())) others.performItemClick(null, i, i);
        }
        // The top must be a timeline other than the first one, so the switch back has to open a
        // new timeline.
        assertTrue("on top: " + host.follow(2000), host.top() instanceof HomeTimelineActivity && host.top() != home);
        assertEquals(SchoolSwitchTest.HQ, AccountDao.getCurrentSchoolId());
    }
}
