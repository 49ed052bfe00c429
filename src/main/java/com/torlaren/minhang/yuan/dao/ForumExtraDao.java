package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.ForumExtra;

/**
 * Per-forum extra rows (unread count and version), one per forum and type.
 */
public class ForumExtraDao extends AbstractDao {

	/**
	 * Upsert keyed by (forum_id, type). Returns true on insert and false on update.
	 */
	public static boolean updateForumExtra(ForumExtra forumExtra) {
		ForumExtra old = getForumExtraByForumId(forumExtra.forumId, forumExtra.type);
		if (old == null) {
			insert(forumExtra);
			return true;
		} else {
			forumExtra.identity = old.identity;
			update(forumExtra);
			return false;
		}
	}

	public static ForumExtra getForumExtraByForumId(String forumId, int type) {
		QueryBuilder queryBuilder = new QueryBuilder();
		queryBuilder.addEquals("forum_id", String.valueOf(forumId));
		queryBuilder.addEquals("type", String.valueOf(type));
		return getObject(ForumExtra.class, queryBuilder);
	}

	public static void removeAllForumExtra(int type) {
		QueryBuilder queryBuilder = new QueryBuilder();
		queryBuilder.addEquals("type", String.valueOf(type));
		deleteAllByQuery(ForumExtra.class, queryBuilder);
	}
}
