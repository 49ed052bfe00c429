// A plain stand-in for the Baidu location SDK (com.baidu.location), not the SDK: instead of Baidu's service it takes
// the platform LocationManager's last known location (GPS and/or network, in the option's order) and delivers it to
// the registered listeners on the main looper after start() and after each requestLocation().
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final int TYPE_GPS = 61;
    private static final int TYPE_NETWORK = 161;
    private static final int TYPE_NO_FIX = 62;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption locOption) {
        option = locOption;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        post();
    }

    public void stop() {
        started = false;
    }

    /** 0 request accepted, 1 client not started, 2 no listener registered. */
    public int requestLocation() {
        if (!started) return 1;
        synchronized (listeners) {
            if (listeners.isEmpty()) return 2;
        }
        post();
        return 0;
    }

    private void post() {
        handler.post(new Runnable() {
            public void run() {
                if (!started) return;
                BDLocation location = locate();
                List<BDLocationListener> copy;
                synchronized (listeners) {
                    copy = new ArrayList<BDLocationListener>(listeners);
                }
                for (BDLocationListener l : copy) l.onReceiveLocation(location);
            }
        });
    }

    private BDLocation locate() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> order = new ArrayList<String>();
        if (option.priority == LocationClientOption.NETWORK_FIRST) order.add(LocationManager.NETWORK_PROVIDER);
        if (option.openGps) order.add(LocationManager.GPS_PROVIDER);
        if (option.priority != LocationClientOption.NETWORK_FIRST) order.add(LocationManager.NETWORK_PROVIDER);
        for (String provider : order) {
            Location last = null;
            try {
                last = lm == null ? null : lm.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                // no location permission: the service answers no fix
            } catch (IllegalArgumentException e) {
                // provider absent on this device
            }
            if (last != null) {
                int type = LocationManager.GPS_PROVIDER.equals(provider) ? TYPE_GPS : TYPE_NETWORK;
                return new BDLocation(type, last.getLatitude(), last.getLongitude());
            }
        }
        return new BDLocation(TYPE_NO_FIX, Double.MIN_VALUE, Double.MIN_VALUE);
    }
}
