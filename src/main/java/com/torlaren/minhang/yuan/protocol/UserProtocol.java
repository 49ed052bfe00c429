/*
 * Builds and parses the app's user-related requests, with the kind chosen by a static factory and
 * held in getUserType. getURL maps that kind to a path and query, getParams adds a body only for
 * contact sync, and handleJson writes the returned counts or user lists into UserDao. The static
 * fetchUsers pipeline splits joined id strings, keeps only ids missing locally or stale, and posts
 * them in batches through UserBatchProtocol. Each batch stores the returned users, first fetching
 * related users it depends on, and throws HztException listing any ids it could not resolve.
 */
package com.torlaren.minhang.yuan.protocol;

import android.util.Log;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProtocol extends JSONProtocol {

	/**
	 * Values of getUserType: each one selects a URL in getURL and a parsing branch in handleJson.
	 */
	private final static int USER_SEARCH = 2;
	private final static int USER_SUGGESTION = 3;
	private final static int USER_GET_INFO = 4;
	private final static int TYPE_SYNC_CONTACT_USER = 6;
	private final static int TYPE_GET_SCHOOL_STAFF = 7;
	private final static int USER_GET_NOTE_STATISTICS = 8;
	private final static int TYPE_GET_FRIEND_CLASS_STUDENT = 9;
	private final static int USER_GET_STATISTICS = 10;
	private static final int GET_SCHOOL_POST_NOTES_COUNT = 11;
	/**
	 * preprocessUserIds treats an id string longer than this as several ids joined together.
	 */
	private final static int VALID_ID_LENGTH = 24;

	private final static String USER_GET_STATISTICS_URL = "s/y/user/%s/count";
	private final static String FRIEND_CLASS_STUDENT_URL_FORMAT = "s/user/%s/students";
	private final static String USER_SEARCH_URL = "s/search/user?q=%s";
	private final static String USER_GET_NOTE_STATISTICS_URL = "s/user/%s/note/count/%s";
	private final static String USER_GET_INFO_URL = "s/user/%s";
	private final static String SYNC_CONTACT_USER_URL = "s/me/syncContact";
	private final static String SCHOOL_STAFF_LIST = "s/y/staff";
	/**
	 * Filled only by the array branch of handleJson; it stays null for count requests or when
	 * "data" is not an array.
	 */
	private List<User> mResult;
	private int getUserType;
	private List<String> contactsUser;
	String userId;
	/**
	 * Each flag adds an item[...] query parameter in getURL, and in handleJson it lets the
	 * matching count overwrite the cached user's field.
	 */
	private Boolean rNote;
	private Boolean rFriend;
	private Boolean rStudent;
	private Boolean rTeacher;
	private Boolean rClass;
	String q;
	String schoolId;
	Boolean isSecret = false;
	private final static String USER_SUGGESTION_URL = "s/suggestion/user";
	private final static String USER_NOTES_COUNTS_URL = "s/y/user/%s/notesCount";
	private final static int USER_NOTES_COUNTS = 5;
	private int noteType;
	/**
	 * Set only by GET_SCHOOL_POST_NOTES_COUNT responses and read through getAttachCount; it is not
	 * stored on any user.
	 */
	private int attachCount;
	private int entry;

	/**
	 * getUserFromWeb sends fewer than this many ids in a single request and splits larger lists
	 * into slices of exactly this size plus a remainder.
	 */
	public static final int MAX_BATCH_COUNT = 150;

	/**
	 * The no-argument form is the suggestion request, which needs no id or query.
	 */
	private UserProtocol() {
		method = Method.GET;
		getUserType = USER_SUGGESTION;
	}

	public static UserProtocol getSearchProtocol(String keyword) {
		return new UserProtocol(USER_SEARCH, keyword);
	}

	public static UserProtocol getSuggestionsProtocol() {
		return new UserProtocol();
	}

	public static UserProtocol getUserInfoProtocol(String userId) {
		return new UserProtocol(USER_GET_INFO, userId);
	}

	public static UserProtocol getUserNoteCountProtocol(String userId, Boolean isSecret) {
		return new UserProtocol(userId, isSecret);
	}

	public static UserProtocol getSchoolStaffProtocol() {
		return new UserProtocol(TYPE_GET_SCHOOL_STAFF);
	}

	public static UserProtocol getSchoolHQStaffProtocol(String orgId) {
		return new UserProtocol(TYPE_GET_SCHOOL_STAFF, orgId);
	}

	public static UserProtocol getSchoolPostNotesCount(String userId, int entry) {
		return new UserProtocol(userId, entry);
	}

	private UserProtocol(int getUserType) {
		this.getUserType = getUserType;
		userId = null;
		method = Method.GET;
	}

	/**
	 * data goes into q, userId or schoolId depending on the type; for any other type it is
	 * dropped.
	 */
	private UserProtocol(int getUserType, String data) {
		method = Method.GET;
		this.getUserType = getUserType;
		if (getUserType == USER_SEARCH) {
			q = data;
		} else if (getUserType == USER_GET_INFO) {
			userId = data;
		} else if (getUserType == TYPE_GET_FRIEND_CLASS_STUDENT) {
			userId = data;
		} else if (getUserType == TYPE_GET_SCHOOL_STAFF) {
			schoolId = data;
		}
	}

	/**
	 * Contact sync is the only POST kind here; the list is sent as the "c" parameter by getParams.
	 */
	private UserProtocol(int getUserType, List<String> contactsUser) {
		this.getUserType = getUserType;
		this.contactsUser = contactsUser;
		method = Method.POST;
	}

	private UserProtocol(String userId, Boolean isSecret) {
		method = Method.GET;
		getUserType = USER_NOTES_COUNTS;
		this.userId = userId;
		this.isSecret = isSecret;
	}

	private UserProtocol(String userId, int getNoteType, int noteType) {
		method = Method.GET;
		getUserType = getNoteType;
		this.noteType = noteType;
		this.userId = userId;
	}

	private UserProtocol(String userId, int entry) {
		this.userId = userId;
		getUserType = GET_SCHOOL_POST_NOTES_COUNT;
		this.entry = entry;
		method = Method.GET;
	}

	private UserProtocol(String userId, Boolean rNote, Boolean rFriend, Boolean rTeacher, Boolean rStudent, Boolean rClass) {
		method = Method.GET;
		getUserType = USER_GET_STATISTICS;
		this.userId = userId;
		this.rNote = rNote;
		this.rFriend = rFriend;
		this.rStudent = rStudent;
		this.rTeacher = rTeacher;
		this.rClass = rClass;
	}

	public static UserProtocol getUserStatistic(String userId, Boolean rNote, Boolean rFriend, Boolean rTeacher, Boolean rStudent,
			Boolean rClass) {
		return new UserProtocol(userId, rNote, rFriend, rTeacher, rStudent, rClass);
	}

	@Override
	protected String getURL() {
		String subUrl;
		switch (getUserType) {
			case USER_SUGGESTION:
				subUrl = USER_SUGGESTION_URL;
				break;
			case USER_SEARCH:
				String query;
				try {
					// The keyword is percent-encoded as UTF-8; if that charset is refused, the raw
					// keyword is used.
					query = URLEncoder.encode(q, "utf-8");
				} catch (UnsupportedEncodingException e) {
					query = q;
				}
				subUrl = String.format(USER_SEARCH_URL, query);
				break;
			case USER_GET_INFO:
				subUrl = String.format(USER_GET_INFO_URL, userId);
				break;
			case TYPE_SYNC_CONTACT_USER:
				subUrl = SYNC_CONTACT_USER_URL;
				break;
			case TYPE_GET_SCHOOL_STAFF:
				if (schoolId != null) {
					subUrl = SCHOOL_STAFF_LIST + "?" + String.format("schoolId=%s", schoolId);
				} else {
					subUrl = SCHOOL_STAFF_LIST;
				}
				break;
			case USER_NOTES_COUNTS:
				subUrl = String.format(USER_NOTES_COUNTS_URL, userId);
				// Only a true isSecret adds "?secret=1"; otherwise the plain count path is
				// requested.
				if (isSecret) {
					subUrl += "?secret=" + String.valueOf(1);
				}
				break;
			case USER_GET_NOTE_STATISTICS:
				subUrl = String.format(USER_GET_NOTE_STATISTICS_URL, userId, noteType);
				break;
			case TYPE_GET_FRIEND_CLASS_STUDENT:
				subUrl = String.format(FRIEND_CLASS_STUDENT_URL_FORMAT, userId);
				break;
			// With only rNote and rClass set for user "u1", this yields
			// "s/y/user/u1/count?item[note]=1&item[class]=1".
			case USER_GET_STATISTICS:
				subUrl = String.format(USER_GET_STATISTICS_URL, userId);
				StringBuffer sbuf = new StringBuffer();
				sbuf.append("?");
				if (rNote) {
					sbuf.append("item[note]=" + String.valueOf(1)).append("&");
				}
				if (rFriend) {
					sbuf.append("item[friend]=" + String.valueOf(1)).append("&");
				}
				if (rStudent) {
					sbuf.append("item[student]=" + String.valueOf(1)).append("&");
				}
				if (rTeacher) {
					sbuf.append("item[teacher]=" + String.valueOf(1)).append("&");
				}
				if (rClass) {
					sbuf.append("item[class]=" + String.valueOf(1)).append("&");
				}
				// Removes the trailing '&', or the lone '?' when no flag is set, so the query
				// never ends in a separator.
				sbuf.deleteCharAt(sbuf.length() - 1);
				subUrl = subUrl + sbuf.toString();
				break;
			case GET_SCHOOL_POST_NOTES_COUNT:
				// Uses the same path as USER_NOTES_COUNTS with entry as a query value; handleJson
				// keeps this result in attachCount rather than on the user.
				subUrl = String.format(USER_NOTES_COUNTS_URL, userId);
				subUrl += "?entry=" + String.valueOf(entry);
				break;
			default:
				subUrl = "11111111";
				break;
		}

		return HztApp.SYSTEM_HOST + subUrl;
	}

	public int getAttachCount() {
		return attachCount;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// Only contact sync sends a body; every GET kind leaves params untouched.
		if (getUserType == TYPE_SYNC_CONTACT_USER) {
			JSONArray contactsArray = listToJSONArray(contactsUser);
			params.put("c", contactsArray);
		}
	}

	@Override
	protected void handleJson(JSONObject json) throws Exception {
		if (getUserType == USER_NOTES_COUNTS) {
			JSONObject dataObj = json.optJSONObject("data");
			if (dataObj != null) {
				int noteCounts = dataObj.optInt("count");
				// Only a user already in UserDao gets the new count; for an unknown id the value
				// is discarded.
				User user = UserDao.getUserByIdIfExist(userId);
				if (user != null) {
					user.notesCount = noteCounts;
					UserDao.update(user);
				}
			}
		} else if (getUserType == GET_SCHOOL_POST_NOTES_COUNT) {
			JSONObject dataOb = json.optJSONObject("data");
			if (dataOb != null) {
				attachCount = dataOb.optInt("count");
			}
		} else if (getUserType == USER_GET_NOTE_STATISTICS) {
			// This note-count statistic is stored in photosCount, not notesCount.
			JSONObject dataObj = json.optJSONObject("data");
			if (dataObj != null) {
				int count = dataObj.optInt("count");
				User user = UserDao.getUserByIdIfExist(userId);
				if (user != null) {
					user.photosCount = count;
					UserDao.update(user);
				}
			}
		} else if (getUserType == USER_GET_STATISTICS) {
			JSONObject dataObj = json.optJSONObject("data");
			if (dataObj != null) {
				User user = UserDao.getUserByIdIfExist(userId);
				if (user != null) {
					// Only the counters that were requested in the URL are overwritten; the others
					// keep their cached values.
					if (rTeacher) {
						user.teacherCount = dataObj.optInt("teacher");
					}
					if (rStudent) {
						user.studentCount = dataObj.optInt("student");
					}
					if (rFriend) {
						user.friendCount = dataObj.optInt("friend");
					}
					if (rNote) {
						user.notesCount = dataObj.optInt("note");
					}
					if (rClass) {
						user.classCount = dataObj.optInt("class");
					}
					UserDao.update(user);
				}
			}
		} else {
			// Search, suggestion, staff and friend-class-student responses all carry an array of
			// users here; a missing array leaves mResult null.
			JSONArray array = json.optJSONArray("data");
			if (array == null) {
				return;
			}

			if (getUserType == USER_SEARCH || getUserType == USER_SUGGESTION || getUserType != TYPE_SYNC_CONTACT_USER) {
				Set<String> ids = new HashSet<String>();
				mResult = new ArrayList<User>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject uObject = array.optJSONObject(i);
					User user = parseUser(uObject);

					if (user.icon != null && user.icon.length() > 0) {
						ImageLoader.downloadImageBackground(DownloadedImageManager.getInstance(), user.icon, ImageProtocol.Shrink.THUMBNAIL);
					}

					if (user.cover != null && user.cover.length() > 0) {
						ImageLoader.downloadImageBackground(DownloadedImageManager.getInstance(), user.cover, ImageProtocol.Shrink.MEDIUM);
					}

					// Search checks for cancellation after each parsed user, so a cancelled search
					// returns with mResult holding only the users handled so far.
					if (getUserType == USER_SEARCH) {
						if (isCanceled()) {
							return;
						}
					} else if (getUserType == USER_SUGGESTION) {

					}
					// A fresh server copy replaces the stored row but keeps the local identity and
					// the notes, photos, friend, teacher and student counts, because the list
					// payload is not relied on for those.
					User userold = UserDao.getUserByIdIfExist(user.id);
					if (userold == null) {
						UserDao.insert(user);
					} else {
						user.identity = userold.identity;
						user.notesCount = userold.notesCount;
						user.photosCount = userold.photosCount;
						user.friendCount = userold.friendCount;
						user.teacherCount = userold.teacherCount;
						user.studentCount = userold.studentCount;
						UserDao.update(user);
					}

					mResult.add(user);
					ids.add(user.id);
				}

				// Staff stored locally for the school but missing from this response are collected
				// and passed to fetchUsers, which refetches those that are stale or unknown.
				if (getUserType == TYPE_GET_SCHOOL_STAFF) {
					Set<String> toBatch = new HashSet<String>();
					List<User> staffs;
					if (schoolId != null) {
						staffs = UserDao.getStaffList(schoolId);
					} else {
						staffs = UserDao.getStaffList(ProfileDao.getCurrent().getCurrentSchoolId());
					}
					for (User staff : staffs) {
						if (ids.add(staff.id)) {
							toBatch.add(staff.id);
						}
					}
					fetchUsers(toBatch, false);
				}
			}
		}
	}

	/**
	 * Wraps each address as {"email": value}; if put fails, the error is printed and the empty
	 * object is still appended.
	 */
	private JSONArray listToJSONArray(List<String> list) {
		int size = list.size();
		new JSONObject();
		JSONArray contactsArray = new JSONArray();
		for (int i = 0; i < size; i++) {
			JSONObject object = new JSONObject();
			try {
				object.put("email", list.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			contactsArray.put(object);
		}
		return contactsArray;
	}

	public List<User> getUserListResult() {
		return mResult;
	}

	/**
	 * forceUpdate makes filterUserIds keep the id even when it was cached within the last hour.
	 */
	public static void updateSingleUser(String uid) throws Exception {
		Set<String> users = new HashSet<String>();
		users.add(uid);
		fetchUsers(users, true);
	}

	/**
	 * @param userIds
	 *            是id,也可以是用,连起来的idS字符串
	 * @param forceUpdate
	 * @throws Exception
	 */

	public static void fetchUsers(Set<String> userIds, boolean forceUpdate) throws Exception {
		// A null set or a set left with no valid ids returns without any request.
		if (userIds == null)
			return;
		Set<String> set = preprocessUserIds(userIds);
		if (set.size() == 0)
			return;

		final List<String> ids2get = filterUserIds(set, forceUpdate);
		getUserFromWeb(ids2get, forceUpdate);
	}

	private static void getUserFromWeb(List<String> ids2get, boolean forceUpdate) throws Exception {
		if (ids2get.size() == 0) {
			return;
		} else if (ids2get.size() > 0 && ids2get.size() < MAX_BATCH_COUNT) {
			new UserBatchProtocol(ids2get, forceUpdate).execute();
		} else if (ids2get.size() >= MAX_BATCH_COUNT) {
			// For 320 ids, qsize is 2, slices 0–150 and 150–300 are sent, rest ends at 150, and
			// the final call sends 300–320.
			int qsize = ids2get.size() / MAX_BATCH_COUNT;
			int rest = 0;
			for (int j = 0; j < qsize; j++) {
				int fromIndex = j * MAX_BATCH_COUNT;
				int toIndex = fromIndex + MAX_BATCH_COUNT;
				new UserBatchProtocol(ids2get.subList(fromIndex, toIndex), forceUpdate).execute();
				rest = fromIndex;
			}
			if (ids2get.size() - rest - MAX_BATCH_COUNT > 0) {
				new UserBatchProtocol(ids2get.subList(rest + MAX_BATCH_COUNT, ids2get.size()), forceUpdate).execute();
			}
		}
	}

	private static List<String> filterUserIds(Set<String> userIds, boolean forceUpdate) {
		List<String> list = new ArrayList<String>();
		for (String userId : userIds) {
			User user = UserDao.getUserByID(userId);
			// An id is fetched when it has no local row or no lastModified stamp, when forceUpdate
			// is set, or when its stamp is more than 3600000 ms (one hour) old.
			if (user == null || user != null && user.lastModified == null) {
				list.add(userId);
				continue;
			}

			if (forceUpdate) {
				list.add(userId);
				continue;
			} else if (System.currentTimeMillis() - user.lastModified.getTimeInMillis() > 3600000L) {
				list.add(userId);
			}
		}
		return list;
	}

	/**
	 * 每个用户id长度24，更长的字符串拆成多个id，转化为一个set
	 */

	private static Set<String> preprocessUserIds(Set<String> userIds) {
		Set<String> proprcessedUserIds = new HashSet<String>();
		// Null and empty entries are skipped; the set removes duplicates, including ids that were
		// repeated inside joined strings.
		for (String userId : userIds) {
			if (userId == null || userId.length() == 0) {
				continue;
			} else if (userId.length() > VALID_ID_LENGTH) {
				proprcessedUserIds.addAll(parseStringArray(userId));
			} else {
				proprcessedUserIds.add(userId);
			}
		}
		return proprcessedUserIds;
	}

	/**
	 * Posts one slice of ids and stores the users returned. getParams must run before handleJson
	 * on the same instance, because handleJson reads the tempMap that getParams fills.
	 */
	private static class UserBatchProtocol extends JSONProtocol {

		/**
		 * Local state captured in getParams: the version sent (0 means none) and the stored
		 * identity (-1 means no local row).
		 */
		private class UserInfo {
			int version = 0;
			long identity = -1;
		}

		private static final String BATCH_USER_URL = "s/batch/user";
		private HashMap<String, UserInfo> tempMap = new HashMap<String, UserInfo>();
		private Set<String> failedIds = new HashSet<String>();
		/**
		 * Per-thread set of ids already being requested by enclosing batches, so nested fetchUsers
		 * calls do not request them again.
		 */
		private static final ThreadLocal<Set<String>> sPendingIds = new ThreadLocal<Set<String>>() {
			@Override
			protected Set<String> initialValue() {
				return new HashSet<String>();
			}
		};
		private List<String> ids;
		private boolean forceUpdate;

		public UserBatchProtocol(List<String> ids, boolean forceUpdate) {
			this.ids = ids;
			this.forceUpdate = forceUpdate;
			method = Method.POST;
		}

		@Override
		protected void handleJson(JSONObject json) throws Exception {
			JSONArray data = json.optJSONArray("data");
			List<User> users = new ArrayList<User>();
			Set<String> relatedUserIds = new HashSet<String>();
			// Collects related ids (an organization's top user, a kid's parents, charged-of users)
			// while starting image downloads for each parsed user.
			for (int index = 0; index < data.length(); index++) {
				JSONObject uJson = data.optJSONObject(index);
				User user = parseUser(uJson);
				if (user != null) {
					if (user.type == User.TYPE_ORG) {
						// A non-school organization needs its top organization user; without that
						// id it is marked failed but is still checked again in the store loop
						// below.
						if (user.orgType != User.ORG_TYPE_SCHOOL) {
							if (user.topOrgUserId != null && user.topOrgUserId.length() > 0) {
								relatedUserIds.add(user.topOrgUserId);
							} else {
								failedIds.add(user.id);
								Log.e("UserBatch", "topOrgUserId:" + user.id);
							}
						}
					}

					if (user.isKid()) {
						if (user.momUserId != null) {
							relatedUserIds.add(user.momUserId);
						}

						if (user.dadUserId != null) {
							relatedUserIds.add(user.dadUserId);
						}
					}

					if (user.chargeOf != null && user.chargeOf.size() > 0) {
						for (String str : user.chargeOf) {
							relatedUserIds.add(str);
						}
					}

					if (user.icon != null && user.icon.length() > 0) {
						ImageLoader.downloadImageBackground(DownloadedImageManager.getInstance(), user.icon, ImageProtocol.Shrink.THUMBNAIL);
					}

					if (user.cover != null && user.cover.length() > 0) {
						ImageLoader.downloadImageBackground(DownloadedImageManager.getInstance(), user.cover, ImageProtocol.Shrink.MEDIUM);
					}
					users.add(user);
				}
			}

			// Related users are fetched before anything is stored, so that the topOrgUserId lookup
			// below can find the organization's top user locally. These nested fetches skip users
			// cached within the last hour, and ids already requested by this batch or an enclosing one.
			if (relatedUserIds.size() > 0) {
				Set<String> pending = sPendingIds.get();
				relatedUserIds.removeAll(pending);
				// Only ids this level newly added to pending are removed afterwards, so ids
				// registered by an enclosing batch stay pending until that batch finishes.
				Set<String> added = new HashSet<String>(ids);
				added.removeAll(pending);
				pending.addAll(added);
				try {
					fetchUsers(relatedUserIds, false);
				} finally {
					pending.removeAll(added);
				}
			}

			for (User user : users) {
				UserInfo ui = tempMap.get(user.id);
				// A non-school organization is skipped and marked failed when its top user could
				// not be stored by the nested fetch.
				if (user.type == User.TYPE_ORG && user.orgType != User.ORG_TYPE_SCHOOL) {
					User u = UserDao.getUserByIdIfExist(user.topOrgUserId);
					if (u == null) {
						failedIds.add(user.id);
						Log.e("UserBatch", "UserDao.getUserByIdIfExist:" + user.topOrgUserId);
						continue;
					}
				}

				// The stamp is what filterUserIds compares against its one-hour limit.
				updateLastModified(user);
				// An identity other than -1 means a row existed when getParams ran, so it is
				// updated and keeps its local counts; otherwise a new row is inserted.
				if (ui.identity != -1) {
					User userold = UserDao.getUserByID(user.id);
					user.identity = ui.identity;
					user.notesCount = userold.notesCount;
					user.photosCount = userold.photosCount;
					user.friendCount = userold.friendCount;
					user.teacherCount = userold.teacherCount;
					user.studentCount = userold.studentCount;
					UserDao.update(user);
				} else {
					UserDao.insert(user);
				}
				// Removing stored ids leaves in tempMap only the ids that the response did not
				// cover or that were skipped.
				tempMap.remove(user.id);
			}

			if (tempMap.size() > 0) {
				for (String key : tempMap.keySet()) {
					UserInfo ui = tempMap.get(key);
					// An uncovered id sent with version 0 had no usable copy on either side, so it
					// counts as failed; uncovered ids sent with a version are left alone.
					if (ui.version == 0) {
						failedIds.add(key);
						Log.e("UserBatch", "tempMap:" + key);
					}
				}
			}

			// The exception is raised only after every other user has been stored, so one bad id
			// does not lose the rest of the batch.
			if (failedIds.size() > 0) {
				String trace = "";
				for (String id : failedIds) {
					trace += " " + id + ", ";
				}
				throw new HztException(HztException.CONTENT_ERROR, "Batch User Failed: " + trace);
			}

		}

		private void updateLastModified(User user) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			user.lastModified = calendar;
		}

		@Override
		protected String getURL() {
			return String.format("%s%s", HztApp.SYSTEM_HOST, BATCH_USER_URL);
		}

		@Override
		protected void getParams(Map<String, Object> params) {
			List<String> reqIds = new ArrayList<String>();
			for (String id : ids) {

				User user = UserDao.getUserByIdIfExist(id);
				UserInfo ui = new UserInfo();
				if (user != null) {
					if (!forceUpdate) {
						ui.version = user.version;
					}
					ui.identity = user.identity;
				}
				// Each id is sent as "id.version": a cached user "u1" at version 3 gives "u1.3",
				// and with forceUpdate it gives "u1.0".
				reqIds.add(String.format("%s.%d", id, ui.version));
				tempMap.put(id, ui);
			}
			params.put("id", reqIds);

		}

	}
}
