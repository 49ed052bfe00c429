/*
 * Handles security-question and password requests: listing system or per-user questions by GET,
 * and reading or setting one's own answers, verifying answers, resetting a password by answers or
 * SMS code, and changing a password by POST. Factory methods fix the type and method.
 * quesAndAnswers is both the answer input for getParams and the list handleJson appends results
 * to, read back through getQuesListResult. Password resets sign the returned account in and fetch
 * its profile.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.util.LogUtils;

import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountSecurityProtocol extends JSONProtocol{
	private static final String GET_SYS_SEU_QS_URL = "security/questions";
	private static final String GET_ME_SEU_QS_URL = "s/security/me/questions";
	private static final String SET_ME_SEU_QS_URL = "s/security/me/questions/change";
	private static final String VERIFY_AND_SET_SEU_QS_URL = "security/questions/verify";
	private static final String RESET_PWD_BY_SEU_QS_URL = "security/questions/password/reset";
	private static final String RESET_PWD_URL = "s/security/me/password/change";
	private static final String GET_USER_SE_QUESTIONS_URL = "security/user/questions";
	private static final String RESET_PWD_BY_MOBILE_CODE = "mobile/reset/password";
	
	private static final int TYPE_GET_SYS_SEU_QS = 0;
	private static final int TYPE_GET_ME_SEU_QS = 1;
	private static final int TYPE_SET_ME_SEU_QS = 2;
	/**
	 * A count, not a type code: getParams copies exactly this many entries from the list, even
	 * though its value equals TYPE_VERITY_SYS_SEU_QS.
	 */
	public static final int SECURITY_QUESTION_COUNT = 3;
	private static final int TYPE_VERITY_SYS_SEU_QS = 3;
	private static final int TYPE_SET_PWD_BY_QS = 4;
	private static final int TYPE_CHANGE_PWD = 5;
	private static final int TYPE_GET_USER_SE_QU = 6;
	private static final int TYPE_SET_PWD_BY_CODE = 7;
	
	private String pwd;
	private String email;
	private int type;
	private String mCode;
	
	private String oldPwd;

	/**
	 * Replaced by the caller's list in the POST constructor; the GET constructor keeps this empty
	 * list for results.
	 */
	private List<String> quesAndAnswers = new ArrayList<String>();

	/**
	 * The GET constructor sends no params, because the base collects params only for POST.
	 */
	private AccountSecurityProtocol(int type,String email) {
		method = Method.GET;
		this.type = type;
		this.email = email;
	}
	
	/**
	 * The mobile number is kept in the email field and sent as "mobile".
	 */
	private AccountSecurityProtocol(int type, String mobile, String code ,String password) {
		method = Method.POST;
		this.type = type;
		this.email = mobile;
		this.pwd = password;
		this.mCode = code;
	}
	
	private AccountSecurityProtocol(int type, String loginName, String passwd, List<String> qa) {
		method = Method.POST;
		this.type = type;
		this.email = loginName;
		this.pwd = passwd;
		this.quesAndAnswers = qa;
	}
	
	private AccountSecurityProtocol(String oldPwd,String pwd) {
		method = Method.POST;
		this.type = TYPE_CHANGE_PWD;
		this.pwd = pwd;
		this.oldPwd = oldPwd;
	}
	
	public static AccountSecurityProtocol getSysSecurityQuestions(){
		return new AccountSecurityProtocol(TYPE_GET_SYS_SEU_QS,null);
	}
	
	/**
	 * Reading one's own questions needs the password, so it goes by POST with an empty answer
	 * list.
	 */
	public static AccountSecurityProtocol getMeSecurityQuestions(String pwd){
		return new AccountSecurityProtocol(TYPE_GET_ME_SEU_QS,null,pwd,new ArrayList<String>());
	}
	
	public static AccountSecurityProtocol setMeSecurityQuestions(String password,List<String> qa){
		return new AccountSecurityProtocol(TYPE_SET_ME_SEU_QS,null,password,qa);
	}
	
	public static AccountSecurityProtocol verifySecurityQuestions(String email,List<String> qa) {
		return new AccountSecurityProtocol(TYPE_VERITY_SYS_SEU_QS,email,null,qa);
	}
	
	public static AccountSecurityProtocol resetPwdBySecurityQuestions(String email,String password,List<String> qa) {
		return new AccountSecurityProtocol(TYPE_SET_PWD_BY_QS,email,password,qa);
	}
	
	public static AccountSecurityProtocol resetPwdByMobileCode(String phone,String code, String password) {
		return new AccountSecurityProtocol(TYPE_SET_PWD_BY_CODE,phone,code,password);
	}
	
	public static AccountSecurityProtocol changePwd(String oldPwd,String pwd) {
		return new AccountSecurityProtocol(oldPwd,pwd);
	}
	
	public static AccountSecurityProtocol getUserQuestions(String email) {
		return new AccountSecurityProtocol(TYPE_GET_USER_SE_QU, email);
	}

	@Override
	protected String getURL() {
		String subUrl = null;
		switch (type) {
		case TYPE_GET_SYS_SEU_QS:
			subUrl = GET_SYS_SEU_QS_URL;
			break;
		case TYPE_GET_ME_SEU_QS:
			subUrl = GET_ME_SEU_QS_URL;
			break;
		case TYPE_SET_ME_SEU_QS:
			subUrl = SET_ME_SEU_QS_URL;
			break;
		case TYPE_VERITY_SYS_SEU_QS:
			subUrl = VERIFY_AND_SET_SEU_QS_URL;
			break;
		case TYPE_SET_PWD_BY_QS:
			subUrl = RESET_PWD_BY_SEU_QS_URL;
			break;
		case TYPE_CHANGE_PWD:
			subUrl = RESET_PWD_URL;
			break;
		case TYPE_GET_USER_SE_QU:
			// The login name goes into the query, URL-encoded, because GET requests carry no
			// params here.
			subUrl = GET_USER_SE_QUESTIONS_URL+"?loginName="+Uri.encode(email);
			break;
		case TYPE_SET_PWD_BY_CODE:
			subUrl = RESET_PWD_BY_MOBILE_CODE;
			break;
		}

		return HztApp.SYSTEM_HOST + subUrl;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		List<String> questStrs = new ArrayList<String>();
		// Copies the first three entries, so these types need a list of at least three, or
		// List.get throws. A list of four sends only its first three.
		if(type != TYPE_CHANGE_PWD && type != TYPE_GET_ME_SEU_QS && type != TYPE_SET_PWD_BY_CODE)
			for ( int i=0;i<SECURITY_QUESTION_COUNT;i++ ) {
				questStrs.add(quesAndAnswers.get(i));
			}
		
		switch (type) {
		case TYPE_VERITY_SYS_SEU_QS:
			params.put("loginName", email);
			break;
		case TYPE_GET_ME_SEU_QS:
		case TYPE_SET_ME_SEU_QS:
			params.put("password", pwd);
			break;
		case TYPE_SET_PWD_BY_QS:
			params.put("password", pwd);
			params.put("loginName", email);
			break;
		case TYPE_CHANGE_PWD:
			params.put("password", pwd);
			params.put("oldPassword", oldPwd);
			break;
		case TYPE_SET_PWD_BY_CODE:
			params.put("mobile", email);
			params.put("vcode", mCode);
			params.put("password", pwd);
		}
		
		// The SMS-code reset also gets "qa", an empty list, since the copy loop skipped that type.
		if(type != TYPE_CHANGE_PWD && type != TYPE_GET_ME_SEU_QS) {
			params.put("qa", questStrs);
		}
	
	}
	
	/**
	 * Returns the live list; for the set and verify types this is the caller's own list.
	 */
	public List<String> getQuesListResult(){
		return quesAndAnswers;
	}
	
	@Override
	protected void handleResponse(InputStream input)
			throws Exception {
		// Change-password and set-questions skip the parent's body handling. The first only drops
		// the stored initial password; the second refetches the profile.
		switch(type){
		case TYPE_CHANGE_PWD:
			HztApp.preferences.edit().remove("com.torlaren.minhang.init_password").commit();//更改了初始密码，删除存的初始密码
			break;
		case TYPE_SET_ME_SEU_QS:
			ProfileProtocol.getFetchProtocol().execute();
			break;
		default:
			super.handleResponse(input);
			break;
		}
	}
	
	@Override
	protected void handleJson(JSONObject json) throws Exception {
		if(type == TYPE_SET_ME_SEU_QS) {
			ProfileProtocol.getFetchProtocol().execute();
		}else if(type == TYPE_GET_SYS_SEU_QS || type == TYPE_GET_USER_SE_QU){
		
			// Each element of "data" is appended as a string after any entries already in the
			// list.
			JSONArray jArry = json.optJSONArray("data");
			int length = jArry.length();
			for (int i = 0; i < length; i++) {
				quesAndAnswers.add(jArry.optString(i));
			}
		}else if(type == TYPE_GET_ME_SEU_QS){
			JSONArray jArry = json.optJSONArray("data");

			int length = jArry.length();
			for (int i = 0; i < length; i++) {
				JSONObject jObj = jArry.optJSONObject(i);
				String question = jObj.optString("q");
				String answer = jObj.optString("a");
				// Question and answer are joined by a newline, e.g. {"q":"Pet?","a":"Cat"} becomes
				// "Pet?\nCat".
				quesAndAnswers.add(question+"\n"+answer);
			}
		}else if(type == TYPE_SET_PWD_BY_QS || type == TYPE_SET_PWD_BY_CODE) {
			JSONObject jObj = json.optJSONObject("data");
			
			Account account = new Account();
			account.userid = jObj.optString("userId");
			account.token = jObj.optString("token");
			// The profile fetch protocol is built after activate(), and each protocol reads the
			// current account for its auth string when constructed.
			account.activate();
			LogUtils.i("ACCOUNT Info", account.userid);
			
			// If the fetch fails with no current profile, the new account is deleted before
			// rethrowing.
			try {
				ProfileProtocol.getFetchProtocol().execute();
			}catch(Exception e) {
				if(null == ProfileDao.getCurrent())
					AccountDao.deleteAccountByUserId(account.userid);
				throw e;
			}
			// Checked once more before starting the push alarm.
			checkCancel();
			
			HztApp.startPushAlarm();
		}
		
	}
}
