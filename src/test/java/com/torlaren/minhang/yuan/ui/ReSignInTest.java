/*
 * Signs in, then stores a token the backend no longer accepts, and opens My favourites from the
 * More tab so its call answers 401. The test checks the app's dialog text and that exactly one
 * SignInActivity start was already recorded on the application. It then checks that the dialog's
 * OK starts SignInActivity again with the login name filled in.
 */
package com.torlaren.minhang.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.ui.activity.SignInActivity;
import com.torlaren.minhang.yuan.ui.activity.UserTimelineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Re-sign-in: a 401 from a call shows the app's dialog and opens sign-in with the account's name filled. */
@RunWith(RobolectricTestRunner.class)
public class ReSignInTest {

    @Test
    public void unauthorizedCallAsksToSignInAgain() {
        AppHost.freshInstall();
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000010", "teacher123");
        // the server no longer knows the stored token
        Account acc = AccountDao.getCurrent();
        acc.token = "expired";
        // The token is saved through AccountDao so later calls send it, not just this object.
        AccountDao.updateAccount(acc);
        // Clears earlier dialogs so getLatestAlertDialog can only return one raised by this test.
        ShadowAlertDialog.reset();
        // More tab -> my favourites: its call answers 401
        board.findViewById(R.id.tab_rb_more).performClick();
        ((FragmentActivity) board).getSupportFragmentManager().findFragmentByTag("more").getView()
                .findViewById(R.id.myfavorite).performClick();
        // The timeline is started from the intent the board recorded, since Robolectric does not
        // launch it by itself.
        Activity timeline = host.start(shadowOf(board).getNextStartedActivity());
        assertTrue(timeline instanceof UserTimelineActivity);
        // Waits up to 6000 ms for the failing call to raise the dialog.
        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 6000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(timeline.getString(R.string.alert_unauthorized_message), shadowOf(dialog).getMessage().toString());
        // the network layer has opened sign-in with the name already (once), and so does the dialog's OK
        Intent opened = shadowOf(timeline.getApplication()).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), opened.getComponent().getClassName());
        // A second read gives null, so the network layer started sign-in once.
        assertEquals(null, shadowOf(timeline.getApplication()).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the OK button's click handler run before its start is read from the timeline.
        AppHost.idle(100);
        Activity top = host.start(shadowOf(timeline).getNextStartedActivity());
        assertTrue("on top: " + top, top instanceof SignInActivity);
        assertEquals("13900000010", ((EditText) top.findViewById(R.id.login_name)).getText().toString());
    }
}
