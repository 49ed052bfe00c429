/*
 * Signs in an account on its first sign-in, so the guide screen opens and asks for the profile.
 * The test fills in the first name, picks a gender, and submits from the title bar. It then waits
 * for the guide to finish and fetches the profile to check both values. A second sign-in must land
 * on the main board instead of the guide.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The first-sign-in guide: the sign-in says it is the account's first, the guide asks for the profile. */
@RunWith(RobolectricTestRunner.class)
public class GuideFirstSignInActivityTest {

    @Test
    public void firstSignInOpensTheGuideOnce() throws Exception {
        // A new host for each sign-in.
        AppHost host = new AppHost();
        Activity guide = host.signIn("13900000016", "nurse223");
        assertTrue("on top: " + guide, guide instanceof GuideFirstSignInActivity);
        ((EditText) guide.findViewById(R.id.settings_edit_firstname).findViewById(R.id.setting_edit_value)).setText("吴护士");
        guide.findViewById(R.id.settings_text_gender).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        guide.findViewById(R.id.title_bar).findViewById(R.id.common_title_right_clickable).performClick();
        assertTrue(host.waitFor(guide::isFinishing, 3000));

        // The fetch runs before ProfileDao is read, so the values checked come back from the
        // server.
        ProfileProtocol.getFetchProtocol().execute();
        assertEquals("吴护士", ProfileDao.getCurrent().name);
        assertEquals(1, ProfileDao.getCurrent().gender);

        // the next sign-in is not a first one
        Activity board = new AppHost().signIn("13900000016", "nurse223");
        // The board rather than the guide shows that the first-sign-in flag was cleared by the
        // earlier sign-in.
        assertTrue("on top: " + board, board instanceof com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity);
    }
}
