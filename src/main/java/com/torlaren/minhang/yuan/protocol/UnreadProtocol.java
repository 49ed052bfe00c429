package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.ChatExtraDao;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.ForumExtraDao;
import com.torlaren.minhang.yuan.entity.ChatExtra;
import com.torlaren.minhang.yuan.entity.ForumExtra;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the unread state of the current account. The unread rows (ChatExtra and ForumExtra of
 * TYPE_UNREAD) are replaced by the server's lists, so a chat missing from the list counts as gone;
 * the secretary chat count and the schools with unread items go to DictionaryDao.
 */
public class UnreadProtocol extends JSONProtocol {

	private static final String UNREAD_URI = "s/me/unread";

	public UnreadProtocol() {
		method = Method.GET;
	}

	@Override
	protected String getURL() {
		return HztApp.SYSTEM_HOST + UNREAD_URI;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
	}

	@Override
	protected void handleJson(JSONObject object) throws Exception {
		JSONObject data = object.optJSONObject("data");
		if (data == null) {
			return;
		}
		JSONArray chats = data.optJSONArray("chats");
		JSONArray forums = data.optJSONArray("forums");
		HztApp.database.beginTransaction();
		try {
			if (chats != null) {
				ChatExtraDao.removeAllChatExtra(ChatExtra.TYPE_UNREAD);
				for (int i = 0; i < chats.length(); i++) {
					ChatExtraDao.updateChatExtra(parseChatExtraFromUnread(chats.optJSONObject(i)));
				}
			}
			if (forums != null) {
				ForumExtraDao.removeAllForumExtra(ForumExtra.TYPE_UNREAD);
				for (int i = 0; i < forums.length(); i++) {
					ForumExtraDao.updateForumExtra(parseForumExtraFromUnread(forums.optJSONObject(i)));
				}
			}
			DictionaryDao.setServiceChatUnreadCount(data.optInt("serviceChat", 0));
			JSONArray schools = data.optJSONArray("schools");
			DictionaryDao.setUnreadSchoolIds(schools == null ? new ArrayList<String>() : parseStringArray(schools));
			HztApp.database.setTransactionSuccessful();
		} finally {
			HztApp.database.endTransaction();
		}
	}
}
