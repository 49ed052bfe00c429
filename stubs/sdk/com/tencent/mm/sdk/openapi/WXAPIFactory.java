// A plain stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), not the SDK. Its IWXAPI answers as on a
// phone without WeChat: API level 0, and no request is sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, final String appId) {
        return new IWXAPI() {
            public int getWXAppSupportAPI() {
                return 0;
            }

            public boolean sendReq(SendMessageToWX.Req req) {
                Log.w("MicroMsg.SDK", "sendReq " + req.transaction + " for " + appId + " not sent: WeChat not installed");
                return false;
            }
        };
    }
}
