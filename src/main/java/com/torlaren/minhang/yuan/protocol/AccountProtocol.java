/*
 * Runs sign-in, sign-out and password-reset requests, all as POST, with a type code fixed by the
 * factory methods choosing URL, params and reply handling. A successful sign-in replaces the
 * stored account, records the first-sign-in flag and login preferences, fetches the profile and
 * starts the push alarm. Sign-out logs off locally even when the server call fails, and error
 * replies are mapped to account-specific codes.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.NotificationUtil;
import com.torlaren.minhang.yuan.util.SpfUtil;

import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class AccountProtocol extends JSONProtocol {
	
	private static final String SIGNIN_URL = "signin";
	private static final String SIGNOUT_URL = "s/signout";
	private static final String RESET_PASSWORD_URL = "reset";

	
	/**
	 * The type code drives getURL, getParams and handleJson.
	 */
	private static final int TYPE_SIGN_IN = 1;
	private static final int TYPE_SIGN_OUT = 2;
	private static final int TYPE_RESET_PASSWORD = 3;
	
	private String mLoginName;
	private String mPwd;
	private int type;
	private SpfUtil sft;
	
	public static AccountProtocol signIn(String loginName, String passwd) {
		return new AccountProtocol(loginName, passwd);
	}
	
	public static AccountProtocol signOut() {
		return new AccountProtocol();
	}

	public static AccountProtocol resetPassword(String email) {
		return new AccountProtocol(email);
	}

	private AccountProtocol(String loginName, String passwd) {
		this.mLoginName = loginName;
		this.mPwd = passwd;
		this.type = TYPE_SIGN_IN;
		method = Method.POST;
	}
	/**
	 * Sign-out sends no params, since getParams adds none for this type.
	 */
	private AccountProtocol() {
		type = TYPE_SIGN_OUT;
		method = Method.POST;
	}

	/**
	 * The email is kept in mLoginName and sent as "email".
	 */
	private AccountProtocol(String email) {
		this.type = TYPE_RESET_PASSWORD;
		mLoginName = email;
		method = Method.POST;
	}

	@Override
	protected void handleJson(JSONObject json) throws Exception {
		JSONObject data = json.optJSONObject("data");
		if (type == TYPE_SIGN_OUT) {
			Account.logoff();
		}else if(type == TYPE_RESET_PASSWORD){
			//nothing to do
		}else {//sign in
			String userid = data.optString("userId");
			String token = data.optString("token");
			// The old account is read before the new one is written, so its token can be compared
			// after the profile fetch.
			Account oldAcc = AccountDao.getAccountByUserId(userid);
			
			Account account = new Account();
			account.userid = userid;
			account.token = token;
			account.schoolId = data.optString("school");
			account.accountString = mLoginName;
			account.status = 1;
			AccountDao.resetAccount();
			AccountDao.updateAccount(account);
			
			boolean first = data.optBoolean("firstSignIn", false);

			DictionaryDao.setFirstTimeStatus(first);

			sft = new SpfUtil(HztApp.context, "com.torlaren.minhang.yuan.sigln");
			sft.putPrefs("com.torlaren.minhang.yuan.singln_userId_value", userid);
			sft.putPrefs("com.torlaren.minhang.yuan.singln_value", mLoginName);

			LogUtils.i("ACCOUNT Info", userid);
			
			// If the profile fetch fails and no profile is current, the account just saved is
			// deleted before rethrowing, so no account is left without a profile. The fetch
			// protocol is built after updateAccount, and every protocol reads the current account
			// when constructed.
			try {
				ProfileProtocol.getFetchProtocol().execute();
			}catch(Exception e) {
				if(null == ProfileDao.getCurrent())
					AccountDao.deleteAccountByUserId(userid);
				throw e;
			}
			// A matching token raises ACCOUNT_ALREADY_SIGNED_IN, but only after the account and
			// profile were already stored.
			if(oldAcc != null && oldAcc.token != null && oldAcc.token.equals(token)) {
				throw new HztException(HztException.ACCOUNT_ALREADY_SIGNED_IN);
			}
			checkCancel();
			
			HztApp.startPushAlarm();
		}
		// Sign-in and reset call getPush; sign-out stops the push alarm.
		if (type != TYPE_SIGN_OUT) {
			NotificationUtil.getPush();
		}else {
			HztApp.stopPushAlarm();
		}
	}
	
	@Override
	protected boolean handleError(int httpCode, int code, String msg)  throws Exception {
		int hztCode;
		if (httpCode == HttpStatus.SC_UNAUTHORIZED) {
			switch (code) {
			case 21:
				hztCode = HztException.ACCOUNT_EMAIL_NOT_BOUND;
				break;
			case 22:
				hztCode = HztException.ACCOUNT_MOBILE_NOT_BOUND;
				break;
			case 23:
				hztCode = HztException.ACCOUNT_NUMBER_NOT_EXIST;
				break;
			case 25:
				hztCode = HztException.ACCOUNT_DELETED;
				break;
			default:
				hztCode = HztException.ACCOUNT_LOGIN_NAME_AND_PASSWORD_NOT_MATCH;
				break;
			}
			throw new HztException(hztCode);
		}else if (httpCode == HttpStatus.SC_FORBIDDEN) {
			switch(code){
			case 26:
				throw new HztException(HztException.ACCOUNT_INCORRECT_CLIENT);
			case 27:
				throw new HztException(HztException.ACCOUNT_DISABLED_SCHOOL);
			default:
				return true;
			}
		}
		
		throw new HztException(HztException.ACCOUNT_LOGIN_NAME_AND_PASSWORD_NOT_MATCH);
	}

	@Override
	public void execute() throws Exception{
		try{
			checkCancel();
			super.execute();
		}catch(HztException e) {
			if(type == TYPE_SIGN_OUT) {
				Account.logoff();
			}else {
				throw e;
			}
		}
	}
	
	@Override
	protected String getURL() {
		String url;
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
		// An unknown type would yield the bare host.
		default:
			LogUtils.w("Warning: Wrong request type!");
			url = "";
		}
		return HztApp.SYSTEM_HOST + url;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		if (params == null)
			return;
		if (type == TYPE_SIGN_IN) {
			params.put("loginName", mLoginName);
			params.put("passwd", mPwd);
		} else if(type == TYPE_RESET_PASSWORD){
			params.put("email",mLoginName);
		}
	}

}
