/*
 * Turns a latitude and longitude into a "city district" string formatted with the
 * common_location_string resource. getAddress first tries Android's built-in geocoder when
 * HztApp.isGoogleServiceOnline is set, and falls back to an HTTP GET against the Baidu geocoder
 * JSON service through GeoCoderProtocol. That nested JSONProtocol subclass builds its URL from the
 * coordinates and fills mResult in handleJson, which getAddress reads after execute(). Failures on
 * both paths yield null, so callers must handle a null address.
 */
package com.torlaren.minhang.yuan.util.location;

import android.location.Address;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.protocol.AbstractProtocol;
import com.torlaren.minhang.yuan.protocol.JSONProtocol;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*
 * Given a latitude and longitude pair, try to find a formatted address.
 * Method: 
 * use android provided Geocoder class(note, this will not work if there's no google service)
 * use Baidu's json api if the above method failed
 * 
 */
public class Geocoder {
    /*
     * This method should not be called on the UI thread!
     */
    public static String getAddress(final Float lat, final Float lon) {
        String result = null;
        if (HztApp.isGoogleServiceOnline) {
            result = tryAndroidGeoCoder(lat, lon);
        }
        // Runs the fallback when the first path was skipped or returned null.
        if(result == null) {
            //Try to use baidu json api
            GeoCoderProtocol geoProto = new GeoCoderProtocol(lat, lon);
            // Exceptions from execute() are printed and swallowed, leaving result null.
            try {
                geoProto.execute();
                result = geoProto.getResult();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Returns null for a null coordinate, for no usable place, or when the platform geocoder
     * throws.
     */
    private static String tryAndroidGeoCoder(final Float lat, final Float lon) {
        String result = null;
        if(lat != null && lon != null) {
            // Starting from "" rather than null lets the later checks tell "nothing matched yet"
            // apart from a formatted address.
            result = "";
            try {
                android.location.Geocoder geocoder = new android.location.Geocoder(HztApp.context);
                //Get maximum 10 results from AOSP geocoder
                List<Address> places = geocoder.getFromLocation(lat, lon, 10);
                if (places != null && places.size() > 0) {
                    // The first address with both a non-empty locality and sub-locality wins.
                    for (Address place : places) {
                        String locality = place.getLocality();
                        String subLocality = place.getSubLocality();
                        if (locality != null && locality.length() > 0 && 
                                subLocality != null && subLocality.length() > 0) {
                          result = String.format(HztApp.context.getResources().getString(R.string.common_location_string), locality, subLocality);
                          break;
                      }
                    }
                    // Still "" means no place had both parts; the first non-null locality is used
                    // instead. Example: one place with locality "A" and no sub-locality gives ""
                    // after the first loop and "A" after this one.
                    if (result != null && result.length() <= 2) {
                        //not a valid address
                        for (Address place : places) {
                            String locality = place.getLocality();
                            if (locality != null) {
                                result = locality;
                                break;
                            }
                        }
                    }
                }
                // An empty result becomes null so that getAddress tries the JSON service.
                if (result == null || result.length() == 0) {
                    //no poi found
                    LogUtils.d(
                    "No valid poi found!!!");
                    result = null;
                } else {
                    LogUtils.d(String.format(
                            "Location change to (lat: %f long: %f place: %s)" , lat, lon, result));
                }
            } catch (Exception e) {
                LogUtils.w("Geocoder.getFromLocation failed", e);
                result = null;
            }
        }
        return result;
    }
    
    /**
     * Sends an unauthenticated GET; getParams adds nothing because the coordinates travel in the
     * URL.
     */
    private static class GeoCoderProtocol extends JSONProtocol {
        private Float mLatitude;
        private Float mLongitude;
        private static final String BAIDU_KEY = "YOUR_BAIDU_API_KEY";
        private String mResult;
        private static final String URL_FORMAT = "https://api.map.baidu.com/geocoder?output=json&location=%s&key=" + BAIDU_KEY;
        private static final String RESULT_OK = "OK";
        private static final String RESULT_ERROR = "ERROR";
        
        public GeoCoderProtocol(Float latitude, Float longitude) {
            mLatitude = latitude;
            mLongitude = longitude;
            method = AbstractProtocol.Method.GET;
            needAuth = false;
        }

        @Override
        protected void handleJson(JSONObject json) throws Exception {
            // A missing status counts as an error, and any non-"OK" status leaves mResult null.
            String status = json.optString("status", RESULT_ERROR);
            if (!status.equals(RESULT_OK)) {
                mResult = null;
            } else {
                JSONObject resultJson = json.optJSONObject("result");
                if (resultJson == null) {
                    mResult = null;
                } else {
                    JSONObject addressComponentJson = resultJson.optJSONObject("addressComponent");
                    if (addressComponentJson == null) {
                        mResult = null;
                    } else {
                        // Missing city or district keys fall back to placeholder text, matching
                        // BaiduLocationProvider.getAddressString.
                        String city = addressComponentJson.optString("city", "Unrecognized City");
                        String district = addressComponentJson.optString("district", "Unrecognized District");
                        mResult = String.format(HztApp.context.getString(R.string.common_location_string), city, district);
                    }
                }
            }
        }

        @Override
        protected void getParams(Map<String, Object> params) {
        }

        @Override
        protected String getURL() {
            // Example: latitude 31.2 and longitude 121.5 give "31.2,121.5", which fills the
            // location query parameter.
            String locationStr = mLatitude + "," + mLongitude;
            String url = String.format(URL_FORMAT, locationStr);
            return url;
        }
        
        public String getResult() {
            return mResult;
        }
        
    }
}
