/*
 * Plain holder of an application's id, applying user id and target id.
 */
package com.torlaren.minhang.yuan.entity;

public class Apply extends AbstractEntity {

	public String id;
	public String userId;
	public String targetId;

}
