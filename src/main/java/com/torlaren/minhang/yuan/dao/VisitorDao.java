/*
 * Reads and deletes visitor rows by note id. getVisitorsByNoteId returns only rows whose identity
 * exceeds the given one, in identity order, so passing the last identity seen pages forward
 * through newer visitors.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.Visitor;

import java.util.List;

public class VisitorDao extends AbstractDao{
	
	public static List<Visitor> getVisitorsByNoteId(String note_id,long identity){
		QueryBuilder builder = new QueryBuilder()
			.addEquals("note_id", note_id)
			.addGreaterThan("identity", identity)
			.addAscendOrderBy("identity");
		return getAll(Visitor.class, builder);
	}
	
	/**
	 * Matches on both the note id and the user id.
	 */
	public static Visitor getVisitorsByNoteIdUserId(String note_id,String user_id){
		QueryBuilder builder = new QueryBuilder()
			.addEquals("note_id", note_id)
			.addEquals("user_id", user_id);
		return getObject(Visitor.class, builder);
	}
	
	public static void deleteVisitorsByNoteId(String note_id){
		QueryBuilder builder = new QueryBuilder()
			.addEquals("note_id", note_id);
		deleteAllByQuery(Visitor.class, builder);
	}
}
