package com.torlaren.minhang.yuan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torlaren.minhang.yuan.ui.activity.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start and route: with no account, the launcher goes through the splash to the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherReachesSignInWithNoAccount() {
        Activity top = new AppHost().launch();
        assertTrue("on top: " + top, top instanceof SignInActivity);
        assertNotNull(top.findViewById(R.id.login_name));
        assertNotNull(top.findViewById(R.id.btn_submit));
    }
}
