package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.Medal;

public class MedalDao extends AbstractDao {

	public static Medal getMedalById(String medalId) {
		QueryBuilder builder = new QueryBuilder().addEquals("id", medalId);
		return getObject(Medal.class, builder);
	}

	public static boolean exists(String medalId) {
		QueryBuilder builder = new QueryBuilder().addEquals("id", medalId);
		return countRows(Medal.class, builder) > 0;
	}
}
