// A plain stand-in for the WeChat open SDK (com.tencent.mm.sdk.modelmsg), not the SDK.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
