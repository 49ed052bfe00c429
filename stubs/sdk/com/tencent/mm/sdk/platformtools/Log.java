// A plain stand-in for the WeChat open SDK's logger (com.tencent.mm.sdk.platformtools.Log), not the SDK:
// writes to android.util.Log.
package com.tencent.mm.sdk.platformtools;

public class Log {
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
