/*
 * A singleton location provider built on the Baidu location SDK. start() configures one
 * LocationClient on first use, starts it, and launches a background thread that keeps calling
 * requestLocation() until a request is accepted or attempts run out. The location itself arrives
 * in onReceiveLocation, which stores it with setResult, re-requests after unrecognised location
 * types, and finally marks the run done and calls the JobDoneListener. The isDone flag, guarded by
 * LOCK, is shared by the callback, stop() and the polling thread, so the polling thread skips its
 * failure report when another path has already ended the run. A listener must be set before
 * start(), because both the polling thread and the callback call onDone.
 */
package com.torlaren.minhang.yuan.util.location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.system.XThread;
import com.torlaren.minhang.yuan.util.LogUtils;

public class BaiduLocationProvider extends LocationProvider implements BDLocationListener {
    private static final String TAG = BaiduLocationProvider.class.getSimpleName();
    private static final String BAIDU_PROVIDER_NAME = "baidu";
    /**
     * Guards init() so the client is created and this listener registered only on the first
     * start().
     */
    private boolean initialized = false;
    /**
     * Set when a callback finishes a run or stop() halts a running client, read by the polling
     * thread, and cleared by start(); always accessed under LOCK.
     */
    private boolean isDone = false;
    /**
     * Counts unrecognised location types seen by onReceiveLocation in the current run; start() and
     * the third such type reset it to 0.
     */
    private int retryCount = 0; 
    /**
     * Outcome codes used only inside the polling thread started by start().
     */
    private static final int RESULT_OK = 1;
    private static final int RESULT_RETRY = 2;
    private static final int RESULT_FAILED = 3;
    
    /**
     * Created eagerly; the private constructor leaves setup to init(), which needs HztApp.context.
     */
    private static BaiduLocationProvider instance = new BaiduLocationProvider();
    
    public static final BaiduLocationProvider getInstance() {
        return instance;
    }
    
    private void init() {
        if(!initialized) {
            mLocClient = new LocationClient(HztApp.context);
            mLocClient.registerLocationListener(this);
            mLocOption = new LocationClientOption();
            mLocOption.setOpenGps(true); // Enable gps
            mLocOption.setPriority(1);
            mLocOption.disableCache(false);
            mLocClient.setLocOption(mLocOption);
            
            // Stores PRIORITY_LOW (1), below the PRIORITY_HIGH (10) that GoogleLocationProvider
            // sets for itself.
            setPriority(LocationProvider.PRIORITY_LOW);
            initialized = true;
        }
    }
    
    private BaiduLocationProvider() {
        
    }

    @Override
    public String getProviderName() {
        return BAIDU_PROVIDER_NAME;
    }
    
    private Object LOCK = new Object();
    /**
     * Interruption is swallowed, so a sleep can end early and the caller carries on as if the full
     * delay had passed.
     */
    private void sleepCurrentThread(long milliseconds) {
        try{
            Thread.sleep(milliseconds);
        } catch(InterruptedException ex) {}       
    }
    
    public void start() {
        /**
         * 首次init
         */
        init();
        // Resetting under LOCK keeps the new polling thread from seeing the previous run's done
        // flag and skipping its work.
        synchronized(LOCK) {
            isDone = false;
            retryCount = 0;
        }
        
        // A client already running from an earlier call is reused rather than started again.
        if(!mLocClient.isStarted()) {
            mLocClient.start();
        }
        // Polls requestLocation() until it is accepted, retrying up to 5 times
        new XThread() {
            public void run() {
                boolean isOK = false;
                int retryCount = 0;
                int status = RESULT_FAILED;
                // Waits 2 s before the first request; retries after codes 1 and 6 wait another 2 s
                // each, while code 2 retries at once.
                sleepCurrentThread(2000);
                while(!isOK) {
                    synchronized(LOCK) {
                        if(isDone) {
                            //either failed completely or found the location
                            status = RESULT_OK;
                            break;
                        }
                    }
                    int result = mLocClient.requestLocation();
                    switch (result) {
                        // Code 0 ends polling as success; the coordinates come later through
                        // onReceiveLocation, not from this return value.
                        case 0:
                            status = RESULT_OK;
                            break;
                        case 1:
                            LogUtils.d(TAG, "Service not started");
                            status = RESULT_RETRY;
                            sleepCurrentThread(2000); 
                            break;
                        case 2:
                            LogUtils.d(TAG, "Listener not registered");
                            mLocClient.registerLocationListener(BaiduLocationProvider.this);
                            status = RESULT_RETRY;
                            break;
                        case 6:
                            LogUtils.d(TAG, "please wait for one second");
                            status = RESULT_RETRY;
                            sleepCurrentThread(2000); 
                            break;
                        // Any other code ends polling at once, and the failure is reported after
                        // the loop unless the run is already done.
                        default:
                            LogUtils.d(TAG, "Unknown error: " + result);
                            status = RESULT_FAILED;
                            break;                        
                    }
                    if (status == RESULT_RETRY) {
                        // Five retry-type results end the loop with status RESULT_RETRY. That
                        // status is reported as a failure below.
                        if (++retryCount < 5) {
                            isOK = false;
                        } else {
                            isOK = true;
                        }
                    } else {
                        isOK = true;
                    }
                }
                // An unknown request code or exhausted retries report failure from here, unless a
                // callback or stop() has ended the run meanwhile, and onDone then runs on this
                // polling thread.
                synchronized(LOCK) {
                    if (isDone) {
                        status = RESULT_OK;
                    }
                }
                if (status != RESULT_OK) {
                    setResult(false, null, null, null);
                    mListener.onDone(BaiduLocationProvider.this);
                    stop();
                }
            }
        }.start();
    }

    /**
     * isDone is set only when the client was running, so stop() on an idle client leaves the flag
     * unchanged.
     */
    public void stop() {
        if (mLocClient != null && mLocClient.isStarted()) {
            mLocClient.stop();
            synchronized(LOCK) {
                isDone = true;
            }
        }
    }
    
    private LocationClient mLocClient;
    private LocationClientOption mLocOption;
    
    /**
     * Missing or empty city and district are replaced with placeholder text before formatting with
     * common_location_string, the same resource Geocoder uses.
     */
    private String getAddressString(BDLocation location){
        String city = location.getCity();
        String district = location.getDistrict();
        if (city == null || city.length() <= 0) {
            city = "Unrecognized City";
        }
        if (district == null || district.length() <= 0) {
            district = "Unrecognized District";
        }
        return String.format(HztApp.context.getString(R.string.common_location_string), city, district);
    }
    
    @Override
    public void onReceiveLocation(BDLocation location) {
        int res_type = location.getLocType();
        LogUtils.d(TAG, "onReceiveLocation, type: " + res_type + " lat: " + location.getLatitude() + 
                " lon: " + location.getLongitude() + " addr: " + location.getAddrStr());
        if (res_type == 65) {
            // cached location: store it but keep waiting for a fresh one
            float lat = (float) location.getLatitude();
            float lon = (float) location.getLongitude();
            // A cached fix outside ±90 latitude or ±180 longitude is dropped; for example latitude
            // 95 stores nothing, and the run keeps waiting either way.
            if (lat <= 90f && lat >= -90f && lon <= 180f && lon >= -180f) {
                setResult(true, lat, lon, getAddressString(location));
            }
        } else {
            // Types 61 and 161 store the fix and fall through to finish the run.
            if (res_type == 61 || res_type == 161) {
                setResult(true, (float) location.getLatitude(), (float) location.getLongitude(), getAddressString(location));
            } else {
                /**
                 * If failed, keep trying
                 */
                retryCount++;
                // Worked count: the first two unrecognised types (retryCount 1 and 2) re-request
                // and return; the third resets the count to 0 and finishes the run.
                if (retryCount < 3) {
                    int res = mLocClient.requestLocation();
                    // A nonzero return gets one more request after 1 s; that second return value
                    // is not checked.
                    if (res != 0) {  // 非零值表示异常
                        sleepCurrentThread(1000);
                        mLocClient.requestLocation();
                    }
                    return; // not done yet
                } else {
                    // Reset back
                    retryCount = 0;
                }
                // A fix stored earlier from a cached callback is kept, so the run can finish as a
                // success even though this callback failed.
                if (getResult() == null) {
                    //current result have not been initialized. 
                    setResult(false, null, null, null);
                }
            }
            synchronized(LOCK) {
                isDone = true;
            }
            // onDone runs on the thread that delivers this SDK callback, not on the polling
            // thread.
            mListener.onDone(this);
        }
    }
    
    @Override
    public void onReceivePoi(BDLocation poiLocation) {}
}
