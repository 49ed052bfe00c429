// A plain stand-in for the Baidu push SDK (com.baidu.android.pushservice), not the SDK.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {
    static boolean debugMode = false;

    /** With debug mode on, PushManager logs each request. */
    public static void enableDebugMode(Context context, boolean debugEnabled) {
        debugMode = debugEnabled;
    }
}
