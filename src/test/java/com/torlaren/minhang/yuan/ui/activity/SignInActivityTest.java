/*
 * Sign-in screen tests, each starting from AppHost.freshInstall so that no account is signed in or
 * remembered. They check a seeded account's sign-in, the messages for input the app refuses itself
 * or the server rejects, and the remembered-account grid. They also check the intents the
 * find-password and privacy links build. The submit helper types the credentials, taps submit, and
 * returns the text of the alert that answers, dismissing it so the next call starts clean.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity;
import com.torlaren.minhang.yuan.views.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        // Runs before each test, so the single-account count in
        // rememberedAccountFillsNameAndPassword covers only that test's sign-in.
        AppHost.freshInstall();
    }

    @Test
    public void seededUserSignsInToMainBoard() {
        Activity top = host.signIn("13900000013", "form123");
        assertTrue("on top: " + top, top instanceof MainBoardActivity);
        // A successful sign-in stores the current account with the typed login and a non-empty
        // token.
        assertEquals("13900000013", AccountDao.getCurrent().accountString);
        assertTrue(AccountDao.getCurrent().token.length() > 0);
    }

    @Test
    public void appChecksRefuseBadInputAndServerCodesMapToMessages() {
        Activity signIn = host.launch();
        // The first three cases are refused by the app itself: an empty name, a name that is not a
        // mobile number, and the short password 12345.
        assertEquals(signIn.getString(R.string.signin_alert_no_email), submit(signIn, "", "form123"));
        assertEquals(signIn.getString(R.string.signin_alert_invalid_login_name), submit(signIn, "form", "form123"));
        assertEquals(signIn.getString(R.string.signin_alert_invalid_pwd), submit(signIn, "13900000013", "12345"));
        // server code 24 (wrong password) and 23 (no such account)
        assertEquals(signIn.getString(R.string.signin_authorization_failed_format, "13900000013"),
                submit(signIn, "13900000013", "wrong-pwd"));
        assertEquals(signIn.getString(R.string.signin_alert_account_not_exist_format, "13900009999"),
                submit(signIn, "13900009999", "whatever1"));
        // After all five failures the sign-in screen is still on top and no account is current.
        assertTrue(host.top() instanceof SignInActivity);
        assertEquals(null, AccountDao.getCurrent());
    }

    @Test
    public void rememberedAccountFillsNameAndPassword() {
        host.signIn("13900000013", "form123");
        // the add-account entry of the account screen opens sign-in with an empty name
        Activity signIn = host.start(new Intent(HztApp.context, SignInActivity.class).putExtra("modifyPwd", "addAccount"));
        HorizontalListView grid = signIn.findViewById(R.id.horizontal_account_list);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The grid shows exactly one remembered account, the one signed in at the start of this
        // test.
        assertEquals(1, grid.getAdapter().getCount());
        EditText name = signIn.findViewById(R.id.login_name);
        assertEquals("", name.getText().toString());
        // Clicking grid position 0 fills both the login name and the saved password.
        grid.performItemClick(null, 0, 0);
        assertEquals("13900000013", name.getText().toString());
        assertEquals("form123", ((EditText) signIn.findViewById(R.id.edit_passwd)).getText().toString());
    }

    @Test
    public void findPasswordAndPrivacyLinksOpenWebActivity() {
        Activity signIn = host.launch();
        signIn.findViewById(R.id.find_back_pwd_tv).performClick();
        Intent find = shadowOf(signIn).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), find.getComponent().getClassName());
        // The find-password link starts WebActivity with its url and title as string extras. The
        // privacy link is checked the same way.
        assertEquals(HztApp.FIND_BACK_PWD_URL, find.getStringExtra("url"));
        assertEquals(signIn.getString(R.string.str_find_back_pwd), find.getStringExtra("title"));
        signIn.findViewById(R.id.privacy_policy_tv).performClick();
        Intent privacy = shadowOf(signIn).getNextStartedActivity();
        assertEquals(HztApp.PRIVACY_POLICY_URL, privacy.getStringExtra("url"));
        assertEquals(signIn.getString(R.string.str_privacy_policy), privacy.getStringExtra("title"));

        // the screen loads its url extra (here a page of the local replacement) under its title
        String local = HztApp.SYSTEM_HOST + "app/parents-points-rule.htm";
        // The started intent is reused with only its url changed, so the title extra stays that of
        // the find-password page.
        Activity web = host.start(new Intent(find).putExtra("url", local));
        assertEquals(find.getStringExtra("title"), ((TextView) web.findViewById(R.id.title_bar_name)).getText().toString());
        assertEquals(local, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** Types the name and password, submits, and returns the message of the dialog that answers. */
    private String submit(Activity signIn, String login, String pwd) {
        // Clears any earlier dialog, so the wait below sees only the one answering this submit.
        ShadowAlertDialog.reset();
        ((EditText) signIn.findViewById(R.id.login_name)).setText(login);
        ((EditText) signIn.findViewById(R.id.edit_passwd)).setText(pwd);
        signIn.findViewById(R.id.btn_submit).performClick();
        // Waits up to 5 s, since server answers arrive asynchronously.
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return msg;
    }
}
