package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.TopicCommentDao;
import com.torlaren.minhang.yuan.dao.TopicDao;
import com.torlaren.minhang.yuan.entity.Topic;
import com.torlaren.minhang.yuan.entity.TopicComment;
import com.torlaren.minhang.yuan.exception.HztException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forum topic counterpart of CommentsProtocol: pages topic comments, posts and deletes comments,
 * deletes a topic and syncs topics in a batch. protocolType selects the URL, params and response
 * handling.
 */
public class TopicCommentsProtocol extends JSONProtocol {

	private static final String TOPIC_COMMENTS_URI = "s/topic/%s/comments";
	private static final String TOPIC_COMMENT_URI = "s/topic/%s/comment";
	private static final String TOPIC_DELETE_COMMENT_URI = "s/topic/%s/comment?createAt=%d&userId=%s";
	private static final String TOPIC_DELETE_URI = "s/topic/%s";
	private static final String BATCH_TOPIC_URI = "s/batch/topic";

	private static final int TYPE_GET_COMMENTS = 0;
	private static final int TYPE_COMMENT = 1;
	private static final int TYPE_DELETE_COMMENT = 2;
	private static final int TYPE_DELETE_TOPIC = 3;
	private static final int TYPE_BATCH = 4;

	private int protocolType;
	private String topicId;
	private long until;
	private int count;
	private String text;
	private String replyUserId;
	private String commentUserId;
	private long createAt;
	private Set<String> topicIds;
	private boolean throwExIfNotExist;
	private boolean forceUpdate;
	private int hasMore = 0;

	private TopicCommentsProtocol(int protocolType, String topicId, Method method) {
		this.protocolType = protocolType;
		this.topicId = topicId;
		this.method = method;
	}

	/**
	 * One page of comments older than until (epoch ms; -1 = the latest ones).
	 */
	public static TopicCommentsProtocol getTopicCommentsListProtocol(String topicId, long until, int count) {
		TopicCommentsProtocol protocol = new TopicCommentsProtocol(TYPE_GET_COMMENTS, topicId, Method.GET);
		protocol.until = until;
		protocol.count = count;
		return protocol;
	}

	public static TopicCommentsProtocol getCommentTopicProtocol(String topicId, String text, String replyUserId) {
		TopicCommentsProtocol protocol = new TopicCommentsProtocol(TYPE_COMMENT, topicId, Method.POST);
		protocol.text = text;
		protocol.replyUserId = replyUserId;
		return protocol;
	}

	/**
	 * A comment is identified by its topic, its author and its createAt.
	 */
	public static TopicCommentsProtocol getDeleteCommentsProtocol(String topicId, String commentUserId, long createAt) {
		TopicCommentsProtocol protocol = new TopicCommentsProtocol(TYPE_DELETE_COMMENT, topicId, Method.DELETE);
		protocol.commentUserId = commentUserId;
		protocol.createAt = createAt;
		return protocol;
	}

	public static TopicCommentsProtocol getDeleteTopicProtocol(String topicId) {
		return new TopicCommentsProtocol(TYPE_DELETE_TOPIC, topicId, Method.DELETE);
	}

	/**
	 * Syncs the topics, sending each id with its local version ("id.v", 0 = send it in full).
	 *
	 * @param throwExIfNotExist throw 80000 when none of the topics comes back (topic gone)
	 * @param forceUpdate       send version 0 for every topic
	 */
	public static TopicCommentsProtocol getBatchTopicCommentsProtocol(Set<String> topicIds,
			boolean throwExIfNotExist, boolean forceUpdate) {
		TopicCommentsProtocol protocol = new TopicCommentsProtocol(TYPE_BATCH, null, Method.POST);
		protocol.topicIds = topicIds;
		protocol.throwExIfNotExist = throwExIfNotExist;
		protocol.forceUpdate = forceUpdate;
		return protocol;
	}

	@Override
	protected String getURL() {
		switch (protocolType) {
		case TYPE_GET_COMMENTS: {
			String params = "?";
			if (until > 0)
				params += "until=" + until + "&";
			if (count > 0)
				params += "count=" + count + "&";
			params = params.substring(0, params.length() - 1);
			return HztApp.SYSTEM_HOST + String.format(TOPIC_COMMENTS_URI, topicId) + params;
		}
		case TYPE_COMMENT:
			return HztApp.SYSTEM_HOST + String.format(TOPIC_COMMENT_URI, topicId);
		case TYPE_DELETE_COMMENT:
			return HztApp.SYSTEM_HOST + String.format(TOPIC_DELETE_COMMENT_URI, topicId, createAt, commentUserId);
		case TYPE_DELETE_TOPIC:
			return HztApp.SYSTEM_HOST + String.format(TOPIC_DELETE_URI, topicId);
		case TYPE_BATCH:
			return HztApp.SYSTEM_HOST + BATCH_TOPIC_URI;
		}
		return "";
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		if (protocolType == TYPE_COMMENT) {
			params.put("text", text);
			if (replyUserId != null) {
				params.put("replyUserId", replyUserId);
			}
		} else if (protocolType == TYPE_BATCH) {
			List<String> ids = new ArrayList<String>();
			for (String id : topicIds) {
				Topic topic = TopicDao.getObject(id);
				int v = (topic != null && !forceUpdate) ? topic.v : 0;
				ids.add(String.format("%s.%d", id, v));
			}
			params.put("id", ids);
		}
	}

	@Override
	protected void handleResponse(InputStream input) throws Exception {
		if (input != null) {
			if (protocolType == TYPE_DELETE_COMMENT) {
				TopicCommentDao.deleteTopicComment(topicId, commentUserId, createAt);
			} else if (protocolType != TYPE_DELETE_TOPIC) {
				super.handleResponse(input);
			}
		}
	}

	/**
	 * A comment the server no longer has (404) is dropped locally as well.
	 */
	@Override
	protected boolean handleError(int httpCode, int code, String msg) throws Exception {
		if (protocolType == TYPE_DELETE_COMMENT && httpCode == HttpStatus.SC_NOT_FOUND) {
			TopicCommentDao.deleteTopicComment(topicId, commentUserId, createAt);
		}
		return super.handleError(httpCode, code, msg);
	}

	@Override
	protected void handleJson(JSONObject object) throws Exception {
		Set<String> userIds = new HashSet<String>();
		if (protocolType == TYPE_GET_COMMENTS) {
			JSONObject data = object.optJSONObject("data");
			if (data != null) {
				hasMore = data.optInt("hasMore");
				JSONArray comments = data.optJSONArray("comments");
				if (comments != null) {
					for (int i = 0; i < comments.length(); i++) {
						storeComment(comments.optJSONObject(i), userIds);
					}
				}
			}
		} else if (protocolType == TYPE_COMMENT) {
			JSONObject data = object.optJSONObject("data");
			if (data != null) {
				storeComment(data, userIds);
			}
		} else if (protocolType == TYPE_BATCH) {
			JSONArray topics = object.optJSONArray("data");
			if (topics == null || topics.length() == 0) {
				if (throwExIfNotExist) {
					throw new HztException(HztException.NOTE_NOT_EXIST);
				}
				return;
			}
			for (int i = 0; i < topics.length(); i++) {
				Topic topic = parseTopic(topics.optJSONObject(i));
				updateTopic(topic);
				TopicListProtocol.collectUserIds(topic, userIds);
			}
		}
		TopicListProtocol.fetchTopicUsers(userIds);
	}

	private void storeComment(JSONObject object, Set<String> userIds) {
		TopicComment comment = parseTopicComment(object);
		comment.topicId = topicId;
		TopicCommentDao.insert(comment);
		if (comment.userId != null && comment.userId.length() > 0) {
			userIds.add(comment.userId);
		}
	}

	/**
	 * True only when the server sent hasMore as exactly 1. A missing value reads as 0.
	 */
	public boolean hasMore() {
		return hasMore == 1;
	}
}
