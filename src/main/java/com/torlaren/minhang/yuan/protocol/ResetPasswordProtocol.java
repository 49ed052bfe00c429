/*
 * Sends a POST with no parameters to reset a given user's password, and does nothing with the
 * response JSON.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;

import java.util.Map;

import org.json.JSONObject;

public class ResetPasswordProtocol extends JSONProtocol{
	private static final String URL = "s/y/user/%s/password/reset";
	private String mUserId;
	private ResetPasswordProtocol(String userId) {

		mUserId = userId;
		method = Method.POST;
	}

	public static ResetPasswordProtocol sendResetProtocol(String userId) {
		return new ResetPasswordProtocol(userId);
	}

	@Override
	protected void getParams(Map<String, Object> params) {

	}

	@Override
	protected void handleJson(JSONObject json) throws Exception {

	}

	@Override
	protected String getURL() {
		String url = null;
		StringBuffer sb = new StringBuffer();
		// The id is put into the path: an id of "42" gives "s/y/user/42/password/reset", which is
		// appended to `SYSTEM_HOST`.
		if (mUserId != null) {
			url = String.format(URL, mUserId);
		}
		return HztApp.SYSTEM_HOST + url;
	}

}
