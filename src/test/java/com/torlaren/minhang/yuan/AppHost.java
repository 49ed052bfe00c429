package com.torlaren.minhang.yuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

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

    /** The manifest's SYSTEM_HOST port; -Dbackend.port runs the replacement on another one. */
    public static final int PORT = Integer.getInteger("backend.port", 18080);

    private Activity top;

    public AppHost() {
        forgetPreviousTest();
        BackendServer.start(PORT);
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
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            top = c.setup().get();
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

    /**
     * Robolectric makes a new application for each test but keeps static fields: the database helper
     * (open on the previous test's file), the cached account and profile and the HTTP client. The new application gets its own.
     */
    private static void forgetPreviousTest() {
        org.robolectric.util.ReflectionHelpers.setStaticField(com.torlaren.minhang.yuan.db.DatabaseHelper.class, "mInstance", null);
        HztApp.database = com.torlaren.minhang.yuan.db.DatabaseHelper.getInstance().getWritableDatabase();
        org.robolectric.util.ReflectionHelpers.setStaticField(com.torlaren.minhang.yuan.dao.AccountDao.class, "mAccount", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.torlaren.minhang.yuan.dao.ProfileDao.class, "mProfile", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.torlaren.minhang.yuan.dao.ProfileDao.class, "dirty", true);
        // the shared HTTP client too (connections the previous test's cancelled tasks still hold), as on a network change
        com.torlaren.minhang.yuan.net.DefaultHttpConfiguration.getInstance().setNetworkStateChanged();
        com.torlaren.minhang.yuan.net.DefaultHttpConfiguration.getInstance().initializeHttpClient();
    }
}
