// A plain stand-in for the Baidu location SDK (com.baidu.location), not the SDK.
package com.baidu.location;

public class LocationClientOption {
    static final int GPS_FIRST = 1;
    static final int NETWORK_FIRST = 2;
    boolean openGps = false;
    int priority = GPS_FIRST;
    /** Held only: the stand-in keeps no cache of its own; it reads the platform's last known location. */
    boolean cacheDisabled = true;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** 1 GPS first, 2 network first. */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void disableCache(boolean disable) {
        cacheDisabled = disable;
    }
}
