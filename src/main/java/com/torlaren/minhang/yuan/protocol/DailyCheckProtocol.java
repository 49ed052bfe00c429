/*
 * Builds the class attendance requests: reading or submitting the check-in and check-out lists,
 * and reading or submitting health checks for one class. Each static factory picks a private
 * constructor, which fixes mType and the HTTP method once; getURL, getParams and handleJson then
 * branch on mType, and mOp picks check-in (0) or check-out (1) in the URL path. Read requests fill
 * mUserIds or mHealthCheck from the response's "data" array. Only the getter that matches mType
 * may be called afterwards; the other one throws UnsupportedOperationException.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.entity.HealthCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyCheckProtocol extends JSONProtocol {

    private static final int TYPE_GET_CHECK_IN_OUT = 0;
    private static final int TYPE_SUBMIT_CHECK_IN_OUT = 1;
    private static final int TYPE_GET_HEALTH_CHECK = 2;
    private static final int TYPE_SUBMIT_HEALTH_CHECK = 3;

    private static final int OP_CHECK_IN = 0;
    private static final int OP_CHECK_OUT = 1;

    private static final String URL_CHECK_IN_OUT_FORMAT = "s/y/class/%s/student/check/%d";
    private static final String URL_HEALTH_CHECK_FORMAT = "s/y/class/%s/student/health";

    private String mClassId;
    /**
     * Sent as the last path segment of the check URL, so 0 means check-in and 1 means check-out.
     */
    private int mOp;

    /**
     * Holds the ids to send for a submit request, and the parsed result after a read request.
     */
    private List<String> mUserIds;

    private List<HealthCheck> mHealthCheck;

    private int mType;

    public static DailyCheckProtocol getCheckInStatusProtocol(String classId) {
        return new DailyCheckProtocol(OP_CHECK_IN, classId);
    }

    public static DailyCheckProtocol getCheckOutStatusProtocol(String classId) {
        return new DailyCheckProtocol(OP_CHECK_OUT, classId);
    }

    public static DailyCheckProtocol doCheckInProtocol(String classId, List<String> userIdList) {
        return new DailyCheckProtocol(OP_CHECK_IN, classId, userIdList);
    }

    public static DailyCheckProtocol doCheckOutProtocol(String classId, List<String> userIdList) {
        return new DailyCheckProtocol(OP_CHECK_OUT, classId, userIdList);
    }

    public static DailyCheckProtocol getHealthCheckProtocol(String classId) {
        return new DailyCheckProtocol(classId, null);
    }

    public static DailyCheckProtocol submitHealthCheckProtocol(String classId, List<HealthCheck> data) {
        return new DailyCheckProtocol(classId, data);
    }

    private DailyCheckProtocol(int op, String classId) {
        mType = TYPE_GET_CHECK_IN_OUT;

        mOp = op;
        mClassId = classId;
        method = Method.GET;
    }

    private DailyCheckProtocol(int op, String classId, List<String> userIdList) {
        mType = TYPE_SUBMIT_CHECK_IN_OUT;

        mOp = op;
        mClassId = classId;
        mUserIds = userIdList;
        method = Method.POST;
    }

    private DailyCheckProtocol(String classId, List<HealthCheck> healthCheckList) {
        mClassId = classId;
        mHealthCheck = healthCheckList;

        // A null list selects the read type, so submitHealthCheckProtocol called with null data
        // also produces a GET read rather than a submit.
        mType = healthCheckList == null ? TYPE_GET_HEALTH_CHECK : TYPE_SUBMIT_HEALTH_CHECK;

        if (mType == TYPE_GET_HEALTH_CHECK) {
            method = Method.GET;
        } else {
            method = Method.POST;
        }
    }

    @Override
    protected void handleJson(JSONObject json) throws Exception {
        if (mType == TYPE_GET_CHECK_IN_OUT) {
            // A fresh list replaces any earlier one, so a response without a "data" array yields
            // an empty list, not null; missing entries become empty strings.
            mUserIds = new ArrayList<String>();
            JSONArray dataArray = json.optJSONArray("data");
            if (dataArray != null) {
                int size = dataArray.length();
                for (int i = 0; i < size; i++) {
                    mUserIds.add(dataArray.optString(i, ""));
                }
            }
        } else if (mType == TYPE_GET_HEALTH_CHECK) {
            // Same pattern as above, with each element going through HealthCheck.fromJSON; the
            // submit types leave both lists untouched.
            mHealthCheck = new ArrayList<HealthCheck>();
            JSONArray dataArray = json.optJSONArray("data");
            if (dataArray != null) {
                int size = dataArray.length();
                for (int i = 0; i < size; i++) {
                    mHealthCheck.add(HealthCheck.fromJSON(dataArray.optJSONObject(i)));
                }
            }
        }
    }

    @Override
    protected String getURL() {
        String urlSubFormat;

        switch (mType) {
            case TYPE_GET_CHECK_IN_OUT:
            case TYPE_SUBMIT_CHECK_IN_OUT:
                // For example, classId "c7" with mOp 1 gives "s/y/class/c7/student/check/1"; the
                // read and submit types share this path and differ only by GET or POST.
                urlSubFormat = String.format(URL_CHECK_IN_OUT_FORMAT, mClassId, mOp);
                break;
            default:
                urlSubFormat = String.format(URL_HEALTH_CHECK_FORMAT, mClassId);
                break;
        }

        return HztApp.SYSTEM_HOST + urlSubFormat;
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        // The raw id list goes in under "userId"; read requests add no parameters.
        if (mType == TYPE_SUBMIT_CHECK_IN_OUT && mUserIds != null) {
            params.put("userId", mUserIds);
        } else if (mType == TYPE_SUBMIT_HEALTH_CHECK && mHealthCheck != null) {
            params.put("data", getHealthCheckDataParam());
        }
    }

    private String getHealthCheckDataParam() {
        if (mType != TYPE_SUBMIT_HEALTH_CHECK) {
            throw new UnsupportedOperationException("Should not call getHealthCheckDataParam when type is not \"TYPE_SUBMIT_HEALTH_CHECK\"");
        }

        String result;
        // An empty or null list sends an empty string rather than "[]".
        if (mHealthCheck == null || mHealthCheck.size() <= 0) {
            result = "";
        } else {
            // Each item is serialised with generateJSONObject, and the whole array is sent as one
            // JSON text in the "data" parameter.
            JSONArray dataJSONArray = new JSONArray();
            for (HealthCheck item : mHealthCheck) {
                dataJSONArray.put(item.generateJSONObject());
            }

            result = dataJSONArray.toString();
        }
        return result;
    }

    /**
     * Returns null until handleJson has run for a read request.
     */
    public List<HealthCheck> getHealthCheckResult() {
        if (mType != TYPE_GET_HEALTH_CHECK) {
            throw new UnsupportedOperationException("Should not call getHealthCheckDataParam when type is \"TYPE_GET_HEALTH_CHECK\"");
        }

        return mHealthCheck;
    }

    public List<String> getUserIdResult() {
        if (mType != TYPE_GET_CHECK_IN_OUT) {
            throw new UnsupportedOperationException("Cannot get result when requesting \"TYPE_SUBMIT_CHECK_IN_OUT\"");
        }

        return mUserIds;
    }

}
