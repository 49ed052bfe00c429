/*
 * Exercises the account security screen as the doctor: changing the password, setting security
 * questions, and binding a mobile number and an e-mail. openSecurity signs in and walks the More
 * tab to settings and then security. confirmPassword answers the password popup that guards the
 * password and question forms. dialogText flattens the latest dialog's text so validation messages
 * can be matched against string resources. Tests that change server data undo it in finally
 * blocks, so the doctor's password and mobile stay the same for other tests.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.protocol.AccountSecurityProtocol;
import com.torlaren.minhang.yuan.protocol.MobileBindProtocol;
import com.torlaren.minhang.yuan.util.EncryptionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Account security: change password, security questions, bind a mobile and an e-mail. */
@RunWith(RobolectricTestRunner.class)
public class SecurityActivityTest {

    private final AppHost host = new AppHost();

    /** Signs in as the doctor and opens More → settings → account security. */
    private Activity openSecurity(String pwd) {
        Activity board = host.signIn("13900000014", pwd);
        // Sign-in must reach the main board, or the tab navigation below has nothing to click.
        assertTrue("on top: " + board, board instanceof com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity);
        // The right button on the More tab opens settings.
        host.moreTab(board).findViewById(R.id.re_right_btn_container).performClick();
        Activity settings = host.follow(500);
        settings.findViewById(R.id.more_account_suecurity).performClick();
        Activity security = host.follow(1500);
        assertTrue("on top: " + security, security instanceof SecurityActivity);
        return security;
    }

    /** Types the password into the popup the screen shows and confirms it. */
    private void confirmPassword(String pwd) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View v = popup.getContentView();
        ((EditText) v.findViewById(R.id.input_edtextview)).setText(pwd);
        v.findViewById(R.id.btn_ok).performClick();
        // Waits for whatever the confirmation leads to.
        host.follow(1500);
    }

    /**
     * Joins the text of every TextView in the latest dialog, each followed by '|', so a test can
     * look for a message without knowing the dialog's layout.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Walks the view tree depth first, appending TextViews and recursing into every child of a
     * ViewGroup.
     */
    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
    }

    @Test
    public void changePasswordNeedsTheRightOldOneAndUpdatesTheRememberedOne() throws Exception {
        Activity security = openSecurity("doctor123");
        security.findViewById(R.id.reset_pwd_item).performClick();
        // A wrong current password is refused and the form stays hidden.
        confirmPassword("wrong99");
        View form = security.findViewById(R.id.pwd_input_et_origin);
        assertFalse("a wrong current password opens no form", form.isShown());
        confirmPassword("doctor123");
        assertTrue(form.isShown());

        // The first field, with id pwd_input_et_origin, takes the new password and the second
        // takes the confirmation.
        EditText newPwd = (EditText) form, confirm = (EditText) security.findViewById(R.id.pwd_input_et_new);
        // "abc" is too short, so the length message comes first.
        newPwd.setText("abc");
        confirm.setText("abc");
        security.findViewById(R.id.re_right_container).performClick();
        assertTrue(dialogText().contains(security.getString(R.string.change_passwd_invalid_length)));
        // "abc-def1" passes the length check, but the hyphen triggers the invalid-character
        // message.
        newPwd.setText("abc-def1");
        security.findViewById(R.id.re_right_container).performClick();
        assertTrue(dialogText().contains(security.getString(R.string.change_passwd_invalid_char)));
        // Valid passwords that differ by one character give the not-same message.
        newPwd.setText("doctor456");
        confirm.setText("doctor457");
        security.findViewById(R.id.re_right_container).performClick();
        assertTrue(dialogText().contains(security.getString(R.string.change_pwd_input_not_same)));

        confirm.setText("doctor456");
        security.findViewById(R.id.re_right_container).performClick();
        // A successful change ends at SignInActivity.
        Activity top = host.follow(2000);
        assertTrue("on top: " + top, top instanceof SignInActivity);
        // The remembered password is stored encrypted under the account string; decrypting it must
        // give the new one.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("com.torlaren.minhang.yuan.sigln", Context.MODE_PRIVATE)
                .getString(AccountDao.getCurrent().accountString, "");
        assertEquals("doctor456", EncryptionUtil.decrypt(stored));
        // finally changes the password back to doctor123 even when an assert fails, so other tests
        // can still sign in.
        try {
            ((EditText) top.findViewById(R.id.edit_passwd)).setText("doctor456");
            top.findViewById(R.id.btn_submit).performClick();
            Activity board = host.follow(4000);
            assertTrue("on top: " + board, board instanceof com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity);
        } finally {
            AccountSecurityProtocol.changePwd("doctor456", "doctor123").execute();
        }
    }

    @Test
    public void securityQuestionsAreSetAndShown() throws Exception {
        Activity security = openSecurity("doctor123");
        security.findViewById(R.id.modify_se_item).performClick();
        confirmPassword("doctor123");
        // Rows holding the three question and answer pairs, visited in order.
        int[] rows = {R.id.se_qu_1, R.id.se_qu_2, R.id.se_qu_3};
        String[] questions = new String[3];
        for (int i = 0; i < 3; i++) {
            View row = security.findViewById(rows[i]);
            assertTrue(row.isShown());
            questions[i] = ((TextView) row.findViewById(R.id.tv_mask)).getText().toString().trim();
            ((EditText) row.findViewById(R.id.et_ans)).setText("answer" + i);
        }
        assertEquals("您母亲的名字是？", questions[0]);
        security.findViewById(R.id.re_right_container).performClick();
        host.follow(2000);
        // Saving the answers marks questions as enabled in the cached profile.
        assertEquals(1, ProfileDao.getCurrent().questionsEnabled);

        // opened again, the row now offers to change them and shows the saved answers
        security.findViewById(R.id.modify_se_item).performClick();
        confirmPassword("doctor123");
        for (int i = 0; i < 3; i++) {
            View row = security.findViewById(rows[i]);
            assertEquals(questions[i], ((TextView) row.findViewById(R.id.tv_mask)).getText().toString().trim());
            assertEquals("answer" + i, ((EditText) row.findViewById(R.id.et_ans)).getText().toString());
        }
    }

    @Test
    public void bindMobileNeedsTheSmsCode() throws Exception {
        Activity security = openSecurity("doctor123");
        security.findViewById(R.id.settings_text_mobile).performClick();
        Activity bind = host.follow(500);
        assertTrue("on top: " + bind, bind instanceof SecurityBindActivity);
        EditText mobile = (EditText) bind.findViewById(R.id.bind_editor);
        // Ten digits fails the length check before any SMS is sent.
        mobile.setText("1390000003");
        bind.findViewById(R.id.bind_button_ok).performClick();
        assertTrue(dialogText().contains(bind.getString(R.string.security_bind_mobile_invalid_length)));
        mobile.setText("13900000031");
        bind.findViewById(R.id.bind_button_ok).performClick();
        // Waits for the code field, which appears once a valid number is submitted.
        host.waitFor(() -> bind.findViewById(R.id.bind_code_container).isShown(), 3000);
        // The backend exposes the code it sent as a system property keyed by the phone number.
        String code = System.getProperty("backend.sms.13900000031");
        EditText codeEditor = (EditText) bind.findViewById(R.id.bind_code_editor);
        // Types a code sure to be wrong: 000001 if the real code is 000000, otherwise 000000.
        codeEditor.setText(code.equals("000000") ? "000001" : "000000");
        bind.findViewById(R.id.bind_button_ok).performClick();
        host.follow(1500);
        assertTrue(dialogText().contains(bind.getString(R.string.security_bind_mobile_invalid_code)));
        codeEditor.setText(code);
        bind.findViewById(R.id.bind_button_ok).performClick();
        try {
            assertTrue(host.waitFor(bind::isFinishing, 3000));
            assertEquals("13900000031", ProfileDao.getCurrent().mobile);
        } finally {
            // Rebinds the doctor's own number with a fresh SMS code, so the profile's mobile is
            // restored.
            MobileBindProtocol.sendSMS("13900000014").execute();
            MobileBindProtocol.bindMobile("13900000014", System.getProperty("backend.sms.13900000014")).execute();
        }
    }

    @Test
    public void bindEmailShowsOnTheSecurityPage() {
        Activity security = openSecurity("doctor123");
        security.findViewById(R.id.settings_text_email).performClick();
        Activity bind = host.follow(500);
        assertTrue("on top: " + bind, bind instanceof SecurityBindActivity);
        android.widget.AutoCompleteTextView email = (android.widget.AutoCompleteTextView) bind.findViewById(R.id.bind_email_editor);
        email.setText("zhao.doctor@example.com");
        bind.findViewById(R.id.re_right_container).performClick();
        assertTrue(host.waitFor(bind::isFinishing, 3000));
        // The finished bind screen's result is handed to the security screen by hand; receiving it
        // is what updates the e-mail row.
        shadowOf(security).receiveResult(bind.getIntent(), shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertEquals("zhao.doctor@example.com",
                ((TextView) security.findViewById(R.id.settings_text_email).findViewById(R.id.extra_tv)).getText().toString());
    }
}
