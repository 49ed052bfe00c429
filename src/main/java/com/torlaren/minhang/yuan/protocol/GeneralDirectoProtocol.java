/*
 * Sends sign-in, sign-out and password-reset requests and applies their results to the local
 * account state. A static factory picks the type, which then decides the URL, the parameters and
 * how the reply is handled. A successful sign-in replaces the stored account, saves the login name
 * and user id in shared preferences, fetches the profile and starts the push alarm; sign-out logs
 * the account off and stops the alarm. Server errors become account-specific exceptions, and a
 * failed sign-out still logs off locally.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.NotificationUtil;
import com.torlaren.minhang.yuan.util.SpfUtil;

import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class GeneralDirectoProtocol extends JSONProtocol {
	private String mLoginName;
	private String mPwd;
	private int type;
	private static final int TYPE_SIGN_IN = 0x1;
	private static final int TYPE_SIGN_OUT = 0x2;
	private static final int TYPE_RESET_PASSWORD = 0x3;
	private static final String SIGNIN_URL = "signin";
	private static final String SIGNOUT_URL = "s/signout";
	private static final String RESET_PASSWORD_URL = "reset";

	private SpfUtil spfUtil;

	public static GeneralDirectoProtocol signIn(String loginName, String passwd) {
		return new GeneralDirectoProtocol(loginName, passwd);
	}

	public static GeneralDirectoProtocol signOut() {
		return new GeneralDirectoProtocol();
	}

	public static GeneralDirectoProtocol resetPassword(String email) {
		return new GeneralDirectoProtocol(email);
	}

	private GeneralDirectoProtocol(String loginName, String passwd) {
		this.mLoginName = loginName;
		this.mPwd = passwd;
		type = TYPE_SIGN_IN;
		method = Method.POST;
	}

	private GeneralDirectoProtocol() {
		type = TYPE_SIGN_OUT;
		method = Method.POST;
	}

	private GeneralDirectoProtocol(String email) {
		this.type = TYPE_RESET_PASSWORD;
		// The email is kept in mLoginName, which getParams sends as the email field for this type.
		this.mLoginName = email;
		this.method = Method.POST;
	}

	@Override
	protected void handleJson(JSONObject object) throws Exception {
		final JSONObject data = object.optJSONObject("data");
		if (type == TYPE_SIGN_OUT) {
			Account.logoff();
		} else if (type == TYPE_RESET_PASSWORD) {
			// nothing to store for a password reset
		} else {
			String userid = data.optString("userId");
			String token = data.optString("token");
			// The previous account is read before resetAccount clears the stored one, so its token
			// can still be compared with the new token further down.
			Account oldAcc = AccountDao.getAccountByUserId(userid);
			Account account = new Account();
			account.userid = userid;
			account.token = token;
			account.schoolId = data.optString("school");
			account.accountString = mLoginName;
			account.status = 1;

			AccountDao.resetAccount();
			AccountDao.updateAccount(account);

			// Defaults to false when the server omits firstSignIn.
			boolean first = data.optBoolean("firstSignIn", false);
			DictionaryDao.setFirstTimeStatus(first);

			spfUtil= new SpfUtil(HztApp.context, "com.torlaren.minhang.yuan.sigln");
			spfUtil.putPrefs("com.torlaren.minhang.yuan.singln_userId_value", userid);
			spfUtil.putPrefs("com.torlaren.minhang.yuan.singln_value", mLoginName);
			
			LogUtils.i("ACCOUNT Info", userid);
			// need to fetch profile after signin.
			try {
				// If the profile fetch fails and no profile exists locally, the account just
				// stored is deleted so the app is not left signed in without a profile. The
				// original exception is then rethrown.
				ProfileProtocol.getFetchProtocol().execute();
			} catch (Exception e) {
				Profile profile = ProfileDao.getCurrent();
				if (profile == null) {
					AccountDao.deleteAccountByUserId(userid);
				}
				throw e;
			}
			
			// This check runs only after the new account and profile are stored. When the server
			// returns the same token that the old account held, an already-signed-in error is
			// thrown and the push alarm is not started.
			if (oldAcc != null && oldAcc.token != null
					&& oldAcc.token.equals(token)) {
				throw new HztException(HztException.ACCOUNT_ALREADY_SIGNED_IN);
			}
			
			// The push alarm is started only after checkCancel returns.
			checkCancel();
			HztApp.startPushAlarm();
		}

		// Sign-in and password reset both request push notifications; only sign-out stops the
		// alarm.
		if (type != TYPE_SIGN_OUT) {
			NotificationUtil.getPush();
		} else {
			HztApp.stopPushAlarm();
		}
	}

	@Override
	protected boolean handleError(int httpCode, int code, String msg)
			throws Exception {
		// Every 401 throws: codes 21, 22, 23 and 25 map to their own exceptions, and any other
		// code maps to a name/password mismatch. A 403 with code 26 or 27 throws, any other 403
		// returns true, and every other status throws the mismatch error.
		if (httpCode == HttpStatus.SC_UNAUTHORIZED) {
			switch (code) {
			case 21:
				throw new HztException(HztException.ACCOUNT_EMAIL_NOT_BOUND);
			case 22:
				throw new HztException(HztException.ACCOUNT_MOBILE_NOT_BOUND);
			case 23:
				throw new HztException(HztException.ACCOUNT_NUMBER_NOT_EXIST);
			case 25:
				throw new HztException(HztException.ACCOUNT_DELETED);
			default:
				throw new HztException(HztException.ACCOUNT_LOGIN_NAME_AND_PASSWORD_NOT_MATCH);
			}
		} else if (httpCode == HttpStatus.SC_FORBIDDEN) {
			switch (code) {
			case 26:
				throw new HztException(HztException.ACCOUNT_INCORRECT_CLIENT);
			case 27:
				throw new HztException(HztException.ACCOUNT_DISABLED_SCHOOL);
			default:
				return true;
			}
		} else {
			throw new HztException(HztException.ACCOUNT_LOGIN_NAME_AND_PASSWORD_NOT_MATCH);
		}
	}

	@Override
	public void execute() throws Exception {
		try {
			checkCancel();
			super.execute();
		} catch (HztException e) {
			// A failing sign-out still logs the account off locally and the error is swallowed;
			// the other types rethrow it.
			if (type == TYPE_SIGN_OUT) {
				Account.logoff();
			} else {
				throw e;
			}
		}
	}

	@Override
	protected String getURL() {
		String url = "";
		switch (type) {
		case TYPE_SIGN_IN:
			url = SIGNIN_URL;
			break;
		case TYPE_SIGN_OUT:
			url = SIGNOUT_URL;
			break;
		case TYPE_RESET_PASSWORD:
			url = RESET_PASSWORD_URL;
			break;
		default:
			LogUtils.w("Warning: Wrong request type!");
			break;
		}
		// An unknown type only logs a warning and yields the bare host.
		return HztApp.SYSTEM_HOST + url;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		if (params != null) {
			if (type == TYPE_SIGN_IN) {
				params.put("loginName", mLoginName);
				params.put("passwd", mPwd);
			} else if (type == TYPE_RESET_PASSWORD) {
				params.put("email", mLoginName);
			}
		}
	}
}
