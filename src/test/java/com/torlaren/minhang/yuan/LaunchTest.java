package com.torlaren.minhang.yuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.torlaren.minhang.yuan.ui.RootActivity;
import com.torlaren.minhang.yuan.ui.activity.SignInActivity;
import com.torlaren.minhang.yuan.ui.activity.SplashActivity;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start and route: RootActivity -> SplashActivity -> sign-in or the main board; exit and notification taps. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        AppHost.freshInstall();
    }

    @Test
    public void launcherReachesSignInWithNoAccount() {
        Activity top = new AppHost().launch();
        assertTrue("on top: " + top, top instanceof SignInActivity);
        assertNotNull(top.findViewById(R.id.login_name));
        assertNotNull(top.findViewById(R.id.btn_submit));
    }

    @Test
    public void launcherReachesMainBoardWithSignedInAccount() {
        AppHost host = new AppHost();
        host.signIn("13900000010", "teacher123");
        Activity top = host.launch();
        assertTrue("on top: " + top, top instanceof MainBoardActivity);
    }

    @Test
    public void rootFinishesOnExitAndRoutesNotificationTaps() {
        new AppHost();
        // exit request (BaseActivity.ExitApp)
        Intent exit = new Intent(HztApp.context, RootActivity.class).putExtra("com.torlaren.minhang.yuan.flag", true);
        RootActivity root = Robolectric.buildActivity(RootActivity.class, exit).setup().get();
        assertTrue(root.isFinishing());

        // a notification whose target lies outside the app goes to the splash instead
        Intent foreign = new Intent().setComponent(new ComponentName("com.example.other", "com.example.other.Main"));
        Intent tap = new Intent(HztApp.context, RootActivity.class).putExtra("com.torlaren.minhang.yuan.notify", true)
                .putExtra("com.torlaren.minhang.yuan.activity", foreign);
        root = Robolectric.buildActivity(RootActivity.class, tap).setup().get();
        Intent next = shadowOf(root).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("com.torlaren.minhang.yuan.notify", false));
        assertTrue(next.getBooleanExtra("com.torlaren.minhang.yuan.notify_foreground", false));
    }
}
