package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.Forum;

import java.util.List;

public class ForumDao extends AbstractDao {

	public static Forum getObject(String forumId) {
		QueryBuilder builder = new QueryBuilder()
			.addEquals("forum_id", forumId);
		return getObject(Forum.class, builder);
	}

	/**
	 * In the order they were stored, which is the order of the server's forum list.
	 */
	public static List<Forum> listAllForums() {
		QueryBuilder builder = new QueryBuilder()
			.addAscendOrderBy("identity");
		return getAll(Forum.class, builder);
	}

	/**
	 * Upsert keyed by forumId. On a match, the stored identity is copied onto the item so update()
	 * targets the existing row.
	 */
	public static long insert(Forum item) {
		Forum old = getObject(item.forumId);
		if (old == null) {
			return AbstractDao.insert(item);
		}
		item.identity = old.identity;
		update(item);
		return old.identity;
	}

	public static void updateForumMemberCount(String forumId, int memberCount) {
		Forum forum = getObject(forumId);
		if (forum != null) {
			forum.memberCount = memberCount;
			update(forum);
		}
	}

	public static void deleteForumById(String forumId) {
		if (forumId != null) {
			QueryBuilder builder = new QueryBuilder()
				.addEquals("forum_id", forumId);
			deleteAllByQuery(Forum.class, builder);
		}
	}

	/**
	 * Removes the forums of the current account.
	 */
	public static void removeAllForums() {
		deleteAllByQuery(Forum.class, null);
	}
}
