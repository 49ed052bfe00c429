package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.entity.Topic;
import com.torlaren.minhang.yuan.exception.HztException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the topics of a forum into TopicDao and the forum topic store, or posts a new topic.
 */
public class TopicListProtocol extends JSONProtocol {

	private static final int TYPE_GET_TOPICS = 0;
	private static final int TYPE_NEW_TOPIC = 1;
	private static final String GET_TOPICS_URI = "s/forum/%s/topics";
	private static final String NEW_TOPIC_URI = "s/forum/%s/topic";

	private int type;
	private String forumId;
	private long since;
	private long until;
	private int count;
	private String title;
	private String text;

	private TopicListProtocol(int type, String forumId) {
		this.type = type;
		this.forumId = forumId;
	}

	/**
	 * since and until are epoch ms; a value of 0 or less (the callers pass -1) is left out.
	 */
	public static TopicListProtocol getTopicListProtocol(long since, long until, int pageSize, String forumId) {
		TopicListProtocol protocol = new TopicListProtocol(TYPE_GET_TOPICS, forumId);
		protocol.since = since;
		protocol.until = until;
		protocol.count = pageSize;
		protocol.method = Method.GET;
		return protocol;
	}

	public static TopicListProtocol getNewAddTopicProtocol(String forumId, String title, String content) {
		TopicListProtocol protocol = new TopicListProtocol(TYPE_NEW_TOPIC, forumId);
		protocol.title = title;
		protocol.text = content;
		protocol.method = Method.POST;
		return protocol;
	}

	@Override
	protected String getURL() {
		if (type == TYPE_NEW_TOPIC) {
			return HztApp.SYSTEM_HOST + String.format(NEW_TOPIC_URI, forumId);
		}
		// Example: since -1, until 5000, count 25 gives "?until=5000&count=25".
		String params = "?";
		if (since > 0)
			params += "since=" + since + "&";
		if (until > 0)
			params += "until=" + until + "&";
		if (count > 0)
			params += "count=" + count + "&";
		params = params.substring(0, params.length() - 1);
		return HztApp.SYSTEM_HOST + String.format(GET_TOPICS_URI, forumId) + params;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		if (type == TYPE_NEW_TOPIC) {
			params.put("title", title);
			params.put("text", text);
		}
	}

	@Override
	protected void handleJson(JSONObject object) throws Exception {
		Set<String> userIds = new HashSet<String>();
		if (type == TYPE_GET_TOPICS) {
			JSONArray data = object.optJSONArray("data");
			if (data != null) {
				for (int i = 0; i < data.length(); i++) {
					storeTopic(data.optJSONObject(i), userIds);
				}
			}
		} else {
			JSONObject data = object.optJSONObject("data");
			if (data != null) {
				storeTopic(data, userIds);
			}
		}
		fetchTopicUsers(userIds);
	}

	private void storeTopic(JSONObject object, Set<String> userIds) {
		Topic topic = parseTopic(object);
		if (topic.forumId == null || topic.forumId.length() == 0) {
			topic.forumId = forumId;
		}
		// updateTopic fills the store only with a topic new to the phone: this user's store gets it either way
		StoreMgr.openForumTopicStore(topic.forumId).insertItem(updateTopic(topic), topic.type);
		collectUserIds(topic, userIds);
	}

	/**
	 * The topic's author and the authors of its embedded comments.
	 */
	static void collectUserIds(Topic topic, Set<String> userIds) {
		if (topic.userId != null && topic.userId.length() > 0) {
			userIds.add(topic.userId);
		}
		if (topic.comments != null) {
			for (int i = 0; i < topic.comments.length(); i++) {
				JSONObject comment = topic.comments.optJSONObject(i);
				String user = comment == null ? null : comment.optString("user");
				if (user != null && user.length() > 0) {
					userIds.add(user);
				}
			}
		}
	}

	static void fetchTopicUsers(Set<String> userIds) throws Exception {
		try {
			if (userIds.size() > 0) {
				UserProtocol.fetchUsers(userIds, false);
			}
		} catch (HztException e) {
			if (e.getCode() == HztException.CONTENT_ERROR) {
				// update failed is treated as server exception
				throw new HztException(HztException.NETWORK_ERROR);
			} else {
				throw e;
			}
		}
	}
}
