/*
 * Builds the server requests that register or drop a push channel for a user. Instances come only
 * from the two static factories, and both build Baidu-type requests. The protocol type chosen at
 * construction sets the HTTP method, the URL and which parameters are sent. For non-kpush types
 * the response body is not read.
 */
package com.torlaren.minhang.yuan.util.push;

import android.util.Log;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.protocol.AbstractProtocol;
import com.torlaren.minhang.yuan.protocol.JSONProtocol;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

public class PushSigninProtocol extends JSONProtocol {
	private static final String TYPE_BDPUSH = "baidu";
	private static final String TYPE_JPUSH = "jpush";
	private static final String TYPE_KPUSH = "kpush";
	private String host;
	private int port;

	private static final int PROTOCOL_TYPE_SIGN_IN = 1;
	private static final int PROTOCOL_TYPE_SIGN_OUT = 2;
	private int mProtocolType = 0;

	private static final String URL_SIGN_IN = "s/push/signin";
	private static final String URL_SIGN_OUT = "push/signout";
	private String mPushType = null;
	private String mToken = null;
	
	private String mBdChannelId;
	private String mBdUserId;
	private String mUserId;
	private String mTagString;

	/**
	 * Sign-in requests use POST. Every other type, which here means sign-out, uses DELETE and
	 * turns off needAuth.
	 */
	private PushSigninProtocol(int type, String pushType, String bdChannelId, String bdUserId, String userId, String jsonTagString) {
		mProtocolType = type;
		mPushType = pushType;
		mBdChannelId = bdChannelId;
		mBdUserId = bdUserId;
		mUserId = userId;
		mTagString = jsonTagString;
		if (mProtocolType == PROTOCOL_TYPE_SIGN_IN) {
			this.method = AbstractProtocol.Method.POST;
		} else {
			this.method = AbstractProtocol.Method.DELETE;
			this.needAuth = false;
		}
	}

	@Override
	protected boolean isGetParamsForPostMethodOnly() {
		return false;
	}

	public static PushSigninProtocol getBDPush(String bdChannelId, String bdUserId, String jsonTagString) {
		LogUtils.e("DEBUGTAG", "Baidu Push Sign in: " + bdChannelId + " " + bdUserId);
		// The user id is null, so the sign-in carries no "u" parameter. The server gets only the
		// channel, the Baidu user and the tags.
		return new PushSigninProtocol(PROTOCOL_TYPE_SIGN_IN, TYPE_BDPUSH, bdChannelId, bdUserId, null, jsonTagString);
	}
	
	public static PushSigninProtocol getBDSignOut(String bdChannelId, String bdUserId, String oldUserId) {
		LogUtils.e("DEBUGTAG", "Baidu Push Sign out: " + oldUserId + " " + bdChannelId + " " + bdUserId);
		// Sign-out sends the old user id as "u" and no tags, so the server can drop that user's
		// binding to the channel.
		return new PushSigninProtocol(PROTOCOL_TYPE_SIGN_OUT, TYPE_BDPUSH, bdChannelId, bdUserId, oldUserId, null);
	}

	@Override
	protected String getURL() {
		// Returns null for a sign-out whose push type is not Baidu, and for any protocol type
		// other than 1 or 2.
		if (mProtocolType == PROTOCOL_TYPE_SIGN_IN) {
			return HztApp.SYSTEM_HOST + URL_SIGN_IN;
		} else if (mProtocolType == PROTOCOL_TYPE_SIGN_OUT && mPushType.equals(TYPE_BDPUSH)) {
			return HztApp.SYSTEM_HOST + URL_SIGN_OUT;
		} 
		return null;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		params.put("type", mPushType);
		if (mPushType.equals(TYPE_JPUSH)) {
			Log.e("hzt", "TYPE_JPUSH's mToken is " + mToken);
			params.put("ptoken", mToken);
		}
		else if(mPushType.equals(TYPE_BDPUSH)) {
			params.put("channelId", mBdChannelId);
			params.put("userId", mBdUserId);
			
			// An empty tag list serialized as "[]" has length 2, so it is still sent.
			if (mTagString != null && mTagString.length() > 0) {
				params.put("tag", mTagString);
			}
			
			if (mUserId != null) {
				params.put("u", mUserId);
			}
		}
	}

	@Override
	protected void handleJson(JSONObject obj) throws Exception {
		if (mPushType.equals(TYPE_KPUSH)) {
			JSONObject data = obj.getJSONObject("data");
			host = data.getString("host");
			port = data.getInt("port");
		}
		Log.e("qxf", "object:" + obj.toString());
		return;  
	}
	
	@Override
	protected void handleResponse(InputStream in) throws Exception {
		// Only kpush hands the stream to the JSON handling. Every other type returns without
		// reading the response.
		if (mPushType.equals(TYPE_KPUSH))
		{
			super.handleResponse(in);
		}
		else
		{
			return;
		}
	}
	public String getHost() {
		// host and port are filled only by handleJson for kpush responses, from data.host and
		// data.port.
		if(!mPushType.equals(TYPE_KPUSH)) {
			throw new UnsupportedOperationException("Only KPush needs to getHost()");
		}
		return host;
	}

	public int getPort() {
		if(!mPushType.equals(TYPE_KPUSH)) {
			throw new UnsupportedOperationException("Only KPush needs to getPort()");
		}
		return port;
	}

}
