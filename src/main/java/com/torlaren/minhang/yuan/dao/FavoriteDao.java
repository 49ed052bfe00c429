package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.Favorite;

/**
 * Notes the current account has marked as favourite, by note id.
 */
public class FavoriteDao extends AbstractDao {

	public static boolean isFavorite(String noteId) {
		QueryBuilder builder = new QueryBuilder().addEquals("note_id", noteId);
		return countRows(Favorite.class, builder) > 0;
	}

	/**
	 * Adds the note once; a note already marked is left as it is.
	 */
	public static void insert(String noteId) {
		if (noteId == null || isFavorite(noteId)) return;
		Favorite favorite = new Favorite();
		favorite.noteId = noteId;
		insert(favorite);
	}

	public static void remove(String noteId) {
		if (noteId == null) return;
		QueryBuilder builder = new QueryBuilder().addEquals("note_id", noteId);
		deleteAllByQuery(Favorite.class, builder);
	}
}
