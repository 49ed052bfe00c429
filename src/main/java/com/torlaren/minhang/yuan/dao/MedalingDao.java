package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.Medaling;

import java.util.List;

/**
 * Medalings are listed newest first.
 */
public class MedalingDao extends AbstractDao {

	/**
	 * Rows per page of a student's medalings.
	 */
	private static final int PAGE_SIZE = 50;

	public static Medaling getMedalingById(String id) {
		QueryBuilder builder = new QueryBuilder().addEquals("id", id);
		return getObject(Medaling.class, builder);
	}

	/**
	 * All medalings of this medal in the class.
	 */
	public static List<Medaling> getMedalingsByClassUserIdAndMedalId(String classUserId, String medalId) {
		return getMedalingsByClassUserIdAndMedalId(classUserId, medalId, -1);
	}

	/**
	 * The newest count medalings of this medal in the class; count -1 means all.
	 */
	public static List<Medaling> getMedalingsByClassUserIdAndMedalId(String classUserId, String medalId, int count) {
		QueryBuilder builder = new QueryBuilder()
				.addEquals("class_user_id", classUserId)
				.addEquals("medal_id", medalId)
				.addDescendOrderBy("create_at")
				.setLimit(count);
		return getAll(Medaling.class, builder);
	}

	/**
	 * The newest page of the student's medalings of this medal.
	 */
	public static List<Medaling> getMedalingsByUserIdAndMedalId(String userId, String medalId) {
		return getMedalingsByUserIdAndMedalId(userId, medalId, 0);
	}

	/**
	 * The page of the student's medalings older than until (epoch ms); until 0 means from the
	 * newest.
	 */
	public static List<Medaling> getMedalingsByUserIdAndMedalId(String userId, String medalId, long until) {
		QueryBuilder builder = new QueryBuilder()
				.addEquals("user_id", userId)
				.addEquals("medal_id", medalId);
		if (until > 0) {
			builder.addLessThan("create_at", until);
		}
		builder.addDescendOrderBy("create_at").setLimit(PAGE_SIZE);
		return getAll(Medaling.class, builder);
	}
}
