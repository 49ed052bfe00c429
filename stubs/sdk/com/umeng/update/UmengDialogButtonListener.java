// A plain stand-in for the Umeng update SDK (com.umeng.update), not the SDK.
package com.umeng.update;

public interface UmengDialogButtonListener {
    /** status: 5 update, 6 ignore, 7 not now. */
    void onClick(int status);
}
