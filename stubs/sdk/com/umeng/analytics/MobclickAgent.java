// A plain stand-in for the Umeng analytics SDK (com.umeng.analytics), not the SDK: calls are taken and only logged
// in debug mode; no server is reached. Online parameters come from the local cache the SDK would keep.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    /** Local store of online parameters; without the service nothing fills it, so every parameter reads as "". */
    private static final String ONLINE_CONFIG_PREF = "umeng_online_config";
    private static boolean debug = false;

    private static void log(String msg) {
        if (debug) Log.d(TAG, msg);
    }

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void onEvent(Context context, String eventId, String label) {
        log("onEvent " + eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        log("onEvent " + eventId + " " + map);
    }

    public static void onPageStart(String page) {
        log("onPageStart " + page);
    }

    public static void onPageEnd(String page) {
        log("onPageEnd " + page);
    }

    public static void onResume(Context context) {
        log("onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        log("onPause " + context.getClass().getSimpleName());
    }

    public static void reportError(Context context, String error) {
        log("reportError " + error);
    }

    public static void updateOnlineConfig(Context context) {
        log("updateOnlineConfig: no online service, keeping cached parameters");
    }

    /** The cached value of an online parameter, "" when none is known (as the SDK answers). */
    public static String getConfigParams(Context context, String key) {
        return context.getSharedPreferences(ONLINE_CONFIG_PREF, Context.MODE_PRIVATE).getString(key, "");
    }
}
