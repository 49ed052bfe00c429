/*
 * Entity tied to the signed-in user: each instance sets accountIdentity when it is constructed,
 * from the current user id and school id.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.dao.AccountDao;

public class AbstractUserSpecEntity extends AbstractEntity {

	public static final String ACCOUNT_IDENTITY_COLUMN = "account_identity";

	@Column
	public String accountIdentity;

	/**
	 * Joins the two ids with an underscore, so user "u7" at school "s2" gives "u7_s2".
	 */
	public static String buildAccountIdentity() {
		return AccountDao.getCurrentUserId() + "_" + AccountDao.getCurrentSchoolId();
	}

	protected AbstractUserSpecEntity() {
		this.accountIdentity = buildAccountIdentity();
	}

}
