package com.torlaren.minhang.yuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.entity.cache.ObjectCache;
import com.torlaren.minhang.yuan.exception.HztNetworkException;
import com.torlaren.minhang.yuan.ui.RootActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs the app in Robolectric the way a device does: the launcher's intent, the main looper, and every
 * activity the app starts, in turn. The backend replacement runs in this process.
 */
public class AppHost {

    /** The manifest's SYSTEM_HOST port; -Dbackend.port, or a busy port, runs the replacement on another one. */
    public static int PORT = Integer.getInteger("backend.port.taken", Integer.getInteger("backend.port", 18080));

    private Activity top;

    public AppHost() {
        try {
            BackendServer.start(PORT);
        } catch (java.io.UncheckedIOException busy) {
            // another run on this machine holds the port: take a free one, for this whole JVM
            try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                PORT = free.getLocalPort();
            } catch (java.io.IOException e) {
                throw busy;
            }
            System.setProperty("backend.port.taken", String.valueOf(PORT));
            BackendServer.start(PORT);
        }
        // The app's database helper is a static that outlives one test in this JVM: start signed out.
        com.torlaren.minhang.yuan.dao.AccountDao.resetAccount();
        if (PORT != 18080) {
            HztApp.SYSTEM_HOST = "http://127.0.0.1:" + PORT + "/1/";
        }
    }

    /** Starts the manifest's MAIN/LAUNCHER activity and follows the app until it settles. */
    public Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        top = Robolectric.buildActivity(RootActivity.class, launcher).setup().get();
        return follow(3000);
    }

    /** Launches the app and signs in on its sign-in screen; returns the activity on top after it. */
    public Activity signIn(String login, String password) {
        Activity signIn = launch();
        ((EditText) signIn.findViewById(R.id.login_name)).setText(login);
        ((EditText) signIn.findViewById(R.id.edit_passwd)).setText(password);
        signIn.findViewById(R.id.btn_submit).performClick();
        return follow(6000);
    }

    /** Runs the looper for up to ms, starting each activity the app asks for; returns the one on top. */
    public Activity follow(long ms) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle(50);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null && top != null) {
                next = shadowOf(top).getNextStartedActivity();
            }
            if (next != null) {
                top = start(next);
            }
        }
        return top;
    }

    /** Starts one activity from its intent, as the system would. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
            // as on a device, an activity that finishes in onCreate is neither started nor resumed
            top = c.get().isFinishing() ? c.get() : c.start().postCreate(null).resume().visible().topActivityResumed(true).get();
            return top;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper, letting background threads post back, until the condition holds. */
    public boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle(20);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the main board's More tab; returns that tab's view (the fragment tagged "more"). */
    public View moreTab(Activity board) {
        board.findViewById(R.id.tab_rb_more).performClick();
        follow(300);
        return ((android.support.v4.app.FragmentActivity) board).getSupportFragmentManager().findFragmentByTag("more").getView();
    }

    public Activity top() {
        return top;
    }

    /** Draws the activity's window into a PNG. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Hands a finished activity's result to the activity that started it for a result, as the system would. */
    public Activity returnResult(Activity caller, Activity child) {
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(req.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        top = caller;
        return caller;
    }

    private final java.util.Map<String, android.app.Service> services = new java.util.HashMap<>();

    /** Delivers each start of service cls the app asked for since the last call, creating it once, as the system would. */
    @SuppressWarnings("unchecked")
    public void startServices(Class<? extends android.app.Service> only) throws Exception {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!i.getComponent().getClassName().equals(only.getName())) continue;
            android.app.Service s = services.get(i.getComponent().getClassName());
            if (s == null) {
                Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(i.getComponent().getClassName());
                s = Robolectric.buildService(cls, i).create().get();
                services.put(i.getComponent().getClassName(), s);
            }
            s.onStartCommand(i, 0, 1);
        }
    }

    /**
     * Robolectric keeps the app's static state between tests of one JVM (its open database, the cached account,
     * the foreground and re-sign-in flags): this empties it as on a fresh install (the seeded areas stay).
     */
    public static void freshInstall() {
        try (Cursor c = HztApp.database.rawQuery("select name from sqlite_master where type='table'"
                + " and name not like 'sqlite_%' and name not in ('android_metadata', 'arealocal')", null)) {
            while (c.moveToNext()) {
                HztApp.database.execSQL("delete from " + c.getString(0));
            }
        }
        ObjectCache.getInstance().cleanup();
        AccountDao.clean();
        HztApp.isRunningForeground = false;
        HztNetworkException.isFinishSignIn = true;
    }
}
