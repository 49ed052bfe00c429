/*
 * Base entity: a @Column numeric identity that key() returns by default, plus an empty
 * buildSubFields() hook that subclasses override to fill derived fields.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;

import java.io.Serializable;

import org.json.JSONException;

public abstract class AbstractEntity implements Serializable {

	@Column
	public long identity;

	public AbstractEntity() {

	}

	public Object key() {
		return identity;
	}

	public void buildSubFields() throws JSONException {

	}
}
