package com.torlaren.minhang.yuan.ui.activity;

import android.database.Cursor;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.entity.cache.ObjectCache;
import com.torlaren.minhang.yuan.exception.HztNetworkException;

/**
 * Robolectric keeps the app's static state between tests of one JVM (its open database, the cached account,
 * the foreground and re-sign-in flags): this empties it as on a fresh install (same as p-signin's
 * AppHost.freshInstall; the lead may fold them together).
 */
public final class Fresh {
    private Fresh() {
    }

    public static void install() {
        try (Cursor c = HztApp.database.rawQuery("select name from sqlite_master where type='table'"
                + " and name not like 'sqlite_%' and name <> 'android_metadata'", null)) {
            while (c.moveToNext()) {
                HztApp.database.execSQL("delete from " + c.getString(0));
            }
        }
        ObjectCache.getInstance().cleanup();
        AccountDao.clean();
        HztApp.isRunningForeground = false;
        HztNetworkException.isFinishSignIn = true;
        HztApp.handler = new android.os.Handler(android.os.Looper.getMainLooper()); // the first test's looper is gone
        com.torlaren.minhang.yuan.util.NotesUpdater.gUpdating = false;
        com.torlaren.minhang.yuan.net.DefaultHttpConfiguration.getInstance().setNetworkStateChanged(); // a new connection pool // left set by an update an earlier test cut short
    }
}
