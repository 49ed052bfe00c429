// A plain stand-in for the Baidu location SDK (com.baidu.location), not the SDK.
package com.baidu.location;

/** One location answer. locType: 61 GPS fix, 161 network fix, 62 no fix. */
public class BDLocation {
    private final int locType;
    private final double latitude;
    private final double longitude;

    BDLocation(int locType, double latitude, double longitude) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Addresses come only when the option asks for them, which the app's option does not: null. */
    public String getAddrStr() {
        return null;
    }

    /** See getAddrStr: null. */
    public String getCity() {
        return null;
    }

    /** See getAddrStr: null. */
    public String getDistrict() {
        return null;
    }
}
