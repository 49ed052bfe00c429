// A plain stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), not the SDK.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
    /** API level of the installed WeChat app, 0 when none is installed. */
    int getWXAppSupportAPI();

    /** True when the request was handed to WeChat. */
    boolean sendReq(SendMessageToWX.Req req);
}
