// A plain stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata), not the SDK: calls are taken and only
// logged while LOG_ON is set; no server is reached.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class TCAgent {
    private static final String TAG = "TDLog";
    public static boolean LOG_ON = true;
    private static boolean reportUncaughtExceptions = false;

    private static void log(String msg) {
        if (LOG_ON) Log.d(TAG, msg);
    }

    public static void init(Context context) {
        log("init " + context.getPackageName());
    }

    /** Held only: the stand-in collects no crash reports. */
    public static void setReportUncaughtExceptions(boolean report) {
        reportUncaughtExceptions = report;
        log("setReportUncaughtExceptions " + report);
    }

    public static void onEvent(Context context, String eventId, String label) {
        log("onEvent " + eventId + " " + label);
    }

    public static void onPageStart(Context context, String page) {
        log("onPageStart " + page);
    }

    public static void onPageEnd(Context context, String page) {
        log("onPageEnd " + page);
    }

    public static void onResume(Activity activity) {
        log("onResume " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        log("onPause " + activity.getClass().getSimpleName());
    }
}
