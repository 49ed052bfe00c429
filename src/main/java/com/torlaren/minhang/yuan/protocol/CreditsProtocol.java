/*
 * Builds GET requests for credit rankings and for one user's paged credit details, and turns the
 * JSON reply into stored rows or in-memory lists. The two private constructors fix a mode in
 * mType, and both getURL and handleJson branch on it, so a protocol keeps the mode its static
 * factory chose. Ranking replies replace the rows kept by CreditsDao and then fetch the users they
 * name through UserProtocol. Detail replies go through parseCreditsDetailsData, which uses
 * mCreditsType to pick a period parser that rebuilds the teacher list or the kid list, read back
 * through the two getters after handleJson runs.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.CreditsDao;
import com.torlaren.minhang.yuan.entity.Credits;
import com.torlaren.minhang.yuan.entity.CreditsDetailsData;
import com.torlaren.minhang.yuan.exception.HztException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditsProtocol extends JSONProtocol {
	/**
	 * Mode values stored in mType. They share numbers with the public user-type constants below
	 * but are only ever compared with mType.
	 */
	private static final int		GET_CREDITS = 1;
	private static final int		GET_CREDITS_DETAILS = 2;
	
	/**
	 * User-type values kept in mUserType for ranking mode; getURL turns teacher, class and kid
	 * into the first path segment.
	 */
	public static final int			GET_TEACHER_CREDITS = 1;
	public static final int			GET_CLASS_CREDITS = 2;
	public static final int			GET_MY_CREDITS = 3;
	public static final int			GET_KID_CREDITS = 4;

	/**
	 * Ranking path: the first slot is the user-type segment and the second the credits period
	 * number, e.g. teacher with TYPE_WEEK_CREDITS gives "s/teacher/3/ranking/list".
	 */
	private final String			CREDITS_URL = "s/%1$s/%2$s/ranking/list";
	/**
	 * Detail path: the user id, then the credits period number; getURL appends the page and
	 * pageSize query parameters.
	 */
	private final String			CREDITS_DEATILS_URL = "s/user/%1$s/%2$s/ranking/list";
	private int						mType;
	private int						mUserType;
	private String					mUserId;
	/**
	 * Decides which list the detail parsers fill and whether mom and dad points are read from each
	 * record.
	 */
	private boolean					isKid;
	
	public static final int	 		PAGESIZE_DEFAULT	= 10;
    /**
     * Replaced only by a positive pageSize given to the details constructor, so zero or a negative
     * value keeps 10.
     */
    private int 					mPageSize			= PAGESIZE_DEFAULT;
    /**
     * Stays 0 unless a positive page is passed, in which case the query carries that page.
     */
    private int						mPage;
    private int						mCreditsType;
	
	/**
	 * Cleared at the start of every detail parse; a parse fills only one of the two lists, chosen
	 * by isKid, so the other stays empty afterwards.
	 */
	private ArrayList<CreditsDetailsData>		mTeacherPointDatas = new ArrayList<CreditsDetailsData>();
	private ArrayList<CreditsDetailsData>		mKidPointDatas = new ArrayList<CreditsDetailsData>();

	/**
	 * Ranking-mode constructor. The user id and user type are stored only when type is
	 * GET_CREDITS, which every ranking factory passes.
	 */
	private CreditsProtocol(int type, String userId, int creditsType, int userType) {
		method = Method.GET;
		
		mType = type;
		
		if (mType == GET_CREDITS) {
			mUserType = userType;
			mUserId = userId;
		}
		mCreditsType = creditsType;
	}
	
	/**
	 * Detail-mode constructor; non-positive page and pageSize values are ignored so the defaults
	 * remain.
	 */
	private CreditsProtocol(String userId, int creditsType, int page, int pageSize, boolean kid) {
		method = Method.GET;
		
		mType = GET_CREDITS_DETAILS;
		
		mUserId = userId;
		isKid = kid;
		if (page > 0) {
			mPage = page;
		}
			
		if (pageSize > 0) {
			mPageSize = pageSize;
		}
		mCreditsType = creditsType;
	}
	
	public static CreditsProtocol getTeacherCredits(int creditsType) {
		CreditsProtocol protocol = new CreditsProtocol(
				GET_CREDITS,
				null,
				creditsType,
				GET_TEACHER_CREDITS);
		
		return protocol;
	}
	
	public static CreditsProtocol getClassCredits(int creditsType) {
		CreditsProtocol protocol = new CreditsProtocol(
				GET_CREDITS,
				null,
				creditsType,
				GET_CLASS_CREDITS);
		
		return protocol;
	}
	
	/**
	 * The class user id is not part of the path; getURL sends it as the clsUserId query parameter.
	 */
	public static CreditsProtocol getKidCredits(String clsUserId, int creditsType) {
		CreditsProtocol protocol = new CreditsProtocol(
				GET_CREDITS,
				clsUserId,
				creditsType,
				GET_KID_CREDITS);
		
		return protocol;
	}
	
	/**
	 * A pagesize of 0 or less keeps PAGESIZE_DEFAULT; kid selects the kid list and the mom and dad
	 * point fields.
	 */
	public static CreditsProtocol getCreditsDetails(String userId, int creditsType, int page, int pagesize, boolean kid) {
		CreditsProtocol protocol = new CreditsProtocol(userId, creditsType, page, pagesize, kid);
		return protocol;
	}
	
	@Override
	protected void handleJson(JSONObject object) throws Exception {
		// A null body leaves both the stored credits and the detail lists as they were.
		if (object == null) {
			return;
		}
		
		if (mType == GET_CREDITS) {
			
			JSONArray arrays = object.optJSONArray("data");
			
			// A non-empty array replaces all stored credits: old rows are deleted first, then each
			// entry that parseCredits turns into a non-null object is inserted.
			if(arrays != null && arrays.length() > 0) {
				CreditsDao.deleteCredits();
				
				// A set, so a user who appears in several ranking rows is fetched only once.
				Set<String> userIds = new HashSet<String>();

				for (int i = 0; i < arrays.length(); i++) {
					JSONObject uObject = arrays.optJSONObject(i);
					Credits credits = parseCredits(uObject);
					if (credits != null) {
						userIds.add(credits.userId);
						CreditsDao.insert(credits);						
					}
				}
				
				try {
					if (userIds.size() > 0) {
						UserProtocol.fetchUsers(userIds, false);
					} 
				} catch (HztException e) {
					// A content error from the user fetch is rethrown as a network error, and
					// other codes pass through unchanged. The credits rows are already written at
					// this point, so they stay stored even though the call fails.
					if (e.getCode() == HztException.CONTENT_ERROR) 
						throw new HztException(HztException.NETWORK_ERROR);
					else
						throw e;
				}
			}else {
				// An empty or missing array still clears the stored credits, so the ranking then
				// holds no rows.
				CreditsDao.deleteCredits();				
			}
		} else if (mType == GET_CREDITS_DETAILS) {    //获取积分内容
			// The raw array is kept in the public field before parsing, so it can be read even if
			// a parser throws.
			dailyPoints = object.optJSONArray("data");
			
			parseCreditsDetailsData(dailyPoints);
		}
	}
	
	public void parseCreditsDetailsData(JSONArray data) throws Exception {

		// A period value outside 1 to 5 matches no case, so nothing is parsed and the lists keep
		// their previous contents.
		switch (mCreditsType) {
		case TYPE_TOTAL_CREDITS:
			parseTotalCredits(data);
			break;
		case TYPE_DAY_CREDITS:
			parseDailyCredits(data);
			break;
		case TYPE_WEEK_CREDITS:
			parseWeeklyCredits(data);
			break;
		case TYPE_MONTH_CREDITS:
			parseMonthlyCredits(data);
			break;
		case TYPE_TERM_CREDITS:
			parseTermCredits(data);
			break;
		default:
			break;
		}
		
	}

	/**
	 * Raw "data" array of the last detail reply; it is null until a detail reply has been handled.
	 */
	public JSONArray dailyPoints;
	
	//获取宝宝的积分数据
	public ArrayList<CreditsDetailsData> getKidCreditsDetailsData() {
		return mKidPointDatas;
	}
	
	//获取当前老师的积分数据
	public ArrayList<CreditsDetailsData> getTeacherCreditsDetailsData() {
		return mTeacherPointDatas;
	}
	
	/**
	 * Period codes, sent as the second URL slot and used to choose the detail parser.
	 */
	public static final int 	TYPE_TOTAL_CREDITS = 0x01;
	public static final int 	TYPE_DAY_CREDITS = 0x02;
	public static final int 	TYPE_WEEK_CREDITS = 0x03;
	public static final int 	TYPE_MONTH_CREDITS = 0x04;
	public static final int 	TYPE_TERM_CREDITS = 0x05;

	@Override
	protected String getURL() {
		String url;
		
		if (mType == GET_CREDITS) {
			String userType = null;
			
			if (mUserType == GET_TEACHER_CREDITS) {
				userType = "teacher";
			} 
			
			if (mUserType == GET_CLASS_CREDITS) {
				userType = "class";
			}
			
			// Kid rankings add the class user id as a query, e.g. day credits give
			// "s/kid/2/ranking/list?clsUserId=" followed by the id.
			if (mUserType == GET_KID_CREDITS) {
				userType = "kid";
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(String.format(CREDITS_URL, userType, mCreditsType)).append("?")
					.append("clsUserId=").append(mUserId);
				url = HztApp.SYSTEM_HOST + stringBuilder.toString();
			} else {
				url = HztApp.SYSTEM_HOST + String.format(CREDITS_URL, userType, mCreditsType);
			}
		} else {//获取积分内容
			//s/user/{userId}/{type}/ranking/list
			StringBuilder stringBuilder = new StringBuilder();
			// For user "u1", month credits, page 2 and the default size, this gives
			// "s/user/u1/4/ranking/list?page=2&pageSize=10".
			stringBuilder.append(String.format(CREDITS_DEATILS_URL, mUserId, mCreditsType)).append("?")
				.append("page=").append(mPage)
				.append("&pageSize=").append(mPageSize);
			url = HztApp.SYSTEM_HOST + stringBuilder.toString();
		}
		return url;
	}

	/**
	 * No body parameters, because every value the server needs is already in the URL.
	 */
	@Override
	protected void getParams(Map<String, Object> params) {
	}
	
	/**
	 * Each entry has a yyyyMMdd "date" and a "records" array. The date is parsed, then formatted
	 * with two patterns from string resources into a year label and a day label that every record
	 * of that day shares. A date that does not parse throws a ParseException out of handleJson.
	 */
	private void parseDailyCredits(JSONArray dailyPoints) throws Exception {
		
		mTeacherPointDatas.clear();
		mKidPointDatas.clear();
		
		if(dailyPoints != null && dailyPoints.length() > 0) {
			for(int i = 0; i < dailyPoints.length(); i++) {
				JSONObject obj = dailyPoints.optJSONObject(i);
				String dateStr = obj.optString("date");
				
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
				Date date = sdf1.parse(dateStr);
				SimpleDateFormat sdf11 = new SimpleDateFormat(HztApp.context.getResources().getString(R.string.credits_year));
				String yearString = sdf11.format(date);
				
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
				Date date2 = sdf2.parse(dateStr);
				SimpleDateFormat sdf21 = new SimpleDateFormat(HztApp.context.getResources().getString(R.string.credits_day));
				String dayString = sdf21.format(date2);
				
				
				JSONArray records = obj.optJSONArray("records");
				
				if (records != null) {
					if(records.length() > 0) {
						for (int j = 0; j < records.length(); j++ ) {
							CreditsDetailsData pointData = new CreditsDetailsData();
							JSONObject record = records.optJSONObject(j);
							
							if(record != null) {
								pointData.year = yearString;
								pointData.monthAndDay = dayString;
								pointData.pointsName = record.optString("name");
								pointData.point = record.optString("points");
								
								if(isKid) {
									pointData.momPoint = record.optInt("momPoints", 0);
									pointData.dadPoint = record.optInt("dadPoints", 0);
									
									// totalCount is the record's index, taken before it is added,
									// so it runs 0, 1, 2 and so on across all days.
									pointData.totalCount = mKidPointDatas.size();
									mKidPointDatas.add(pointData);
									
								} else {
									pointData.totalCount = mTeacherPointDatas.size();
									mTeacherPointDatas.add(pointData);
								}							
							}
						}				
					}
				}		
			}
		}
	}
	
	/**
	 * Weekly dates are split on "w": the text before is the prefix and the number after is the
	 * week. Weeks 1 to 3 have their own label resources, and any other week uses a general label
	 * given both the prefix and the number. A date without "w", or with a non-numeric suffix,
	 * throws.
	 */
	private void parseWeeklyCredits(JSONArray dailyPoints) throws Exception {
		mTeacherPointDatas.clear();
		mKidPointDatas.clear();
		
		String dateString;
		String weekString;
		
		if(dailyPoints != null && dailyPoints.length() > 0) {
			for(int i = 0; i < dailyPoints.length(); i++) {
				JSONObject obj = dailyPoints.optJSONObject(i);
				String date = obj.optString("date");
				// The split applies to every "w", so only the text between the first and second
				// "w" is read as the week, e.g. "Pw4" gives prefix "P" and week 4.
				String[] dateStrArray = (date.split("w"));
				int week = Integer.parseInt(dateStrArray[1]);
				
				// Every case builds the year label from the same credits_week_first resource; only
				// the week label differs.
				switch (week) {
				case 1:
					dateString = String.format(HztApp.context.getResources().getString(R.string.credits_week_first), dateStrArray[0]);
					weekString = String.format(HztApp.context.getResources().getString(R.string.credits_first_week), dateStrArray[0]);
					break;

				case 2:
					dateString = String.format(HztApp.context.getResources().getString(R.string.credits_week_first), dateStrArray[0]);
					weekString = String.format(HztApp.context.getResources().getString(R.string.credits_second_week), dateStrArray[0]);
					break;
					
				case 3:
					dateString = String.format(HztApp.context.getResources().getString(R.string.credits_week_first), dateStrArray[0]);
					weekString = String.format(HztApp.context.getResources().getString(R.string.credits_third_week), dateStrArray[0]);
					break;
				default:
					dateString = String.format(HztApp.context.getResources().getString(R.string.credits_week_first), dateStrArray[0]);
					weekString = String.format(HztApp.context.getResources().getString(R.string.credits_week), dateStrArray[0] ,week);
					break;
				}
				
				JSONArray records = obj.optJSONArray("records");
				
				if (records != null) {
					if(records.length() > 0) {
						for (int j = 0; j < records.length(); j++ ) {
							CreditsDetailsData pointData = new CreditsDetailsData();
							JSONObject record = records.optJSONObject(j);
							
							if(record != null) {

								pointData.year = dateString;
								pointData.monthAndDay = weekString;
								pointData.pointsName = record.optString("name");
								pointData.point = record.optString("points");
								
								if(isKid) {
									pointData.momPoint = record.optInt("momPoints", 0);
									pointData.dadPoint = record.optInt("dadPoints", 0);
									
									pointData.totalCount = mKidPointDatas.size();
									mKidPointDatas.add(pointData);
									
								} else {
									pointData.totalCount = mTeacherPointDatas.size();
									mTeacherPointDatas.add(pointData);
								}							
							}
						}				
					}
				}		
			}
		}
	}
	
	/**
	 * Same shape as the daily parser, but dates are yyyyMM and the second label comes from the
	 * month pattern resource.
	 */
	private void parseMonthlyCredits(JSONArray dailyPoints) throws Exception {
		mTeacherPointDatas.clear();
		mKidPointDatas.clear();
		
		if(dailyPoints != null && dailyPoints.length() > 0) {
			for(int i = 0; i < dailyPoints.length(); i++) {
				JSONObject obj = dailyPoints.optJSONObject(i);
				String dateStr = obj.optString("date");
				
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMM");
				Date date = sdf1.parse(dateStr);
				SimpleDateFormat sdf11 = new SimpleDateFormat(HztApp.context.getResources().getString(R.string.credits_year));
				String yearString = sdf11.format(date);
				
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMM");
				Date date2 = sdf2.parse(dateStr);
				SimpleDateFormat sdf21 = new SimpleDateFormat(HztApp.context.getResources().getString(R.string.credits_month));
				String dayString = sdf21.format(date2);
				
				JSONArray records = obj.optJSONArray("records");
				
				if (records != null) {
					if(records != null && records.length() > 0) {
						for (int j = 0; j < records.length(); j++ ) {
							CreditsDetailsData pointData = new CreditsDetailsData();
							JSONObject record = records.optJSONObject(j);

							pointData.year = yearString;
							pointData.monthAndDay = dayString;
							pointData.pointsName = record.optString("name");
							pointData.point = record.optString("points");
							
							if(isKid) {
								pointData.momPoint = record.optInt("momPoints", 0);
								pointData.dadPoint = record.optInt("dadPoints", 0);
								
								pointData.totalCount = mKidPointDatas.size();
								mKidPointDatas.add(pointData);
								
							} else {
								pointData.totalCount = mTeacherPointDatas.size();
								mTeacherPointDatas.add(pointData);
							}
						}				
					}
				}		
			}
		}
	}
	
	/**
	 * Term dates are split on "t" the same way weekly dates are split on "w", with terms 1 to 3
	 * having their own labels and other numbers using the general term label.
	 */
	private void parseTermCredits(JSONArray dailyPoints) throws Exception {
		mTeacherPointDatas.clear();
		mKidPointDatas.clear();
		String dateString;
		String termString;
		
		
		if(dailyPoints != null && dailyPoints.length() > 0) {
			for(int i = 0; i < dailyPoints.length(); i++) {
				JSONObject obj = dailyPoints.optJSONObject(i);
				
				String[] dateStrArray = (obj.optString("date")).split("t");
				int term = Integer.parseInt(dateStrArray[1]);
				
				switch (term) {
				case 1:
					dateString = String.format(HztApp.context.getResources().getString(R.string.credits_week_first), dateStrArray[0]);
					termString = String.format(HztApp.context.getResources().getString(R.string.credits_term_first), dateStrArray[0]);
					break;

				case 2:
					dateString = String.format(HztApp.context.getResources().getString(R.string.credits_week_first), dateStrArray[0]);
					termString = String.format(HztApp.context.getResources().getString(R.string.credits_term_second), dateStrArray[0]);
					break;
					
				case 3:
					dateString = String.format(HztApp.context.getResources().getString(R.string.credits_week_first), dateStrArray[0]);
					termString = String.format(HztApp.context.getResources().getString(R.string.credits_term_third), dateStrArray[0]);
					break;
				default:
					dateString = String.format(HztApp.context.getResources().getString(R.string.credits_week_first), dateStrArray[0]);
					termString = String.format(HztApp.context.getResources().getString(R.string.credits_term), dateStrArray[0] ,term);
					break;
				}
				
				JSONArray records = obj.optJSONArray("records");
				
				if (records != null) {
					if(records.length() > 0) {
						for (int j = 0; j < records.length(); j++ ) {
							CreditsDetailsData pointData = new CreditsDetailsData();
							JSONObject record = records.optJSONObject(j);

							if(record != null) {
								
								pointData.pointsName = record.optString("name");
								pointData.point = record.optString("points");
								pointData.year = dateString;
								pointData.monthAndDay = termString;
								
								if(isKid) {
									pointData.momPoint = record.optInt("momPoints", 0);
									pointData.dadPoint = record.optInt("dadPoints", 0);
									
									pointData.totalCount = mKidPointDatas.size();
									mKidPointDatas.add(pointData);
									
								} else {
									pointData.totalCount = mTeacherPointDatas.size();
									mTeacherPointDatas.add(pointData);
								}							
							}
						}				
					}
				}		
			}
		}
		
		
	}
	
	/**
	 * Total credits carry no period, so year and monthAndDay are null and the records of every
	 * entry are flattened into one list.
	 */
	private void parseTotalCredits(JSONArray dailyPoints) throws Exception {
		
		mTeacherPointDatas.clear();
		mKidPointDatas.clear();
		
		if(dailyPoints != null && dailyPoints.length() > 0) {
			for(int i = 0; i < dailyPoints.length(); i++) {				
				JSONObject obj = dailyPoints.optJSONObject(i);
				
				JSONArray records = obj.optJSONArray("records");
				
				if (records != null) {
					if(records.length() > 0) {
						for (int j = 0; j < records.length(); j++ ) {
							CreditsDetailsData pointData = new CreditsDetailsData();
							JSONObject record = records.optJSONObject(j);
							
							if(record != null) {
								pointData.year = null;
								pointData.monthAndDay = null;
								pointData.pointsName = record.optString("name");
								pointData.point = record.optString("points");
								
								if(isKid) {
									pointData.momPoint = record.optInt("momPoints", 0);
									pointData.dadPoint = record.optInt("dadPoints", 0);
									
									pointData.totalCount = mKidPointDatas.size();
									mKidPointDatas.add(pointData);
									
								} else {
									pointData.totalCount = mTeacherPointDatas.size();
									mTeacherPointDatas.add(pointData);
								}							
							}
						}				
					}
				}	
			}
		}
	}
}
