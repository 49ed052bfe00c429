package com.torlaren.minhang.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.ui.activity.SignInActivity;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Re-sign-in: a 401 from a call opens sign-in with the account's name filled. */
@RunWith(RobolectricTestRunner.class)
public class ReSignInTest {

    @Test
    public void unauthorizedCallAsksToSignInAgain() {
        AppHost.freshInstall();
        AppHost host = new AppHost();
        host.signIn("13900000010", "teacher123");
        // the server no longer knows the stored token
        Account acc = AccountDao.getCurrent();
        acc.token = "expired";
        AccountDao.updateAccount(acc);
        // the main board's first calls answer 401: the app opens sign-in with the account's name
        host.start(new Intent(HztApp.context, MainBoardActivity.class));
        Activity top = host.follow(4000);
        assertTrue("on top: " + top, top instanceof SignInActivity);
        assertEquals("13900000010", ((EditText) top.findViewById(R.id.login_name)).getText().toString());
    }
}
