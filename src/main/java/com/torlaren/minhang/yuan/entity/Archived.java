/*
 * Entity for the archived table, holding a single year string column.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

@Table("archived")
public class Archived extends AbstractEntity {

	@Column
	public String year;
}
