/*
 * Stores and looks up topic comments through the AbstractDao query helpers. A comment is found
 * either by its numeric identity column or by the triple of topic id, user id and creation time in
 * milliseconds. insert uses that triple lookup inside a database transaction, so a repeated
 * comment returns the stored row's identity instead of adding another row. Reads by topic come
 * back ordered by create_at ascending, and loadMoreComment pages backwards from a given time.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.entity.TopicComment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TopicCommentDao extends AbstractDao{
	
	public static TopicComment getObject(long commentIdentity) {
		QueryBuilder builder = new QueryBuilder()
			.addEquals("identity", String.valueOf(commentIdentity));
		return getObject(TopicComment.class, builder);
	}
	
	/**
	 * Returns null without querying when any argument is null. create_at is matched as the exact
	 * millisecond value, so the Calendar must hold the same instant that was stored.
	 */
	public static TopicComment getObject(String topicId, String userId, Calendar createdAt) {
		TopicComment object = null;
		if (topicId != null && userId != null && createdAt != null) {
			QueryBuilder builder = new QueryBuilder()
				.addEquals("topic_id", topicId)
				.addEquals("user_id", userId)
				.addEquals("create_at", String.valueOf(createdAt.getTimeInMillis()));
			object = getObject(TopicComment.class, builder);
		}
		return object;
	}
	
	public static long insert(TopicComment item) {
		long identity = 0;
		// The lookup and the insert share one transaction, so the check and the write commit
		// together. A null topicId, userId or createAt makes the lookup return null, so such an
		// item is always inserted as new.
		HztApp.database.beginTransaction();
		try {
			TopicComment old = getObject(item.topicId, item.userId, item.createAt);
			if (old == null) {
				identity = AbstractDao.insert(item);
			} else {
				identity = old.identity;
			}
			HztApp.database.setTransactionSuccessful();
		} finally {
			HztApp.database.endTransaction();
		}
		return identity;
	}
	
	public static void deleteTopicComment(String topicId, String userId, long createAt) {
		// A createAt of 0 counts as absent, and nothing is deleted.
		if (topicId != null && userId != null && createAt != 0) {
			QueryBuilder builder = new QueryBuilder()
				.addEquals("topic_id", topicId)
				.addEquals("user_id", userId)
				.addEquals("create_at", String.valueOf(createAt));
			deleteAllByQuery(TopicComment.class, builder);
		}
	}
	
	public static void deleteTopicComment(long commentIdentity) {
		// Negative identities are ignored, and no delete runs for them.
		if (commentIdentity >= 0) {
			QueryBuilder builder = new QueryBuilder()
				.addEquals("identity", commentIdentity);
			deleteAllByQuery(TopicComment.class, builder);
		}
	}
	
	public static void clearCommentsOfTopic(String topicId) {
		if (topicId != null) {
			QueryBuilder builder = new QueryBuilder()
				.addEquals("topic_id", topicId);
			deleteAllByQuery(TopicComment.class, builder);
		}
	}
	
	public static List<TopicComment> getCommentsByTopicId(String topicId) {
		// Gives null rather than an empty list when topicId is null.
		List<TopicComment> list = null;
		if (topicId != null) {
			QueryBuilder builder = new QueryBuilder()
				.addEquals("topic_id", topicId);
			builder.addAscendOrderBy("create_at");
			list = getAll(TopicComment.class, builder);
		}
		return list;
	}
	
	/**
	 * When createAt is positive, only comments created strictly before it qualify, and the latest
	 * count of them are returned, oldest first. A createAt of 0 or
	 * less drops the time filter.
	 */
	public static List<TopicComment> loadMoreComment(String topicId, long createAt, int count) {
		List<TopicComment> list = null;
		if (topicId != null) {
			QueryBuilder builder;
			if (createAt > 0) {
				builder = new QueryBuilder()
					.addEquals("topic_id", topicId);
				builder.addLessThan("create_at", String.valueOf(createAt));
				builder.addAscendOrderBy("create_at");
				list = getAll(TopicComment.class, builder);
				// For example, with 12 earlier comments and a count of 5, subList(7, 12) keeps the
				// five newest before createAt, still oldest first. A negative count keeps them
				// all.
				if (list != null && count >= 0 && list.size() > count) {
					// subList is only a view of the full list, so it is copied into a list of its
					// own.
					list = new ArrayList<TopicComment>(list.subList(list.size() - count, list.size()));
				}
			} else {
				builder = new QueryBuilder();
				builder.addEquals("topic_id", topicId);
				builder.addAscendOrderBy("create_at");
				// In this branch the count is handed to the query builder instead of trimming the
				// result in memory.
				builder.setLimit(count);
				list = getAll(TopicComment.class, builder);
			}
		}
		return list;
	}

}
