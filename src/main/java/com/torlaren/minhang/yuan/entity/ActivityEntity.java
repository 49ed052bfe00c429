/*
 * Per-user activity feed entity. Each row carries a numeric type plus loosely typed ext, ext2 and
 * medalString payloads. buildSubFields() parses the payload for medal and topic-comment types, and
 * getBriefString() turns a row into display text from the sender, string resources and DAO
 * lookups. buildSubFields() must run before getBriefString() for those two types, because their
 * parsed fields start out null. Static helpers parse birthday and class-reminder payloads and join
 * student names.
 */
package com.torlaren.minhang.yuan.entity;

import android.content.res.Resources;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.MedalDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.protocol.JSONProtocol;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table("activity")
public class ActivityEntity extends AbstractUserSpecEntity {
	public static final int ACTIVITY_FILTER_TYPE_NONE = 0;
	/**
	 * Filter types are distinct bits (0x01, 0x02), with 0 meaning none.
	 */
	public static final int ACTIVITY_FILTER_TYPE_COMMENT = 0x01;
	public static final int ACTIVITY_FILTER_TYPE_MS = 0x02;

	/**
	 * START and END bound the type codes; END equals the topic-comment code 23.
	 */
	public static final int ACTIVITY_TYPE_START = -1;

	public static final int ACTIVITY_VISIT = 0;

	public static final int ACTIVITY_COMMENT = 1;

	public static final int ACTIVITY_WITH = 2;

	public static final int ACTIVITY_EMOTION = 3;

	public static final int ACTIVITY_INVITE = 4;

	public static final int ACTIVITY_CONNECT = 5;

	public static final int ACTIVITY_APPLY = 6;
	public static final int ACTIVITY_APPLY_ACCEPTED = 7;
	public static final int ACTIVITY_APPLY_REJECTED = 8;

	public static final int ACTIVITY_MEDALS = 9;

	public static final int ACTIVITY_BIRTHDAY_PRE = 10;
	public static final int ACTIVITY_BIRTHDAY_REMINDER = 11;
	public static final int ACTIVITY_CLASS_REMINDER = 12;//班级活动提醒

	public static final int ACTIVITY_EVENT_REPLY = 16;

	public static final int ACTIVITY_SMS_COUNT_LIMIT = 18;

	public static final int ACTIVITY_SURVEY_REPLY = 20;

	public static final int ACTIVITY_TOPIC_COMMENT = 23;
	public static final int ACTIVITY_TYPE_END = 23;

	@Column
	public int filterType;

	@Column
	public String id;
	@Column
	public int type;
	@Column
	public Calendar createAt;

	@Column
	public String category;
	@Column
	public String ext;
	@Column
	public String ext2;

	@Column
	public String senderId;

	@Column
	public String targetId;

	@Column
	public String place;

	@Column
	public String replyUserId;

	@Column
	/**
	 * @see MedalInfo
	 */
	public String medalString;

	/**
	 * Not a column; getBriefString() loads it from senderId when it is null.
	 */
	public User sender;

	/**
	 * Filled by buildSubFields() from medalString, for medal activities only.
	 */
	public List<MedalInfo> medalInfos;

	public AbstractEntity target;

	/**
	 * for topic comment
	 */
	public String topicId;
	public String topicCommentText;

	public static class MedalInfo {
		public String id;
		public int star;
	}

	@Override
	public void buildSubFields() throws JSONException {
		super.buildSubFields();

		// Medal rows parse medalString as a JSON array; a null or empty string leaves medalInfos
		// null, which getBriefString() treats as zero medals.
		if (type == ACTIVITY_MEDALS && medalString != null && medalString.length() > 0) {
			JSONArray jarray = new JSONArray(medalString);
			medalInfos = JSONProtocol.parseActivityMedalInfoArray(jarray);
		} else if (type == ACTIVITY_TOPIC_COMMENT) {
			// Topic comments read topicId and text from the ext2 JSON object, each defaulting to
			// an empty string when its key is absent.
			JSONObject extObj = new JSONObject(ext2);
			this.topicId = extObj.optString("topicId", "");
			this.topicCommentText = extObj.optString("text", "");
		}
	}

	/**
	 * Returns null when the sender cannot be resolved, so callers must handle that case; otherwise
	 * each type picks a format resource and fills in the sender's memo name.
	 */
	public String getBriefString() {
		String result = "";

		if (sender == null) {
			sender = UserDao.getUserByID(senderId);
		}
		if (sender == null) {
			return null;
		}

		Resources res = HztApp.context.getResources();
		switch (type) {
		case ACTIVITY_VISIT:
			result = String.format(res.getString(R.string.activity_visit_format), sender.getMemoName());
			break;

		case ACTIVITY_COMMENT:
			// A non-empty replyUserId marks a reply, and the wording changes when the reply is
			// addressed to the current user.
			if (replyUserId != null && replyUserId.length() > 0) {
				if (replyUserId.equals(AccountDao.getCurrentUserId())) {
					result = String.format(res.getString(R.string.activity_comment_reply_yourself_format),
							sender.getMemoName(), ext);
				} else {
					result = String.format(res.getString(R.string.activity_comment_reply_format),
							sender.getMemoName(), UserDao.getUserNameById(replyUserId), ext);
				}
			} else {
				result = sender.getMemoName() + ": " + ext;
			}
			break;

		case ACTIVITY_WITH:
			result = String.format(res.getString(R.string.activity_with_you_content), sender.getMemoName());
			break;

		case ACTIVITY_EMOTION:
			// ext holds an index into the emotion description array, so ext "2" selects the third
			// format; a non-numeric ext throws NumberFormatException.
			Integer emotionCode = Integer.parseInt(ext);
			String[] formatArray = res.getStringArray(R.array.emotion_description_array);
			result = String.format(formatArray[emotionCode], sender.getMemoName(), res.getString(R.string.desc_message));
			break;

		case ACTIVITY_INVITE:
			result = String.format(res.getString(R.string.activity_invite_somebody), sender.getFullNameAndMemoName());
			break;

		case ACTIVITY_CONNECT:
			result = String.format(res.getString(R.string.activity_connection_established),
					sender.getFullNameAndMemoName());
			break;

		case ACTIVITY_MEDALS:
			String medalsFormat = res.getString(R.string.activity_medal_info_format);
			// Medal names are joined with the localized comma and padded with a space on each
			// side, so medals A and B give " A,B "; with no medals the text is two spaces.
			String medalsString = " ";

			int medalCount = medalInfos == null ? 0 : medalInfos.size();
			MedalInfo mi = medalCount > 0 ? medalInfos.get(0) : null;
			medalsString += (formatMedalName(medalsFormat, mi));
			for (int i = 1; i < medalCount; i++) {
				mi = medalInfos.get(i);
				medalsString += (res.getString(R.string.common_comma) + formatMedalName(medalsFormat, mi));
			}
			medalsString += " ";

			// Exactly one medal uses the singular resource; zero or several medals use the plural
			// one.
			int resultFormat = medalCount == 1 ? R.string.activity_medal_gained
					: R.string.activity_medal_gained_pl;
			result = String.format(res.getString(resultFormat), sender.getMemoName(),
					UserDao.getUserNameById(targetId), medalsString);
			break;

		case ACTIVITY_SMS_COUNT_LIMIT:
			int y = createAt.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so one is added; a createAt in March gives m = 3.
			int m = createAt.get(Calendar.MONTH) + 1;
			int d = createAt.get(Calendar.DAY_OF_MONTH);
			result = String.format(res.getString(R.string.activity_sms_count_limit), y, m, d);
			break;

		case ACTIVITY_EVENT_REPLY:
			try {
				JSONObject itemExtObj = new JSONObject(ext2);
				// optInt returns 0 when "rejected" is missing, so a missing key reads as
				// attending; on a parse failure the result stays empty.
				int rejectedItem = itemExtObj.optInt("rejected");
				result = String.format(rejectedItem == 0 ? res.getString(R.string.meeting_activity_attend) : res
						.getString(R.string.meeting_activity_absent), sender.getMemoName());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case ACTIVITY_SURVEY_REPLY:
			result = String.format(res.getString(R.string.survey_activity_format), sender.getMemoName());
			break;

		case ACTIVITY_TOPIC_COMMENT:
			// Relies on buildSubFields() having run for this row to set topicCommentText.
			result = sender.getMemoName() + ": " + this.topicCommentText;
			break;

		default:
			result = res.getString(R.string.activity_unknown_type);
			break;
		}

		return result;
	}

	/**
	 * Returns an empty string for a null info or an unknown medal id; otherwise the format
	 * receives the star count first, then the medal name.
	 */
	private String formatMedalName(String format, MedalInfo medalInfo) {
		if (medalInfo == null) {
			return "";
		}

		Medal m = MedalDao.getMedalById(medalInfo.id);
		if (m == null) {
			return "";
		}

		return String.format(format, medalInfo.star, m.name);
	}

	/**
	 * Joins student names with commas and removes the trailing comma, so ids ["a","b"] give
	 * "nameA,nameB"; a null or empty list gives an empty string.
	 */
	public static String buildStusNames(BirthdayObjForAct bdo) {
		if (bdo.stuBirthList == null || bdo.stuBirthList.size() == 0) {
			return "";
		}

		StringBuffer sbuf = new StringBuffer();
		for (String item : bdo.stuBirthList) {
			sbuf.append(UserDao.getUserNameById(item)).append(",");
		}
		sbuf.deleteCharAt(sbuf.length() - 1);

		return sbuf.toString();
	}

	public static class BirthdayObjForAct {
		public Calendar birthday;
		public boolean lunar;
		public List<String> stuBirthList;
	}

	/**
	 * Class reminders carry a JSON array of student ids; other types carry an object with a lunar
	 * flag and birthday millis. A missing birthday becomes epoch time 0. On a JSON error the stack
	 * trace is printed and a partly filled object is still returned.
	 */
	public static BirthdayObjForAct parseBirthdayObj(int type, String jsonExt) {
		BirthdayObjForAct bdo = new BirthdayObjForAct();
		try {
			if (type == ACTIVITY_CLASS_REMINDER) {
				bdo.stuBirthList = JSONProtocol.parseStringArray(jsonExt);
			} else {
				JSONObject jObj = new JSONObject(jsonExt);
				bdo.lunar = jObj.optBoolean("lunar", false);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(jObj.optLong("birthday", 0L));
				bdo.birthday = cal;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bdo;
	}
}
