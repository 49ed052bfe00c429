// A plain stand-in for the Umeng update SDK (com.umeng.update), not the SDK.
package com.umeng.update;

public interface UmengUpdateListener {
    /** updateStatus: 0 has update, 1 no update, 2 not on Wi-Fi, 3 time out. */
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
