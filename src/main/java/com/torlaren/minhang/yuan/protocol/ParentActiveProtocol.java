/*
 * Fetches a class's parent-activity statistics and exposes them as one ParentActiveResult.
 * getParentRateByClassId builds a GET request whose path carries the class id. handleJson copies
 * the fields of the response's data object into a new result and publishes it through getResult.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParentActiveProtocol extends JSONProtocol {
	private static final String GET_RATE_URL = "s/y/class/%s/report/statistics";
	
	
	private final String mClassId;
	
	/**
	 * Non-static inner class, so each instance keeps a reference to the protocol that created it.
	 * Integer fields missing from the response stay 0 because optInt defaults to 0.
	 */
	public class ParentActiveResult {
		public String classId;
		public int noteCount;
		public int studentCount;
		public int kidOfParentsSignedIn;
		public int kidOfParentUv;
		public int kidOfParentWeekUv;
		public int kidOfParentMonthUv;
		public int parentComments;
		public int newParentComments;
		public int newNoteCount;
		public ArrayList<String> offlineKids;
	}
	
	private ParentActiveResult mResult;
	
	
	private ParentActiveProtocol(String classId) {
		mClassId = classId;
		method = Method.GET;
	}
	
	public static ParentActiveProtocol getParentRateByClassId(String classId) {
		return new ParentActiveProtocol(classId);
	}

	@Override
	protected String getURL() {
		return HztApp.SYSTEM_HOST + String.format(GET_RATE_URL, mClassId);
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// The class id is sent here as well as in the path.
		params.put("classId", mClassId);
	}
	
	@Override
	protected void handleJson(JSONObject data) throws Exception {
		JSONObject jObj = data.optJSONObject("data");
		ParentActiveResult result = new ParentActiveResult();
		result.classId = jObj.optString("classId");
		result.noteCount = jObj.optInt("noteCount");
		result.studentCount = jObj.optInt("studentCount");
		result.kidOfParentsSignedIn = jObj.optInt("kidOfParentsSignedIn");
		result.kidOfParentUv = jObj.optInt("kidOfParentUv");
		result.kidOfParentWeekUv = jObj.optInt("kidOfParentWeekUv");
		result.kidOfParentMonthUv = jObj.optInt("kidOfParentMonthUv");
		result.newNoteCount = jObj.optInt("newNoteCount");
		result.parentComments = jObj.optInt("parentComments");
		result.newParentComments = jObj.optInt("newParentComments");
		result.offlineKids = new ArrayList<String>();
		// Only entries that are objects with a non-empty "id" are kept, so offlineKids is never
		// null but may be empty.
		JSONArray jArr = jObj.optJSONArray("offlineKids");
		if (jArr != null) {
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jOff = jArr.optJSONObject(i);
				if (jOff != null) {
					String id = jOff.optString("id");
					if (id != null && id.length() > 0) {
						result.offlineKids.add(jOff.optString("id"));
					}
				}
			}
		}
		
		// The result is published only after every field is filled; getResult returns null before
		// that.
		mResult = result;
	}
	
	public ParentActiveResult getResult() {
		return mResult;
	}
}
