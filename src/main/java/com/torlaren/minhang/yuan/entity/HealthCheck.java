/*
 * Holds a user's health-check record: a state kept both as an index and as its localized
 * description, plus free-text detail. The setState overloads and the three-argument constructor
 * derive one state form from the other through a string array read from app resources. fromJSON
 * rebuilds the index from the description, and generateJSONObject refills a blank description from
 * the index before writing it out.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthCheck extends AbstractEntity {

    public static final int DETAIL_LENGTH_LIMIT = 500;
    public static final int ST_HEALTHY = 0;
    public static final int ST_MEDICINE = 2;
    public static final int ST_OBSERVE = 1;
    public static final int ST_UNKNOWN = 99;
    /**
     * Read during class initialization, so HztApp.context must be non-null before HealthCheck is
     * first used; array positions serve as the state indexes.
     */
    private static final String[] STATUS_STRING_ARRAY = HztApp.context
            .getResources().getStringArray(R.array.check_health_status);
    public String detail;
    public String userId;
    private long createAt;
    private String stateDesc;
    private int stateType;

    public void setState(String statusDesc) {
        stateDesc = statusDesc;
        stateType = getTypeByDesc(stateDesc);
    }

    public void setState(int statusType) {
        stateType = statusType;
        stateDesc = getDescByType(stateType);
    }

    public int getStateType() {
        return stateType;
    }

    public String getStateDesc() {
        return stateDesc;
    }

    public HealthCheck() {

    }

    public HealthCheck(String userId, int status, String detail) {
        this.userId = userId;
        stateType = status;
        stateDesc = getDescByType(stateType);
        this.detail = detail;
    }

    /**
     * Clamps rather than fails: with a four-entry array, -3 reads entry 0 and ST_UNKNOWN (99)
     * reads entry 3.
     */
    public static String getDescByType(int type) {
        if (type < 0) {
            type = 0;
        } else if (type >= STATUS_STRING_ARRAY.length) {
            type = STATUS_STRING_ARRAY.length - 1;
        }
        return STATUS_STRING_ARRAY[type];
    }

    /**
     * Exact, case-sensitive linear search; no match gives ST_UNKNOWN. desc must be non-null.
     */
    public static int getTypeByDesc(String desc) {
        int type = ST_UNKNOWN;

        for (int i = 0; i < STATUS_STRING_ARRAY.length; i++) {
            if (desc.equals(STATUS_STRING_ARRAY[i])) {
                type = i;
                break;
            }
        }

        return type;
    }

    /**
     * The optString defaults keep every string field non-null.
     */
    public static HealthCheck fromJSON(JSONObject object) {
        HealthCheck hc = new HealthCheck();
        hc.userId = object.optString("userId", "");
        hc.stateDesc = object.optString("state", "");
        hc.stateType = getTypeByDesc(hc.stateDesc);
        hc.detail = object.optString("detail", "");

        return hc;
    }

    /**
     * Writes a null detail as an empty string.
     */
    public JSONObject generateJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("userId", userId);
            if (stateDesc == null || stateDesc.length() <= 0) {
                stateDesc = getDescByType(stateType);
            }
            obj.put("state", stateDesc);
            obj.put("detail", detail == null ? "" : detail);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return obj;
    }
}
