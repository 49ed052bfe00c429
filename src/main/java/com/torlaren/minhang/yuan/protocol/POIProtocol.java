/*
 * Talks to the place service in three modes: searching points of interest near a coordinate or by
 * name, checking in at a place, and clearing the check-in. type fixes the HTTP method (GET, POST,
 * DELETE), and getURL picks the search or check-in path. getParams supplies the check-in body, and
 * handleJson replaces the stored PointsOfInterest with the search results.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AbstractDao;
import com.torlaren.minhang.yuan.entity.PointsOfInterest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class POIProtocol extends JSONProtocol {

    private static final String SEARCH_POI_URL = "s/search/poi";
    private static final String CHECKIN_URI = "s/me/checkin";
    public static final int TYPE_SEARCH_POI = 1;
    public static final int TYPE_CHECKIN = 2;
    public static final int TYPE_CLEAR_CHECKIN = 3;
    private final int type;
    
    private final String query;
    private float latitude;
    private float longitude;
    /**
     * True whenever a coordinate was supplied; a name-only search sends no lat and long.
     */
    private final boolean hasCoordinate;
    
    public POIProtocol(float latitude, float longitude) {
    	type = TYPE_SEARCH_POI;
        this.latitude = latitude;
        this.longitude = longitude;
        query = null;
        method = Method.GET;
        hasCoordinate = true;
    }
    
    public POIProtocol(String query) {
        type = TYPE_SEARCH_POI;
        method = Method.GET;
        this.query = query;
        this.hasCoordinate = false;
    }
    
    /**
     * Used for all three modes; placeName becomes the search query or the check-in name.
     */
    public POIProtocol(int type, float latitude, float longitude, String placeName) {
    	this.type = type;
    	this.latitude = latitude;
    	this.longitude = longitude;
    	this.query = placeName;
    	hasCoordinate = true;
    	
    	if (type == TYPE_SEARCH_POI) {
    		method = Method.GET;
    	} else if (type == TYPE_CHECKIN) {
    		method = Method.POST;
    	} else if (type == TYPE_CLEAR_CHECKIN) {
    		method = Method.DELETE;
    	}
    }
    
    @Override
    protected void handleJson(JSONObject jsonObj) {
    	if (type == TYPE_SEARCH_POI) {
	        JSONArray data = jsonObj.optJSONArray("data");
	        PointsOfInterest poi = null;
	        // Clears every stored point before inserting, so the table holds only the latest
	        // results. A missing "lat" or "long" becomes NaN through optDouble.
	        AbstractDao.clear(PointsOfInterest.class);
	        for (int i = 0; i < data.length(); i++) {
	            JSONObject objPoi = data.optJSONObject(i);
	            poi = new PointsOfInterest();
	            poi.name = objPoi.optString("name", "");
	            poi.address = objPoi.optString("addr", "");
	            poi.longitude = (float) objPoi.optDouble("long");
	            poi.latitude = (float) objPoi.optDouble("lat");
	            AbstractDao.insert(poi);
	        }
    	}
    }
    
    @Override
    protected String getURL() {
    	String url = "";
    	if (type == TYPE_SEARCH_POI) {
	        String u = HztApp.SYSTEM_HOST + SEARCH_POI_URL + "?";
	        if (hasCoordinate) {
	        	// Locale.US keeps '.' as the decimal separator, and %f prints six decimals: 31.5,
	        	// 121.25 and query "park" give "…?lat=31.500000&long=121.250000&q=park".
	        	u += String.format(Locale.US, "lat=%f&long=%f&", this.latitude, this.longitude);
	        }
	        
	        // The name is URL-encoded as UTF-8; the unencoded text is used only if that encoding
	        // is rejected.
	        if (query != null) {
	        	u += "q=";
                try {
                    u += URLEncoder.encode(query, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    u += query;
                }
	        }
	        url = u;
    	} else if (type == TYPE_CHECKIN || type == TYPE_CLEAR_CHECKIN) {
    		// Check-in and clearing share one path and are told apart by the method, POST or
    		// DELETE.
    		url = HztApp.SYSTEM_HOST + CHECKIN_URI;
    	}
    	
    	return url;
    }
    
    @Override
    protected void getParams(Map<String, Object> params) {
    	// Clearing a check-in sends no body fields; lang is the device's language code, such as
    	// "en".
    	if (type == TYPE_CHECKIN) {
    		params.put("name", query);
    		params.put("long", longitude);
    		params.put("lat", latitude);
    		
    		String lang = Locale.getDefault().getLanguage();

            params.put("lang", lang);
    	}
        
    }
}
