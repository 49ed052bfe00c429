// A plain stand-in for the Umeng update SDK (com.umeng.update), not the SDK. The update server can't be had, so the
// stand-in never makes a response; the type is only passed through by the app.
package com.umeng.update;

public class UpdateResponse {
}
