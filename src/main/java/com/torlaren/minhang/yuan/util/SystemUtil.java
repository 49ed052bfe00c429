/*
 * A static initializer, run when the class is first used, reads the package name, version code and
 * name, and the distribution channel once; the build-channel and API-level queries then answer
 * from those cached values. HztApp.context must already be set at that first use. The dev-server
 * flag is cached separately, on its first query.
 */
package com.torlaren.minhang.yuan.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.torlaren.minhang.yuan.HztApp;

public class SystemUtil {
    private static final String packageName;
    private static final int currentVersionCode;
    private static final String currentVersionName;
    private static final String CHANNEL_KEY = "UMENG_CHANNEL";
    private static final String CHANNEL_DEV = "DEV_CHANNEL";
    private static final String CHANNEL_BETA = "BETA_CHANNEL";
    private static final String CHANNEL_RELEASE = "RELEASE_CHANNEL";
    private static final String CHANNEL_SAMSUNG = "SamsungApp";

    private static final String umengChannel;

    static {
        packageName = HztApp.context.getPackageName();
        // These defaults are kept if the package lookup throws NameNotFoundException.
        int tempVersionCode = 1;
        String tempVersionName = "1.0.0";
        PackageManager pm = HztApp.context.getPackageManager();
        assert pm != null;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            tempVersionCode = pi.versionCode;
            tempVersionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        currentVersionCode = tempVersionCode;
        currentVersionName = tempVersionName;

        // Get channel value from meta-data. We need to check for a
        // null value in case the channel was not set.
        String channelValue = CHANNEL_RELEASE;
        try
        {
        	ApplicationInfo app = pm.getApplicationInfo(HztApp.context.getPackageName(), PackageManager.GET_META_DATA);
            // Any failure here, including a null metaData when the manifest declares none, is
            // swallowed by the catch and leaves the release channel in place.
            channelValue = app.metaData.getString(CHANNEL_KEY);
        }
        catch (Exception e) {
        }
        // A missing or empty value also falls back to the release channel, so umengChannel is
        // never null and the equals calls below cannot throw.
        if (null == channelValue || channelValue.length() <= 0) {
            channelValue = CHANNEL_RELEASE;
        }

        umengChannel = channelValue;

        LogUtils.d("Channel is " + umengChannel);
    }

    public static String getPackageName() {
        return packageName;
    }

    public static int getCurrentVersionCode() {
        return currentVersionCode;
    }

    public static String getCurrentVersionName() {
        return currentVersionName;
    }

    public static boolean isCheckUpdateEnabled() {
        return !umengChannel.equals(CHANNEL_SAMSUNG);
    }

    public static boolean isBeta() {
        // Dev builds count as beta as well.
        return umengChannel.equals(CHANNEL_BETA) || isDev();
    }

    public static boolean isDev() {
        return umengChannel.equals(CHANNEL_DEV);
    }

    private static Boolean onDevServer = null;

    public static boolean isOnDevServer() {
        // HztApp is asked only on the first call; later calls return the cached Boolean.
        if (onDevServer == null) {
            onDevServer = HztApp.isDevServer();
        }
        LogUtils.d("SystemUtil", "isOnDevServer called: " + onDevServer);
        return onDevServer;
    }
    
    /**
     * The feature checks compare Build.VERSION.SDK_INT with fixed API levels, and useSystemCamera
     * is the exact negation of isFrontCameraSupported.
     */
    public static int getAPILevel() {
    	return Build.VERSION.SDK_INT;
    }
    
    public static boolean isVideoRecorderSupport() {
    	return getAPILevel() >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public static boolean isAudioSupport() {
        return true;
    }
    
    public static boolean isFrontCameraSupported() {
        return getAPILevel() >= Build.VERSION_CODES.GINGERBREAD;
    }
    
    public static boolean useSystemCamera() {
        return getAPILevel() < Build.VERSION_CODES.GINGERBREAD;
    }
    
    public static boolean isSupportGetVideoFrame() {
    	return getAPILevel() >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }
    
    public static boolean isUnicode6Support() {
    	return getAPILevel() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
