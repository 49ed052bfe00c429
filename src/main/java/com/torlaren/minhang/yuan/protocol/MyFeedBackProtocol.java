/*
 * Posts a user's feedback text, with email and mobile, to the feedback endpoint as POST under the
 * keys content, email and mobile. The response's data object is read but nothing is kept.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 有任何问题，建议，反馈。
 */

public class MyFeedBackProtocol extends JSONProtocol {
	
	private static final String FEEDBACK_URL = "s/feedback/create";
	
	private int type;
	private String mContent;
	private String mEail;
	private String mPhone;
	
	public static MyFeedBackProtocol feedback(String content, String email, String phone){ 
		return new MyFeedBackProtocol(content, email, phone);
	}

	private MyFeedBackProtocol(String content, String email, String phone){
		mContent = content;
		mEail = email;
		mPhone = phone;
		method = Method.POST;
	}
	
	
	@Override
	protected void handleJson(JSONObject object) throws Exception {
			object.optJSONObject("data");
	}
	/**
	 * Checks for cancellation before the request starts, then runs the parent's execute.
	 */
	@Override
	public void execute() throws Exception {
		checkCancel();
		super.execute();
	}
	
	@Override
	protected String getURL() {
		StringBuffer url=new StringBuffer();
			url.append(FEEDBACK_URL);
		// The full URL is written to the error log on every request.
		LogUtils.e(HztApp.SYSTEM_HOST + url.toString());
		return HztApp.SYSTEM_HOST + url.toString();
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// A null map gets no fields.
		if (params != null) {
			params.put("content", mContent);
			params.put("email", mEail);
			params.put("mobile", mPhone);
		}
	}

}
