package com.torlaren.minhang.yuan;

import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The host's telephony (robolectric.properties). Robolectric's answers a new call-state listener at once, inside
 * listen(); a device posts the current state to the listener's thread afterwards. The voice players register just
 * before they start, and the at-once "idle" started them again and again.
 */
@Implements(TelephonyManager.class)
public class PostedCallState extends ShadowTelephonyManager {
    @Implementation
    protected void listen(PhoneStateListener listener, int events) {
        new Handler(Looper.getMainLooper()).post(() -> super.listen(listener, events));
    }
}
