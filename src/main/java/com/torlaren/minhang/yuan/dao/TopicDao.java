/*
 * Keeps topics keyed by topic_id and, on insert, replaces their stored comments with the ones
 * carried in the topic's JSON comments array. The topic upsert and the comment rewrite run in one
 * transaction. If an exception skips setTransactionSuccessful, endTransaction drops every change
 * made in it.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.entity.Topic;
import com.torlaren.minhang.yuan.entity.TopicComment;
import com.torlaren.minhang.yuan.protocol.JSONProtocol;

import org.json.JSONObject;

public class TopicDao extends AbstractDao {

	public static Topic getObject(String topicId) {
		QueryBuilder builder = new QueryBuilder()
			.addEquals("topic_id", topicId);
		return getObject(Topic.class, builder);
	}
	
	public static long insert(Topic item) {
		long identity = 0;
		HztApp.database.beginTransaction();
		try {
			Topic old = getObject(item.topicId);
			if (old == null) {
				identity = AbstractDao.insert(item);
			} else {
				identity = old.identity;
				// Copying the stored identity onto the item lets update target the existing row.
				item.identity = old.identity;
				update(item);
			}
			// Comments are cleared first and then re-inserted from the JSON, so stored comments
			// missing from the new array are dropped. They go straight through AbstractDao.insert,
			// which bypasses the duplicate check in TopicCommentDao.insert, and each one is tied
			// to this topic's id.
			TopicCommentDao.clearCommentsOfTopic(item.topicId);
			for (int i = 0; i < item.comments.length(); i++) {
				JSONObject cmtObject = item.comments.optJSONObject(i);
				TopicComment comment = JSONProtocol.parseTopicComment(cmtObject);
				comment.topicId = item.topicId;
				AbstractDao.insert(comment);
			}
			HztApp.database.setTransactionSuccessful();
		} finally {
			HztApp.database.endTransaction();
		}
		return identity;
	}
	
	public static void deleteTopicById(String topicId) {
		if (topicId != null) {
			QueryBuilder builder = new QueryBuilder()
				.addEquals("topic_id", topicId);
			deleteAllByQuery(Topic.class, builder);
		}
	}
	
	/**
	 * Only topic rows are removed here; comments saved by insert stay until clearCommentsOfTopic
	 * runs for each topic.
	 */
	public static void removeAllFromForum(String forumId) {
		if (forumId != null) {
			QueryBuilder builder = new QueryBuilder()
				.addEquals("forum_id", forumId);
			deleteAllByQuery(Topic.class, builder);
		}
	}
	
}
