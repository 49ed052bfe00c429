/*
 * Login account entity whose static and instance operations move the app between signed-in states.
 * logoff() reads the current account before deactivate() resets it, then clears that account's
 * token and the unpublished drafts. activate() marks this account active, saves it and starts the
 * background services. switchSchool() replaces the credentials and school id, stops publishing and
 * saves.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.services.PublishService;
import com.torlaren.minhang.yuan.util.NotificationUtil;
import com.torlaren.minhang.yuan.util.push.AbstractPushManager;

/**
 * 用户登录帐号类
 */
@Table("account")
public class Account extends AbstractEntity {

	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_UNACTIVE = 0;

	public Account() {
		this.userid = "";
		this.token = "";
	}

	public Account(String userid, String token) {
		this.userid = userid;
		this.token = token;
	}

	public Account(String userid, String token, String accountString) {
		this.userid = userid;
		this.token = token;
		this.accountString = accountString;

		// An account built from a full account string starts inactive until activate() is called.
		status = STATUS_UNACTIVE;
	}

	/**
	 * 当前用户登录时的帐号ID；当前用户切换后切换后的帐号ID
	 */
	@Column
	public String userid;

	/**
	 * 当前用户登录时的token；当前用户切换后切换后的token
	 */
	@Column
	public String token;

	@Column
	public String accountString;

	public boolean isDemo() {
		return false;
	}

	/*
	 * used for switch school.
	 */
	@Column
	public String schoolId;

	/**
	 * @see Account#STATUS_ACTIVE
	 * @see Account#STATUS_UNACTIVE
	 */
	@Column
	public int status;

	/**
	 * Deactivates, then cleans the token of the account that was current and discards unpublished
	 * drafts.
	 */
	public static void logoff() {
		// Captured before deactivate() resets the current account, so the token cleanup targets
		// the account that was current before the reset.
		Account current = AccountDao.getCurrent();
		deactivate();
		AccountDao.cleanAccountToken(current);
		PublishService.cleanDrafts();
	}

	/**
	 * Clears the push user, resets the current account, stops the publish service and cancels all
	 * notifications; the stored token is left to the caller.
	 */
	public static void deactivate() {
		AbstractPushManager.setCurrentUser("");
		AccountDao.resetAccount();

		HztApp.stopPublishService();

		NotificationUtil.cancelAll();
	}

	/**
	 * Status is set before updateAccount so the saved row is already marked active when the
	 * background services start.
	 */
	public void activate() {
		this.status = STATUS_ACTIVE;

		AccountDao.updateAccount(this);

		HztApp.startAllBackgroundServices();
	}

	public void switchSchool(String userid, String token, String schoolString) {
		this.userid = userid;
		this.token = token;
		this.schoolId = schoolString;

		HztApp.stopPublishService();

		AccountDao.update(this);
	}
}
