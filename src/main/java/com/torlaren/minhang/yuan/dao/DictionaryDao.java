package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.entity.ClassOrder;
import com.torlaren.minhang.yuan.entity.Dictionary;
import com.torlaren.minhang.yuan.protocol.JSONProtocol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

/**
 * Key/value store on the dictionary table. A row is found by (type, key): grouped values, e.g.
 * the publish progress of each note, use a Dictionary type/key constant as type and the id as key;
 * single settings and counters use their KEY_* constant as both type and key.
 */
public class DictionaryDao extends AbstractDao {

	private static Dictionary getEntry(String type, String key) {
		QueryBuilder builder = new QueryBuilder()
				.addEquals("type", type)
				.addEquals("key", key);
		return getObject(Dictionary.class, builder);
	}

	private static String getValue(String type, String key) {
		Dictionary entry = getEntry(type, key);
		return entry == null ? null : entry.value;
	}

	private static String getValue(String key) {
		return getValue(key, key);
	}

	private static int getInt(String key, int defaultValue) {
		String value = getValue(key);
		if (value == null) return defaultValue;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static void save(String key, Object value) {
		save(key, key, String.valueOf(value));
	}

	/**
	 * Upsert keyed by (type, key); updateAt is set to now.
	 */
	public static void save(String type, String key, String value) {
		HztApp.database.beginTransaction();
		try {
			Dictionary entry = getEntry(type, key);
			if (entry == null) {
				entry = new Dictionary();
				entry.type = type;
				entry.key = key;
				entry.value = value;
				entry.updateAt = Calendar.getInstance();
				insert(entry);
			} else {
				entry.value = value;
				entry.updateAt = Calendar.getInstance();
				update(entry);
			}
			HztApp.database.setTransactionSuccessful();
		} finally {
			HztApp.database.endTransaction();
		}
	}

	public static void remove(String type, String key) {
		QueryBuilder builder = new QueryBuilder()
				.addEquals("type", type)
				.addEquals("key", key);
		deleteAllByQuery(Dictionary.class, builder);
	}

	private static List<String> getStringList(String key) {
		String value = getValue(key);
		return value == null ? new ArrayList<String>() : JSONProtocol.parseStringArray(value);
	}

	/**
	 * @param type ClassOrder.TYPE_ALL or ClassOrder.TYPE_MY
	 */
	public static ClassOrder getClassOrder(int type) {
		ClassOrder order = new ClassOrder(type);
		String value = getValue(classOrderKey(type));
		if (value != null) {
			order.buildOrderMap(value);
		}
		return order;
	}

	public static void saveClassOrder(ClassOrder classOrder) {
		save(classOrderKey(classOrder.type), classOrder.getOrderString());
	}

	private static String classOrderKey(int type) {
		return type == ClassOrder.TYPE_MY ? Dictionary.KEY_MY_CLASSES_ORDER : Dictionary.KEY_ALL_CLASSES_ORDER;
	}

	/**
	 * Sound is on until the user turns it off.
	 */
	public static boolean getNotifySoundEnabled() {
		String value = getValue(Dictionary.KEY_NOTIFY_SOUND_SETTING_KEY);
		return value == null || Boolean.parseBoolean(value);
	}

	public static void setNotifySoundEnabled(boolean enabled) {
		save(Dictionary.KEY_NOTIFY_SOUND_SETTING_KEY, enabled);
	}

	/**
	 * Saved progress of a note being published; 0 when none is saved.
	 */
	public static int getPublishProgress(String id) {
		String value = getValue(Dictionary.KEY_PUBLISH_PROGRESS, id);
		if (value == null) return 0;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static void savePublishProgress(String id, int progress) {
		save(Dictionary.KEY_PUBLISH_PROGRESS, id, String.valueOf(progress));
	}

	public static List<String> getSearchKeyword() {
		return getStringList(Dictionary.KEY_SEARCH_BOOKMARK);
	}

	public static void saveSearchKeyword(List<String> keywords) {
		save(Dictionary.KEY_SEARCH_BOOKMARK, new JSONArray(keywords).toString());
	}

	public static void setFirstTimeStatus(boolean first) {
		save(Dictionary.KEY_FIRST_TIME, first);
	}

	/** The sign-in's firstSignIn flag, as setFirstTimeStatus stored it. */
	public static boolean getFirstTimeStatus() {
		return Boolean.parseBoolean(getValue(Dictionary.KEY_FIRST_TIME));
	}

	public static int getServiceChatUnreadCount() {
		return getInt(Dictionary.KEY_UNREAD_SERVICE_CHAT_COUNT, 0);
	}

	public static void setServiceChatUnreadCount(int count) {
		save(Dictionary.KEY_UNREAD_SERVICE_CHAT_COUNT, count);
	}

	public static void setServiceNoteCount(int count) {
		save(Dictionary.KEY_UNREAD_SERVICE_NOTE_COUNT, count);
	}

	public static void setPostUnreadCount(int count) {
		save(Dictionary.KEY_UNREAD_POST_COUNT, count);
	}

	/**
	 * Ids of the (branch) schools that have unread items.
	 */
	public static List<String> getUnreadSchoolIds() {
		return getStringList(Dictionary.KEY_UNREAD_UNREAD_BRANCH_SCHOOLS);
	}

	public static void setUnreadSchoolIds(List<String> schoolIds) {
		save(Dictionary.KEY_UNREAD_UNREAD_BRANCH_SCHOOLS, new JSONArray(schoolIds).toString());
	}
}
