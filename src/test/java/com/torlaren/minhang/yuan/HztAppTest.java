package com.torlaren.minhang.yuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.torlaren.minhang.yuan.dao.AbstractDao;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.receivers.DefaultPushReceiverTest;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** HztApp's start: the crash counter its handler keeps, and the migration of an older version's stored account. */
@RunWith(RobolectricTestRunner.class)
public class HztAppTest {

    /** The app with a stand-in as the handler before it (the JVM's own ends nothing, earlier tests' apps would count too). */
    public static class CrashingApp extends TestHztApp {
        static final List<Throwable> passedOn = new ArrayList<>();

        @Override
        public void onCreate() {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
            super.onCreate();
        }
    }

    /** The app as two crashes in a row left it, started again without one. */
    public static class TwiceCrashedApp extends TestHztApp {
        @Override
        public void onCreate() {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
            android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt("com.torlaren.minhang.unhandled_crash_count", 2).commit();
            super.onCreate();
        }
    }

    /** The app as installed over an older version that kept the signed-in account in account.preferences. */
    public static class UpgradedApp extends TestHztApp {
        static String userId;

        @Override
        public void onCreate() {
            try {
                try {
                    BackendServer.start(AppHost.PORT);
                } catch (java.io.UncheckedIOException busy) { // as AppHost: another run holds the port, take a free one
                    try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                        AppHost.PORT = free.getLocalPort();
                    }
                    System.setProperty("backend.port.taken", String.valueOf(AppHost.PORT));
                    BackendServer.start(AppHost.PORT);
                }
                HztApp.SYSTEM_HOST = "http://127.0.0.1:" + AppHost.PORT + "/1/";
                JSONObject old = DefaultPushReceiverTest.call("POST", "signin", null, "loginName=13800000102&passwd=parent123")
                        .getJSONObject("data");
                userId = old.getString("userId");
                getSharedPreferences("account.preferences", Context.MODE_PRIVATE).edit()
                        .putString("account.preferences.userid", userId)
                        .putString("account.preferences.token", old.getString("token")).commit();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    @Config(application = CrashingApp.class)
    public void thirdCrashInARowCleansTheDataAndKeepsTheAccount() throws Exception {
        AppHost host = new AppHost();
        AppHost.freshInstall();
        host.signIn("13900000010", "teacher123");
        assertTrue(host.waitFor(() -> !AbstractDao.getAll(Note.class).isEmpty(), 5000));
        String key = "com.torlaren.minhang.unhandled_crash_count";

        crash();
        assertEquals(1, HztApp.preferences.getInt(key, 0));
        assertEquals(1, CrashingApp.passedOn.size()); // the previous handler gets each crash
        crash();
        assertEquals(2, HztApp.preferences.getInt(key, 0));
        assertFalse(AbstractDao.getAll(Note.class).isEmpty());

        crash(); // the third: the data goes, the counter starts again
        assertEquals(0, HztApp.preferences.getInt(key, -1));
        assertEquals(3, CrashingApp.passedOn.size());
        assertTrue(AbstractDao.getAll(Note.class).isEmpty());
        assertEquals(-1, HztApp.preferences.getLong(HztApp.PREF_KEY_AREA_INITIALIZE_TIMESTAMP, 0));
        // the account stays: the next start goes on signed in
        AccountDao.clean();
        Activity top = host.launch();
        assertTrue("on top: " + top, top instanceof MainBoardActivity);
    }

    @Test
    @Config(application = TwiceCrashedApp.class)
    public void aCleanStartEndsTheRunOfCrashes() throws Exception {
        AppHost host = new AppHost();
        AppHost.freshInstall();
        host.signIn("13900000010", "teacher123");
        assertTrue(host.waitFor(() -> !AbstractDao.getAll(Note.class).isEmpty(), 5000));

        crash(); // the first since the clean start: the data stays
        assertEquals(1, HztApp.preferences.getInt("com.torlaren.minhang.unhandled_crash_count", 0));
        assertFalse(AbstractDao.getAll(Note.class).isEmpty());
    }

    private static void crash() throws InterruptedException {
        Thread t = new Thread(() -> {
            throw new IllegalStateException("unhandled");
        });
        t.start();
        t.join();
    }

    @Test
    @Config(application = UpgradedApp.class)
    public void olderStoredAccountIsMigratedAndStaysSignedIn() {
        List<Account> accounts = AccountDao.getAccounts();
        assertEquals(1, accounts.size());
        assertEquals(UpgradedApp.userId, accounts.get(0).userid);
        assertEquals(1, accounts.get(0).status);
        SharedPreferences old = HztApp.context.getSharedPreferences("account.preferences", Context.MODE_PRIVATE);
        assertFalse(old.contains("account.preferences.userid"));
        assertFalse(old.contains("account.preferences.token"));

        // the test host starts signed out; the migrated account is made current again as the app left it
        AppHost host = new AppHost();
        AccountDao.updateAccount(accounts.get(0));
        Activity top = host.launch();
        // the board fetches the profile the older version did not keep and starts again with it
        assertTrue("on top: " + top, top instanceof MainBoardActivity && !top.isFinishing());
        assertEquals(UpgradedApp.userId, ProfileDao.getCurrent().id);
        assertTrue(top.findViewById(R.id.main_tab_strip) != null && ((android.view.ViewGroup) top.findViewById(R.id.main_tab_strip)).getChildCount() > 0);
    }
}
