package com.torlaren.minhang.yuan;

import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.db.DatabaseHelper;
import com.torlaren.minhang.yuan.entity.cache.ObjectCache;
import com.torlaren.minhang.yuan.exception.HztNetworkException;
import com.torlaren.minhang.yuan.net.DefaultHttpConfiguration;
import com.torlaren.minhang.yuan.util.NotesUpdater;
import com.torlaren.minhang.yuan.util.push.AbstractPushManager;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * The app as each test starts it (robolectric.properties). Robolectric makes a new application for each test but
 * keeps static fields: the database helper (open on the previous test's file), the cached account, profile and
 * users, the foreground and re-sign-in flags and the HTTP client. They are dropped before the app starts, so it
 * starts as on a fresh install.
 */
public class TestHztApp extends HztApp {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AccountDao.class, "mAccount", null);
        ReflectionHelpers.setStaticField(ProfileDao.class, "mProfile", null);
        ReflectionHelpers.setStaticField(ProfileDao.class, "dirty", true);
        ObjectCache.getInstance().cleanup();
        // the app's handler (made once, on the first test's looper) and the notes updater's lock an unfinished refresh
        // of the previous test left set
        HztApp.handler = new Handler(Looper.getMainLooper());
        NotesUpdater.gUpdating = false;
        // connections the previous test's cancelled tasks still hold go, as on a network change
        DefaultHttpConfiguration.getInstance().setNetworkStateChanged();
        DefaultHttpConfiguration.getInstance().initializeHttpClient();
        if (pushPref != null) {
            // the push state as on a fresh install: empty push preferences, and no bind under way (AbstractPushManager
            // waits for the bind a previous test's app asked for, whose result went with that test's looper)
            pushPref.edit().clear().commit();
            AbstractPushManager.setStarted(false);
        }
        // Robolectric's native graphics fill their JNI class table on first use; it is done here on the main thread,
        // before the app's image threads (a first use there once aborted the JVM: "Class not found: java/nio/FloatBuffer")
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // the phone has its SD card: the app's files go under this run's own folder (Robolectric's), not under the
        // machine's /data/data/..., which every run shares
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
        HztApp.isRunningForeground = false;
        HztNetworkException.isFinishSignIn = true;
    }

    /** The push preferences AbstractPushManager took (a static final) from the first test's app. */
    private static SharedPreferences pushPref;

    /**
     * The push service's bind (BaiduPushMessageReceiver.onBind) stores the channel in the app's push preferences, and
     * AbstractPushManager reads it from the ones it took once: on a device they are one; here each test's app hands
     * out those same ones.
     */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        if (!"baidu_push_pref".equals(name)) {
            return super.getSharedPreferences(name, mode);
        }
        if (pushPref == null) {
            pushPref = super.getSharedPreferences(name, mode);
        }
        return pushPref;
    }

    /**
     * HztApp.finalize closes the database helper of the moment: an earlier test's app, collected during a later test,
     * would close that test's database. On a device the application lives as long as its process.
     */
    @Override
    protected void finalize() {
    }
}
