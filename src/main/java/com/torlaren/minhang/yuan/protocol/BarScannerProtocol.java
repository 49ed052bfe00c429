/*
 * Sends QR-code login requests as GET calls: report a scanned code by uuid, confirm the login for
 * a login name, or cancel it. The factories fix the type, and getURL puts the uuid and login name
 * into the query string. handleError turns 401 and 403 replies into HztException codes, and a
 * successful response produces no stored result.
 */
package com.torlaren.minhang.yuan.protocol;

import android.util.Log;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.SpfUtil;

import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class BarScannerProtocol extends JSONProtocol{
	
	// PC扫码专用接口
	private static final String SCANNER_URL = "app/qrcode/app/scan";
	// 手机授权登录接口
	private static final String SCANNER_CONFIRM_URL = "app/qrcode/app/confirm";
	// PC取消扫码登录接口
	private static final String SCANNER_CANCEL_URL = "app/qrcode/app/cancel";

	/**
	 * Cancel callers pass the type value themselves; 2 selects the cancel URL, and any value
	 * outside 0 to 2 makes getURL log a warning and return only the host.
	 */
	private static final int SCANNER = 0;
	private static final int SCANNER_CONFIRM = 1;
	private static final int SCANNER_CANCEL = 2;

	private String uuid;
	private int type;
	private String mLoginName;
	private SpfUtil sft;

	public static BarScannerProtocol scanner(String uuid) {
		Log.e("qxf", "scanner：" + uuid);
		return new BarScannerProtocol(uuid);
	}

	public static BarScannerProtocol confirm(String loginNo, String uuid) {
		return new BarScannerProtocol(loginNo, uuid);
	}

	public static BarScannerProtocol cancel(String uuid, int type) {
		return new BarScannerProtocol(uuid,type);
	}

	public static BarScannerProtocol resetPassword(String email){
		return new BarScannerProtocol(email);
	}

	private BarScannerProtocol(String loginNo, String uuid) {
		this.mLoginName = loginNo;
		this.uuid = uuid;
		this.type = SCANNER_CONFIRM;
		method = Method.GET;
	}
	
	private BarScannerProtocol() {
		method = Method.GET;
	}

	// 扫码
	private BarScannerProtocol(String uuid) {
		this.uuid = uuid;
		this.type = SCANNER;
		method = Method.GET;
	}
	
	// 取消二维码
	private BarScannerProtocol(String uuid, int type) {
		this.uuid = uuid;
		this.type = type;
		method = Method.GET;
	}

	@Override
	protected void handleJson(JSONObject object) throws Exception {
		// The data object is read but not kept.
		object.optJSONObject("data");
	}

	@Override
	protected boolean handleError(int httpCode, int code, String msg) throws Exception{
		// For 401, codes 21, 22, 23 and 25 map to specific account errors, and every other code
		// maps to the login name and password mismatch.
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
		}else if (httpCode == HttpStatus.SC_FORBIDDEN) {
			// For 403, codes 26 and 27 throw, and every other code returns true.
			switch (code) {
			case 26:
				throw new HztException(HztException.ACCOUNT_INCORRECT_CLIENT);
			case 27:
				throw new HztException(HztException.ACCOUNT_DISABLED_SCHOOL);
			default:
				return true;
			}
			
		}else{
			// Every other HTTP status throws the login name and password mismatch.
			throw new HztException(HztException.ACCOUNT_LOGIN_NAME_AND_PASSWORD_NOT_MATCH);
		}
	}
	
	@Override
	public void execute() throws Exception {
		try {
			// checkCancel is called before the request is sent; the catch rethrows the exception
			// unchanged.
			checkCancel();
			super.execute();
		} catch (HztException e) {
			throw e;
		}
	}

	@Override
	protected String getURL() {
		String url = "";
		Log.e("qxf", "URL" + "Uuid:" + uuid + "type:" + type);
		switch (type) {
		case SCANNER:
			url = SCANNER_URL + "?uuid=" + uuid;
			break;
		case SCANNER_CONFIRM:
			// Only the confirm URL carries the login name along with the uuid.
			url = SCANNER_CONFIRM_URL + "?loginNo=" + mLoginName + "&uuid="+ uuid;
			break;
		case SCANNER_CANCEL:
			url = SCANNER_CANCEL_URL + "?uuid=" + uuid;
			break;
		default:
			LogUtils.w("Warning: Wrong request type!");
			break;
		}
		Log.e("qxf", "URL:" + HztApp.SYSTEM_HOST + url);
		return HztApp.SYSTEM_HOST + url;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// Scan and confirm add entries to the map, and cancel adds none.
		if (params != null) {
			if (type == SCANNER) {
				params.put("loginName", mLoginName);
				params.put("passwd", uuid);
			}else if (type == SCANNER_CONFIRM) {
				params.put("email", mLoginName);
			}
		}
	}

}
