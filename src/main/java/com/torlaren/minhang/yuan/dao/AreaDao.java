/*
 * Looks up Area rows by parent code, code and type through the raw-argument queries, so no account
 * filter is added.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.Area;

import java.util.List;

public class AreaDao extends AbstractDao {
	/**
	 * String.valueOf turns a null pcode into the text "null", which then matches only that
	 * literal.
	 */
	public static List<Area> getAreasBypCode(String pcode, int type) {
		List<Area> areas = getAll(Area.class, false, "pcode=? and type=?",
				new String[] { String.valueOf(pcode), String.valueOf(type) },
				null, null, null, null);

		return areas;
	}

	public static List<Area> getAreasBytype(int type) {
		List<Area> areas = getAll(Area.class, false, "type=?",
				new String[] { String.valueOf(type) },
				null, null, null, null);

		return areas;
	}

	public static Area getAreaByCode(String Code, int type) {
		return getObject(Area.class, "code=? and type=?",
				new String[] { String.valueOf(Code), String.valueOf(type) });
	}

	/**
	 * Without type, returns the first row with this code from any type.
	 */
	public static Area getAreaByCode(String Code) {
		return getObject(Area.class, "code=?",
				new String[] { String.valueOf(Code)});
	}
}
