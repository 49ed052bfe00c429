/*
 * Base class for location sources that each report a single outcome. Subclasses implement start,
 * stop and getProviderName, store the outcome with setResult, and then call mListener.onDone; the
 * listener reads it back through getResult. Priority is a plain int that stays -1 until a subclass
 * sets PRIORITY_LOW or PRIORITY_HIGH.
 */
package com.torlaren.minhang.yuan.util.location;

public abstract class LocationProvider {
    /**
     * An inner, non-static class; in the subclasses shown, a failed result carries null
     * coordinates and address.
     */
    public class LocationResult {
        public boolean success;
        public Float latitude;
        public Float longitude;
        public String address; //Optional
        
        public LocationResult(boolean success, Float lat, Float lon, String addr) {
            this.success = success;
            this.latitude = lat;
            this.longitude = lon;
            this.address = addr;
        }
    }
    
    private LocationResult mResult = null;
    public static final int PRIORITY_LOW = 1;
    public static final int PRIORITY_HIGH = 10;
    /**
     * The default listener throws, so a provider that reports before setJobDoneListener fails with
     * a RuntimeException.
     */
    protected JobDoneListener mListener = new JobDoneListener() {
        public void onDone(LocationProvider provider) {
            throw new RuntimeException("Listener not set!");
        }
    };
    
    public void setJobDoneListener(JobDoneListener listener) {
        mListener = listener;
    }
    
    /**
     * Each call replaces the stored result, so a later failure overwrites an earlier success.
     */
    protected void setResult(boolean success, Float latitude, Float longitude, String address) {
        mResult = new LocationResult(success, latitude, longitude, address); 
    }
    
    public LocationResult getResult() {
        return mResult;
    }
    
    public abstract void start();
    public abstract void stop();
    
    private int mPriority = -1;
    public void setPriority(int priority) {
        mPriority = priority;
    }
    
    public int getPriority() {
        return mPriority;
    }
    
    public abstract String getProviderName();
    
    public interface JobDoneListener {
        /*
         * This callback is called from LocationProvider's own thread,
         * Don't ever make any assumption on it. 
         */
        void onDone(LocationProvider provider);
    }
}
