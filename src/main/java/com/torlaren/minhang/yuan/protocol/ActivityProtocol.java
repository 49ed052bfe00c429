/*
 * Fetches activity records from the server with GET, either from the unread endpoint or as a page
 * limited by since, until and count. handleJson turns each item of the "data" array into an
 * ActivityEntity and keeps the one with the latest createAt; in list mode it also saves each one
 * through ActivityDao. While parsing it collects the ids of users, notes and medals that the items
 * refer to, then fetches them in batches after the loop so each id is requested once. Content
 * errors from those fetches are rethrown as network errors. getNewCount and getNewestUnread only
 * hold results after a response has been handled.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.ActivityDao;
import com.torlaren.minhang.yuan.entity.ActivityEntity;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.NotificationUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityProtocol extends JSONProtocol {

	/**
	 * Page size used when a caller passes -1 as the count.
	 */
	public static final int DEFAULT_FETCH_COUNT = 25;
	private static final String ACTIVITY_UNREAD_URL = "s/activities/unread";
	private static final String ACTIVITY_GET_URL = "s/activities";

	private static final int TYPE_UNREAD = 0;
	private static final int TYPE_ALL_ACTIVITIES = 1;

	private long mSince;
	private long mUntil;
	private int mCount;
	/**
	 * Chooses both the URL and how items are handled: the private constructor sets TYPE_UNREAD and
	 * the public constructors set TYPE_ALL_ACTIVITIES.
	 */
	private int mType;
	/**
	 * Set from the response's "unread" field only in list mode, so it stays 0 for the unread
	 * endpoint.
	 */
	private int unreadCount = 0;
	/**
	 * Latest item by createAt in the handled response; because after() is strict, a tie keeps the
	 * item seen first.
	 */
	private ActivityEntity newestActivity = null;
	private int refreshCount;
	/**
	 * Copied onto every parsed entity as its filterType and never sent to the server.
	 */
	private int mFilterType = 0;
	private String mCategory = null;
	/**
	 * When true, handleJson deletes all stored activities before it saves the new page.
	 */
	private Boolean mRemoveAll = false;

	private ActivityProtocol() {
		mType = TYPE_UNREAD;
		newestActivity = null;
		method = Method.GET;
	}

	/**
	 * A since or until of -1 leaves that bound out of the query, and a count of -1 becomes
	 * DEFAULT_FETCH_COUNT, so a count is always sent from here.
	 */
	public ActivityProtocol(long since, long until, int count, int filterType, String category, Boolean removeAll) {
		mSince = since;
		mUntil = until;
		mCount = count;
		if (mCount == -1) {
			mCount = DEFAULT_FETCH_COUNT;
		}
		mFilterType = filterType;
		mCategory = category;
		mRemoveAll = removeAll;
		mType = TYPE_ALL_ACTIVITIES;
		method = Method.GET;
	}

	// Always use GET method
	@Override
	protected boolean isGetParamsForPostMethodOnly(){
		return false;
	}
		
	/**
	 * Builds a request with filter type 0, no category and no removal of stored activities.
	 */
	public ActivityProtocol(long since, long until, int count) {
		this(since, until, count, 0, null, false);
	}

	/**
	 * Unread mode sends no query parameters at all.
	 */
	public static ActivityProtocol getUnreadActivityProtocol() {
		return new ActivityProtocol();
	}

	@Override
	protected String getURL() {
		if (mType == TYPE_ALL_ACTIVITIES) {
			return HztApp.SYSTEM_HOST + ACTIVITY_GET_URL;
		} else if (mType == TYPE_UNREAD) {
			return HztApp.SYSTEM_HOST + ACTIVITY_UNREAD_URL;
		}
		return null;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		if (mType == TYPE_ALL_ACTIVITIES) {
			if (mSince != -1) {
				params.put("since", mSince);
			}
			if (mUntil != -1) {
				params.put("until", mUntil);
			}
			if (mCount != -1) {
				params.put("count", mCount);
			}
			if (mCategory != null){
				params.put("category",  mCategory);
			}
		}
	}

	@Override
	protected void handleJson(JSONObject object) throws Exception {
		// The removal runs before any item is parsed, so the old rows are gone even if parsing
		// then throws.
		if (mRemoveAll) {
			ActivityDao.removeAll();
		}
		JSONArray jarray = object.optJSONArray("data");
		// These lists can hold duplicates; they become sets before the batch fetches below.
		List<String> userToFetch = new ArrayList<String>();
		List<String> noteToFetch = new ArrayList<String>();
		Set<String> medalIds = new HashSet<String>();
		refreshCount = jarray.length();

		for (int i = 0; i < refreshCount; i++) {
			JSONObject obj = jarray.optJSONObject(i);

			ActivityEntity act = new ActivityEntity();
			act.id = obj.optString("id");

			int type = obj.optInt("type");
			act.type = type;
			act.filterType = mFilterType;
			//add category when get activity list from server
			act.category = obj.optString("category");
			act.senderId = obj.optString("sender"); // user id
			userToFetch.add(act.senderId);
			act.replyUserId = obj.optString("replyUserId");
			// An empty reply user id is skipped, but the sender id is added even when it is empty.
			if (act.replyUserId != null && act.replyUserId.length() > 0)
				userToFetch.add(act.replyUserId);
			// The null default keeps a missing target as null rather than an empty string.
			act.targetId = obj.optString("target", null);
			act.ext2 = obj.optString("ext2", "");
			List<String> stuList;

			// The type decides which related records are fetched: the medal owner and the medal
			// ids, the users parsed from ext2, the target user, the target note, or the topic's
			// comments.
			switch (type) {
			case ActivityEntity.ACTIVITY_MEDALS: // medals
				userToFetch.add(act.targetId);
				act.medalString = obj.optString("medals", "[]");
				act.medalInfos = parseActivityMedalInfoArray(act.medalString);
				for (ActivityEntity.MedalInfo mi : act.medalInfos)
					medalIds.add(mi.id);
				break;
			case ActivityEntity.ACTIVITY_CLASS_REMINDER:
				stuList = parseStringArray(act.ext2);
				if(stuList.size() != 0)
					userToFetch.addAll(stuList);
				break;
			case ActivityEntity.ACTIVITY_APPLY:
			case ActivityEntity.ACTIVITY_APPLY_ACCEPTED:
			case ActivityEntity.ACTIVITY_APPLY_REJECTED:
				// user id
				userToFetch.add(act.targetId);
				break;
			case ActivityEntity.ACTIVITY_COMMENT:
			case ActivityEntity.ACTIVITY_WITH:
			case ActivityEntity.ACTIVITY_EMOTION:
			case ActivityEntity.ACTIVITY_EVENT_REPLY:
			case ActivityEntity.ACTIVITY_SURVEY_REPLY:
				// note id
				noteToFetch.add(act.targetId);
				break;
			case ActivityEntity.ACTIVITY_TOPIC_COMMENT: // topic comments
				// buildSubFields runs before topicId is read; the topic comments are fetched at
				// once, one request per item, unlike the batched fetches after the loop.
				act.buildSubFields();
				Set<String> topicIds = new HashSet<String>();
				topicIds.add(act.topicId);
				TopicCommentsProtocol.getBatchTopicCommentsProtocol(topicIds,
						false, false).execute();
				break;
			default:
				break;
			}

			act.ext = obj.optString("ext", "");
			act.place = obj.optString("place", "");
			act.createAt = Calendar.getInstance();
			act.createAt.setTimeInMillis(obj.optLong("createAt"));

			// Only list mode stores the entities, but both modes track the newest one.
			if (mType == TYPE_ALL_ACTIVITIES) {
				ActivityDao.updateActivity(act);
				if(newestActivity == null)
					newestActivity = act;
				else if(act.createAt.after(newestActivity.createAt))
					newestActivity = act;
			} else if (mType == TYPE_UNREAD) {
				if (newestActivity == null)
					newestActivity = act;
				else if (act.createAt.after(newestActivity.createAt))
					newestActivity = act;
			} else {
				LogUtils.e("Activity", "error type....activity + "
						+ i + " " + act.id);
			}
		}

		if (mType == TYPE_ALL_ACTIVITIES) {
			unreadCount = object.optInt("unread");
		}

		// Wrapping the ids in a HashSet removes duplicates, so three comments from one sender
		// request that user once.
		try {
			if (userToFetch.size() > 0) {
				UserProtocol.fetchUsers(new HashSet<String>(userToFetch), false);
			}
			if (noteToFetch.size() > 0) {
				Set<String> noteIds = new HashSet<String>(noteToFetch);
				new NoteBatchProtocol(noteIds, false).execute();
			}
			if (medalIds.size() > 0) {
				MedalProtocol.FetchMedals(medalIds, true);
			}
		} catch (HztException e) {
			// CONTENT_ERROR is replaced by NETWORK_ERROR, and any other HztException is rethrown
			// unchanged.
			if (e.getCode() == HztException.CONTENT_ERROR) {
				// if has no right to view a note, rethrow with code 10000
				throw new HztException(HztException.NETWORK_ERROR);
			}
			throw e;
		}

		// Reached only when every batch fetch has succeeded.
		NotificationUtil.clearNotification(0);
	}

	public int getNewCount() {
		return unreadCount;
	}

	/**
	 * Returns null in unread mode, or when the server reports no unread items, even if items were
	 * parsed.
	 */
	public ActivityEntity getNewestUnread() {
		return mType == TYPE_ALL_ACTIVITIES && unreadCount > 0 ? newestActivity
				: null;
	}
}
