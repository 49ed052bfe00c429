/*
 * Drives account management end to end through the real screens under Robolectric, moving between
 * them with one AppHost and reading AccountDao after each step to see which account is current.
 * The first test grows the list from one account to two, switches and deletes by finding rows
 * through the Account object each row carries as its tag, then signs out and probes the server
 * with the old credentials. The second test checks which name the sign-in screen offers after an
 * add-account attempt is abandoned. Both start from AppHost.freshInstall, which the fixed row
 * counts below depend on.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Accounts: add a second account, switch between the two, delete one, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountManageActivityTest {

    private final AppHost host = new AppHost();

    @Test
    public void addSwitchDeleteAndSignOut() throws Exception {
        AppHost.freshInstall();
        Activity board = host.signIn("13900000011", "master123");
        String masterId = AccountDao.getCurrentUserId();
        // The label of the board's second tab differs between the two accounts, so it serves as a
        // fingerprint of whose main board is showing.
        String masterTab = secondTab(board);
        // More tab -> settings -> account management
        board.findViewById(R.id.tab_rb_more).performClick();
        ((FragmentActivity) board).getSupportFragmentManager().findFragmentByTag("more").getView()
                .findViewById(R.id.re_right_btn_container).performClick();
        // Each follow call returns the activity now on top, here the settings screen, whose
        // account-management entry is clicked.
        host.follow(800).findViewById(R.id.more_change_account).performClick();
        Activity manage = host.follow(800);
        assertTrue("on top: " + manage, manage instanceof AccountManageActivity);
        LinearLayout rows = manage.findViewById(R.id.ll_accounts);
        assertEquals(2, rows.getChildCount()); // master and the add-account row

        // add a parent account
        rows.getChildAt(1).performClick();
        // With only the current account listed, the add row is child 1; the sign-in it opens must
        // start with an empty name rather than the current account's.
        Activity signIn = host.follow(800);
        assertTrue(signIn instanceof SignInActivity);
        assertEquals("", ((EditText) signIn.findViewById(R.id.login_name)).getText().toString());
        ((EditText) signIn.findViewById(R.id.login_name)).setText("13800000101");
        ((EditText) signIn.findViewById(R.id.edit_passwd)).setText("parent123");
        signIn.findViewById(R.id.btn_submit).performClick();
        // A longer wait than the screen changes, since signing in goes to the server.
        board = host.follow(5000);
        assertTrue(board instanceof MainBoardActivity);
        String parentId = AccountDao.getCurrentUserId();
        String parentTab = secondTab(board);
        assertEquals(2, AccountDao.getAccounts().size());
        assertTrue(!masterTab.equals(parentTab));

        // switch back to the master: its own main board
        manage = host.start(new Intent(HztApp.context, AccountManageActivity.class));
        rows = manage.findViewById(R.id.ll_accounts);
        // Two accounts plus the add row.
        assertEquals(3, rows.getChildCount());
        rowOf(rows, masterId).performClick();
        board = host.follow(4000);
        assertTrue(board instanceof MainBoardActivity);
        assertEquals(masterId, AccountDao.getCurrentUserId());
        assertEquals(masterTab, secondTab(board));

        // delete the parent account in edit mode
        manage = host.start(new Intent(HztApp.context, AccountManageActivity.class));
        // The title's right button turns on edit mode, which gives each row its delete button.
        manage.findViewById(R.id.re_right_container).performClick();
        rows = manage.findViewById(R.id.ll_accounts);
        rowOf(rows, parentId).findViewById(R.id.btn_delete).performClick();
        // Checked right after the click, with no wait, so the row must go at once.
        assertEquals(2, rows.getChildCount());
        assertNull(AccountDao.getAccountByUserId(parentId));

        // sign out: the server drops the token, the account is logged off, sign-in shows its name
        String token = AccountDao.getCurrent().token;
        // Cleared so getLatestAlertDialog below returns the sign-out confirmation and not a dialog
        // from an earlier step.
        ShadowAlertDialog.reset();
        manage.findViewById(R.id.account_manage_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity top = host.follow(3000);
        assertTrue("on top: " + top, top instanceof SignInActivity);
        assertEquals("13900000011", ((EditText) top.findViewById(R.id.login_name)).getText().toString());
        // The token is emptied both on the current account and on its stored record, but the
        // record itself stays, so its name can be offered again.
        assertEquals("", AccountDao.getCurrent().token);
        assertEquals("", AccountDao.getAccountByUserId(masterId).token);
        // 401 means the server refused the old user id and token pair.
        assertEquals(401, status("s/me/profile", masterId, token));
        assertEquals(404, status("push/pending?u=" + masterId, masterId, token)); // push signed out too
    }

    @Test
    public void addAccountLeftUnusedSignInOffersTheAccountInUse() {
        AppHost.freshInstall();
        host.signIn("13900000011", "master123");
        String masterId = AccountDao.getCurrentUserId();
        Activity manage = host.start(new Intent(HztApp.context, AccountManageActivity.class));
        ((LinearLayout) manage.findViewById(R.id.ll_accounts)).getChildAt(1).performClick();
        Activity signIn = host.follow(800);
        ((EditText) signIn.findViewById(R.id.login_name)).setText("13800000101");
        ((EditText) signIn.findViewById(R.id.edit_passwd)).setText("parent123");
        signIn.findViewById(R.id.btn_submit).performClick();
        host.follow(5000);
        // back on the head's account: add-account is opened, then the app is left without adding one
        manage = host.start(new Intent(HztApp.context, AccountManageActivity.class));
        rowOf(manage.findViewById(R.id.ll_accounts), masterId).performClick();
        host.follow(4000);
        manage = host.start(new Intent(HztApp.context, AccountManageActivity.class));
        LinearLayout rows = manage.findViewById(R.id.ll_accounts);
        // The add row is always last, whatever the number of accounts.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        // Going back from the sign-in screen abandons the add.
        host.follow(800).onBackPressed();
        host.follow(500);
        // On relaunch the sign-in screen must offer the account that was in use, not the one typed
        // during the earlier add.
        Activity again = host.launch();
        assertTrue("on top: " + again, again instanceof SignInActivity);
        assertEquals("13900000011", ((EditText) again.findViewById(R.id.login_name)).getText().toString());
    }

    private static String secondTab(Activity board) {
        // Assumes the strip's second child is a TextView; anything else fails the cast.
        return ((TextView) ((LinearLayout) board.findViewById(R.id.main_tab_strip)).getChildAt(1)).getText().toString();
    }

    /**
     * Rows without an Account tag, such as the add row, are skipped; with no match the test fails
     * naming the user id.
     */
    private static android.view.View rowOf(LinearLayout rows, String userId) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            Object tag = rows.getChildAt(i).getTag();
            if (tag instanceof com.torlaren.minhang.yuan.entity.Account
                    && userId.equals(((com.torlaren.minhang.yuan.entity.Account) tag).userid)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + userId);
    }

    private static int status(String path, String uid, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HztApp.SYSTEM_HOST + path).openConnection();
        // HTTP Basic credentials: "uid:token" as UTF-8, Base64-encoded; for uid u and token t the
        // header is "Basic dTp0".
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((uid + ":" + token).getBytes(StandardCharsets.UTF_8)));
        // getResponseCode returns 401 or 404 as a number instead of throwing, so the status alone
        // is compared and no body is read.
        return c.getResponseCode();
    }
}

