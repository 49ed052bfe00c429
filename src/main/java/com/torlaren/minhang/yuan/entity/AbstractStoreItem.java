/*
 * Store item entity: @Column fields for type, store, external id, a fracture flag and five float
 * properties, with description() building a one-line summary.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;

public class AbstractStoreItem extends AbstractEntity {

	@Column
	public int itemType;

	@Column
	public String combinId;

	@Column
	public long storeId;

	@Column
	public String extId;

	@Column
	public boolean isFractureItem;

	@Column
	public float prop0;

	@Column
	public float prop1;

	@Column
	public float prop2;

	@Column
	public float prop3;

	@Column
	public float prop4;

	/**
	 * Example: combinId "a1", itemType 2 and isFractureItem false give "combinId: a1 itemType: 2
	 * isFracture: false".
	 */
	public String description() {
		return "combinId: " + combinId + " itemType: " + itemType + " isFracture: " + isFractureItem;
	}
}
