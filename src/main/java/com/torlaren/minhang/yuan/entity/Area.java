/*
 * Administrative region row with a name, code, pcode and a level type (province, city or area).
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

/**
 * 省、直辖市、地级、县级行政区划
 * 
 */
@Table("arealocal")
public class Area extends AbstractEntity {
	/**
	 * Level codes run from 0 for a province down to 2 for an area.
	 */
	public static final int TYPE_PROVINCE = 0;
	public static final int TYPE_CITY = 1;
	public static final int TYPE_AREA = 2;

	@Column
	public String name;

	@Column
	public String code;

	@Column
	public String pcode;

	/**
	 * @see Area#TYPE_PROVINCE
	 * @see Area#TYPE_CITY
	 * @see Area#TYPE_AREA
	 */
	@Column
	public int type;

}
