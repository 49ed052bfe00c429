/*
 * Photo album value object without column annotations, ordered by its numeric type.
 */
package com.torlaren.minhang.yuan.entity;

import java.util.Calendar;

public class Album extends AbstractEntity implements Comparable<Album> {
	public static final int TYPE_ICON = 0;
	public static final int TYPE_COVER = 1;
	public static final int TYPE_DEFAULT = 2;
	public static final int TYPE_CUSTOM = 3;

	public String id;

	public String name;

	public String desc;

	public String owner;

	public String url;

	public int count;

	public int type;

	public Calendar createAt;

	public Calendar lastModified;

	@Override
	public int compareTo(Album another) {
		// Sorts ascending by type, so TYPE_ICON (0) comes before TYPE_COVER (1) and TYPE_CUSTOM
		// (3); equal types compare as 0.
		return type < another.type ? -1 : (type == another.type ? 0 : 1);
	}
}
