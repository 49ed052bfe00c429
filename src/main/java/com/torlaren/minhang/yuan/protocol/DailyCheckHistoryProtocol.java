/*
 * Fetches a class's daily or monthly check report with GET and turns each row into an entity that
 * is kept in a list and written through a DAO. The report type set at construction picks both the
 * URL and the branch of handleJson. Daily rows take check-in, check-out and health times from
 * nested objects, and the user ids collected from them are passed to UserProtocol.fetchUsers once
 * the loop ends.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.DailyCheckHistoryDao;
import com.torlaren.minhang.yuan.dao.MonthlyCheckHistoryDao;
import com.torlaren.minhang.yuan.entity.CheckDailyReport;
import com.torlaren.minhang.yuan.entity.CheckMonthlyReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyCheckHistoryProtocol extends JSONProtocol {

	public static final int TYPE_CHECK_DAILY_REPORT = 0;
	public static final int TYPE_CHECK_MONTHLY_REPORT = 1;

	/**
	 * Both paths take the class id and then the date or month, which is sent as a query parameter.
	 */
	private static final String URL_CHECK_DAILY_REPORT = "s/y/check/daily/report/%s?date=%s";
	private static final String URL_CHECK_MONTHLY_REPORT = "s/y/check/monthly/report/%s?month=%s";

	private int protocolType;
	private String date;
	private String mClassId;
	
	private List<CheckDailyReport>     mDailyReportList;
	private List<CheckMonthlyReport>   mMonthlyReportList;
   

	/**
	 * A protocol built this way keeps type 0, which getURL and handleJson treat as the daily
	 * report.
	 */
	public DailyCheckHistoryProtocol() {
	}

	/**
	 * The date string goes into the query unchanged and is also copied onto every parsed row.
	 */
	public DailyCheckHistoryProtocol(int type, String classId, String date) {
		this.protocolType = type;
		this.date = date;
		this.mClassId = classId;
		method = Method.GET;
	}

	public static DailyCheckHistoryProtocol getDailyReportProtocol(
			String classId, String date) {
		DailyCheckHistoryProtocol protocol = new DailyCheckHistoryProtocol(
				TYPE_CHECK_DAILY_REPORT, classId, date);
		return protocol;
	}

	public static DailyCheckHistoryProtocol getMonthlyReportProtocol(
			String classId, String date) {
		DailyCheckHistoryProtocol protocol = new DailyCheckHistoryProtocol(
				TYPE_CHECK_MONTHLY_REPORT, classId, date);
		return protocol;
	}

	@Override
	protected String getURL() {
		String suburl = "";
		// Any other type leaves suburl empty, so the URL is just the host.
		if (protocolType == TYPE_CHECK_DAILY_REPORT) {
			suburl = String.format(URL_CHECK_DAILY_REPORT, mClassId, date);
		} else if (protocolType == TYPE_CHECK_MONTHLY_REPORT) {
			suburl = String.format(URL_CHECK_MONTHLY_REPORT, mClassId, date);
		}
		return HztApp.SYSTEM_HOST + suburl;
	}

	@Override
	protected void getParams(Map<String, Object> params) {

	}

	@Override
	protected void handleJson(JSONObject object) throws Exception {
		if (protocolType == TYPE_CHECK_DAILY_REPORT) {
			if (object != null) {
	            JSONArray jsonArray = object.optJSONArray("data");
	            Set<String> userIds = new HashSet<String>();
	            mDailyReportList = new ArrayList<CheckDailyReport>();
	            // A missing data array gives an empty list, and fetchUsers is still called, with
	            // an empty set.
	            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
					JSONObject obj = (JSONObject) jsonArray.get(i);
					
					CheckDailyReport dailyCheckDailyReport = new CheckDailyReport();
					dailyCheckDailyReport.classId = mClassId;
					dailyCheckDailyReport.date = date;
					
					dailyCheckDailyReport.userId = obj.optString("userId");
					
					// A missing checkedIn object leaves checkInDate null; otherwise createAt is
					// read as epoch milliseconds, and 0 when the key is absent.
					JSONObject subObj = obj.optJSONObject("checkedIn");
					if (subObj != null) {
						String tempUserId = subObj.optString("userId");
						if (tempUserId != null && tempUserId.equals(dailyCheckDailyReport.userId)) {
							tempUserId = dailyCheckDailyReport.getUserId();
							dailyCheckDailyReport.userId = tempUserId;
						}
						dailyCheckDailyReport.checkInDate = Calendar.getInstance();
						dailyCheckDailyReport.checkInDate.setTimeInMillis(subObj.optLong("createAt"));
					} else {
						dailyCheckDailyReport.checkInDate = null;
					}
					
					subObj = obj.optJSONObject("checkedOut");
					if (subObj != null) {
						String tempUserId = subObj.optString("userId");
						if (tempUserId != null && tempUserId.equals(dailyCheckDailyReport.getUserId())) {
							tempUserId = dailyCheckDailyReport.getUserId();
							dailyCheckDailyReport.userId = tempUserId;
						}
						dailyCheckDailyReport.checkOutDate = Calendar.getInstance();
						dailyCheckDailyReport.checkOutDate.setTimeInMillis(subObj.optLong("createAt"));
					} else {
						dailyCheckDailyReport.checkOutDate = null;
					}
					
					// Without a healthCheck object the status becomes "--", and the health time
					// and description are null.
					subObj = obj.optJSONObject("healthCheck");
					if (subObj != null) {
					  dailyCheckDailyReport.status = subObj.optString("state");
						dailyCheckDailyReport.checkHealthDate = Calendar.getInstance();
						dailyCheckDailyReport.checkHealthDate.setTimeInMillis(subObj.optLong("createAt"));
						dailyCheckDailyReport.healthDesc = subObj.optString("detail");					
					} else {
					  dailyCheckDailyReport.status = "--";
						dailyCheckDailyReport.checkHealthDate = null;
						dailyCheckDailyReport.healthDesc = null;
					}

					// Duplicate ids are added to the set only once, but every row is kept in the
					// list.
					userIds.add(dailyCheckDailyReport.userId);
					mDailyReportList.add(dailyCheckDailyReport);
					
					if(dailyCheckDailyReport.userId != null) {
					     DailyCheckHistoryDao.insert(dailyCheckDailyReport);
					}else {
						 DailyCheckHistoryDao.deleteDailyReportById(dailyCheckDailyReport.userId);
					}
				}				
				// the rows name the kids by id: fetch those not stored yet
				UserProtocol.fetchUsers(userIds, false);
			}
		} else if (protocolType == TYPE_CHECK_MONTHLY_REPORT) {
			// Monthly rows take the name straight from the reply and store counts, not times.
			JSONArray jsonArray = object.optJSONArray("data");
			Set<String> userIds = new HashSet<String>();
			mMonthlyReportList = new ArrayList<CheckMonthlyReport>();
			for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
				JSONObject obj = (JSONObject) jsonArray.opt(i);
				
				CheckMonthlyReport dailyCheckMonthlyReport = new CheckMonthlyReport();
				dailyCheckMonthlyReport.classId = mClassId;
				dailyCheckMonthlyReport.date = date;
				dailyCheckMonthlyReport.stuName = obj.optString("name");
				dailyCheckMonthlyReport.userId = obj.optString("userId");
				dailyCheckMonthlyReport.checkInDays = obj.optInt("checkInDays");
				dailyCheckMonthlyReport.checkOutDays = obj
						.optInt("checkOutDays");
				// The three day counts are read from fixed keys inside healthCheck; if the object
				// is missing, they keep the entity's defaults.
				JSONObject subObj = obj.optJSONObject("healthCheck");
				if (subObj != null) {
					dailyCheckMonthlyReport.healthDays = subObj.optInt("健康");
					dailyCheckMonthlyReport.observeDays = subObj.optInt("观察");
					dailyCheckMonthlyReport.takeMedicineDays = subObj
							.optInt("服药");
				}
				
				userIds.add(dailyCheckMonthlyReport.userId);
				mMonthlyReportList.add(dailyCheckMonthlyReport);
				
				if(dailyCheckMonthlyReport.userId != null ) {
				     MonthlyCheckHistoryDao.insert(dailyCheckMonthlyReport);
				} else {
					 MonthlyCheckHistoryDao.deleteDailyReportById(dailyCheckMonthlyReport.userId);
				}
			}
		}
	}

}
