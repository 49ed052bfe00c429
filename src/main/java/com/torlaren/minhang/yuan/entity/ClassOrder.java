/*
 * Keeps two separate views of a class ordering. A list is filled by put and written out by
 * getOrderString as a JSON array. A map is filled from such a string by buildOrderMap and read by
 * getOrder. The two views are not linked, so put changes getOrder's answers only after the string
 * is written and loaded again.
 */
package com.torlaren.minhang.yuan.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ClassOrder extends AbstractEntity {
    
    private static final int ORDER_START = 0;
    
    public static final int TYPE_ALL = 1;
    
    public static final int TYPE_MY = 2;
    
    private List<String> orderedIdList = new ArrayList<String>();
    
    private Map<String, Integer> idOrderMap = new HashMap<String, Integer>();
    
    public int type;
    
    public ClassOrder(int type) {
        this.type = type;
    }
    
    public String getOrderString() {
        return new JSONArray(orderedIdList).toString();
    }
    
    /**
     * Each id maps to its array index, so ["a","b"] gives a→0 and b→1. A repeated id keeps its
     * later index. Malformed text leaves the map as it was.
     */
    public void buildOrderMap(String orderedString) {
        try {
            JSONArray array = new JSONArray(orderedString);
            int size = array.length();
            for (int i = ORDER_START; i < size; i++) {
                idOrderMap.put(array.optString(i), i);
            }
        } catch (JSONException e) {
            
        }
    }
    
    public void put(String classUserId) {
        orderedIdList.add(classUserId);
    }
    
    public int getOrder(String classUserId) {
        // -1 is returned both for an unknown id and when no order has been loaded.
        int result = -1;
        if (idOrderMap == null || idOrderMap.isEmpty()) {
            return result;
        }
        Integer order = idOrderMap.get(classUserId);
        if (order != null) {
            result = order;
        }
        return result;
    }
    
}
