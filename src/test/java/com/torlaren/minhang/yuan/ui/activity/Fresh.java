package com.torlaren.minhang.yuan.ui.activity;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;

/**
 * AppHost.freshInstall, plus the other statics that outlive one test in this JVM and stop the next one:
 * the main-thread handler bound to the first test's looper, the notes updater's global lock and the
 * HTTP connection pool.
 */
public final class Fresh {
    private Fresh() {
    }

    public static void install() {
        AppHost.freshInstall();
        HztApp.handler = new android.os.Handler(android.os.Looper.getMainLooper());
        com.torlaren.minhang.yuan.util.NotesUpdater.gUpdating = false;
        com.torlaren.minhang.yuan.net.DefaultHttpConfiguration.getInstance().setNetworkStateChanged();
    }
}
