/*
 * A singleton provider over Android's LocationManager that delivers one fix per start(). start()
 * reports failure through the listener at once when Google services are flagged offline. Otherwise
 * it picks the network provider, falling back to GPS, and registers for updates. The first
 * onLocationChanged stores the coordinates, calls onDone and removes the updates. START_LOCK
 * guards isStarted, so a start() while running returns without registering again and a second
 * stop() does nothing.
 */
package com.torlaren.minhang.yuan.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.util.LogUtils;

public class GoogleLocationProvider extends LocationProvider {
    private static final String TAG = GoogleLocationProvider.class.getSimpleName();
    /**
     * Static, yet assigned by the constructor; the eagerly built instance sets them.
     */
    private static LocationManager mLocMgr = null;
    private static LocationListenerImpl mLocListener = null;
    private static GoogleLocationProvider instance = new GoogleLocationProvider();
    private static Object START_LOCK = new Object();
    private boolean isStarted = false;
    /**
     * True only when the network provider was chosen; reset by each start() that gets past the
     * isStarted check.
     */
    public boolean networkProviderAvailable = false;
    
    public static final GoogleLocationProvider getInstance() {
        return instance;
    }
    
    public GoogleLocationProvider(){
        mLocMgr = (LocationManager) (HztApp.context.getSystemService(Context.LOCATION_SERVICE));
        mLocListener = new LocationListenerImpl();
        isStarted = false;
        setPriority(LocationProvider.PRIORITY_HIGH);
    }

    @Override
    public String getProviderName() {
        return "GoogleLocationService";
    }
    
    /**
     * An unknown provider name or a missing permission counts as disabled instead of propagating.
     */
    private boolean isProviderEnabled(LocationManager mgr, String providerName) {
        boolean isEnabled = false;
        try {
            isEnabled = mgr.isProviderEnabled(providerName);
        }catch (IllegalArgumentException i) {
            i.printStackTrace();
        }catch(SecurityException e) {
            e.printStackTrace();
        }
        return isEnabled;
    }

    @Override
    public void start() {
        if(!HztApp.isGoogleServiceOnline) {
            LogUtils.d(TAG, "Google service not available, not started.");
            setResult(false, null, null, null);
            mListener.onDone(this);
        } else {
            synchronized(START_LOCK) {
                if(isStarted) {
                    return;
                }
            }
            String providerName;
            networkProviderAvailable = false;
            // The network provider is preferred; GPS is used only when the network provider is
            // disabled.
            if (isProviderEnabled(mLocMgr, LocationManager.NETWORK_PROVIDER)) {
                providerName = LocationManager.NETWORK_PROVIDER;
                networkProviderAvailable = true;
            } else if (isProviderEnabled(mLocMgr, LocationManager.GPS_PROVIDER)) {
                providerName = LocationManager.GPS_PROVIDER;
            } else {
                //No providers found at all
                LogUtils.e(TAG, "No Location Provider available");
                setResult(false, null, null, null);
                mListener.onDone(this);
                // isStarted is still false here, so this stop() removes nothing.
                stop();
                return;
            }
            synchronized(START_LOCK) {
                isStarted = true;
            }
            // Requests updates at most every 2000 ms and after at least 1000 m of movement.
            mLocMgr.requestLocationUpdates(providerName, 
                    2 * 1000, 1000, mLocListener);
        }
    }

    @Override
    public void stop() {
        synchronized(START_LOCK) {
            if (isStarted) {
                isStarted = false;
                if (mLocMgr != null && mLocListener != null) {
                    mLocMgr.removeUpdates(mLocListener);
                    LogUtils.d(TAG, "google stopped");
                }
            }
        }
        
    }
    
    /**
     * Null coordinates skip the result and the callback but still stop updates; from
     * onLocationChanged they are never null, because they come from primitive floats.
     */
    private void setLocation(Float latitude, Float longitude) {
        LogUtils.d(TAG, "GoogleLocationProvider::setLocation: lat: " + latitude + 
                            " lon: " + longitude);
        if (latitude != null && longitude != null) {
            setResult(true, latitude, longitude, null);
            mListener.onDone(this); //set result first, then call onDone
        }
        // Stopping after the first fix makes each start() yield at most one result.
        stop();
    }
    
    private class LocationListenerImpl implements LocationListener {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LogUtils.d(TAG, String.format("Provider: %s onStatusChanged", provider));
        }

        @Override
        public void onProviderEnabled(String provider) {
            LogUtils.d(TAG, String.format("Provider: %s onProviderEnabled", provider));
        }

        @Override
        public void onProviderDisabled(String provider) {
            LogUtils.d(TAG, String.format("Provider: %s onProviderDisabled", provider));
        }

        @Override
        public void onLocationChanged(Location loc) {
            float lat, lon;
            lat = (float) loc.getLatitude();
            lon = (float) loc.getLongitude();
            GoogleLocationProvider.this.setLocation(lat, lon);
        }
    }
}
