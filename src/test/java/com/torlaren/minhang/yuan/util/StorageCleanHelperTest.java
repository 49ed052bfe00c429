package com.torlaren.minhang.yuan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.format.DateUtils;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The main board cleans cached files older than a month, at most once a week. */
@RunWith(RobolectricTestRunner.class)
public class StorageCleanHelperTest {

    @Test
    public void oldCacheCleanedOncePerWeek() throws Exception {
        AppHost.freshInstall();
        AppHost host = new AppHost();
        File dir = new File(DownloadedImageManager.getInstance().getCacheDirectory());
        // the app's files are this run's own (Robolectric's folder for it), not the machine's /data/data/... that
        // every run shares and cleans
        assertTrue(dir.getPath(), dir.getPath().startsWith(new File(System.getProperty("java.io.tmpdir"), "robolectric-").getPath()));
        File old = cached(dir, "old1", 31), fresh = cached(dir, "fresh", 0);
        host.signIn("13900000010", "teacher123");
        assertTrue(host.waitFor(() -> !old.exists(), 4000));
        assertTrue(fresh.exists());
        assertTrue(HztApp.preferences.getLong(HztApp.PREF_KEY_CACHE_CLEAN_TIME_STAMP, 0) > 0);

        // six days after the last clean: no clean runs (a finished clean stores its start time)
        long sixDays = System.currentTimeMillis() - 6 * DateUtils.DAY_IN_MILLIS;
        HztApp.preferences.edit().putLong(HztApp.PREF_KEY_CACHE_CLEAN_TIME_STAMP, sixDays).commit();
        host.start(new Intent(HztApp.context, MainBoardActivity.class));
        AppHost.idle(1000);
        assertEquals(sixDays, HztApp.preferences.getLong(HztApp.PREF_KEY_CACHE_CLEAN_TIME_STAMP, 0));

        // eight days after: cleaned again
        File old2 = cached(dir, "old2", 40);
        long start = System.currentTimeMillis();
        HztApp.preferences.edit().putLong(HztApp.PREF_KEY_CACHE_CLEAN_TIME_STAMP,
                start - 8 * DateUtils.DAY_IN_MILLIS).commit();
        host.start(new Intent(HztApp.context, MainBoardActivity.class));
        assertTrue(host.waitFor(() -> !old2.exists()
                && HztApp.preferences.getLong(HztApp.PREF_KEY_CACHE_CLEAN_TIME_STAMP, 0) >= start, 4000));
        assertTrue(fresh.exists());
    }

    private static File cached(File dir, String name, int daysOld) throws Exception {
        File f = new File(dir, name);
        f.createNewFile();
        f.setLastModified(System.currentTimeMillis() - daysOld * DateUtils.DAY_IN_MILLIS);
        return f;
    }
}
