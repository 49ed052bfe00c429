/*
 * Sends log lines to android.util.Log and uses the default tag when a call passes none. Every
 * message goes through String.valueOf, so a null message is logged as the text "null" and is never
 * passed to Log as null.
 */
package com.torlaren.minhang.yuan.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. Calls without a tag log under the default tag.
 */
public class LogUtils {

    private static final String TAG = "HztYuan";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    /**
     * The throwable's own text becomes the message, and tr is also passed on so Log can add its
     * stack trace.
     */
    public static void e(Throwable tr) {
        Log.e(TAG, String.valueOf(tr), tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void v(Object msg) {
        v(TAG, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void w(String msg, Throwable tr) {
        Log.w(TAG, String.valueOf(msg), tr);
    }
}
