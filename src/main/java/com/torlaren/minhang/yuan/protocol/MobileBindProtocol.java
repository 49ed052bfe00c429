/*
 * Sends SMS verification codes and submits them, either to bind a mobile number to the profile or
 * to verify a code for password reset. Whether a code is held selects sending versus verifying,
 * and the reset flag selects the endpoint pair; both shape getURL and getParams. Only verifying
 * requests parse the response, and then the stored profile mobile is updated. handleError turns
 * server error replies into HztException codes.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.exception.HztException;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * 绑定手机号
 */
public class MobileBindProtocol extends JSONProtocol {
    private static final String URL_SEND_VCODE = "s/me/vcode"; //发送验证码
    private static final String URL_BIND_MOBILE = "s/me/mobile"; //绑定手机号
    private static final String URL_RESET_PWD_VCODE = "reset/password/mobile/vcode"; 
    private static final String URL_RESET_PWD_VERIFY_VCODE = "reset/password/verify/vcode"; 
    
    private String mMobile;
    private String mCode;
    private boolean mIsResetPwd=false;
    
    private MobileBindProtocol(String mobile, String vcode) {
        this.mMobile = mobile;
        this.mCode = vcode;
    }
    
    /**
     * Reset-password constructor; a null code means send and a non-null code means verify.
     */
    private MobileBindProtocol(String mobile, boolean IsRestPwd ,String code) {
        this.mMobile = mobile;
        mIsResetPwd = IsRestPwd;
        this.mCode = code;
    }
    
    /**
     * Bind-flow send request: no code and the reset flag false.
     */
    private MobileBindProtocol(String mobile) {
        this(mobile, null);
    }
    
    public static MobileBindProtocol sendSMS(String mobile) {
        return new MobileBindProtocol(mobile);
    }
    
    public static MobileBindProtocol sendSMS(String mobile,boolean IsResetPwd) {
        
        return new MobileBindProtocol(mobile,IsResetPwd ,null);
    }
    public static MobileBindProtocol bindMobile(String mobile, String vcode) {
        return new MobileBindProtocol(mobile, vcode);
    }
    
    public static MobileBindProtocol verifyCode(String mobile,boolean IsResetPwd, String vcode) {
        return new MobileBindProtocol(mobile, IsResetPwd,vcode);
    }
    
    @Override
    protected void handleResponse(InputStream input) throws Exception {
        if (mCode != null)//验证验证码 
            super.handleResponse(input);
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        // This also runs for reset verification, since only the presence of a code is checked.
        if (mCode != null) {
        	//绑定手机后更新手机号
            ProfileDao.updateMobile(mMobile);
        }
    }

    @Override
    protected String getURL() {
        String subUrl;
        if (mCode == null) {//发验证码
        	if (mIsResetPwd) {
                subUrl = URL_RESET_PWD_VCODE;
			} else {
				subUrl = URL_SEND_VCODE;
        	}
        } else {
        	if (mIsResetPwd) {
                subUrl = URL_RESET_PWD_VERIFY_VCODE;
			} else {
				subUrl = URL_BIND_MOBILE;
        	}
        }
        return HztApp.SYSTEM_HOST + subUrl;
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        // The mobile is always sent; vcode is sent only when verifying.
        params.put("mobile", mMobile);
        if (mCode != null)
            params.put("vcode", mCode);
    }

    @Override
    protected boolean handleError(int httpCode, int code, String msg) throws Exception {
        // A 403 means the number is already bound. Any other status except 400 is reported as an
        // invalid number, so only 400 replies reach the code switch.
        if (httpCode == HttpStatus.SC_FORBIDDEN) {
            throw new HztException(HztException.MOBILE_ERROR_MOBILE_BINDED);
        }

        if (httpCode != HttpStatus.SC_BAD_REQUEST) {
            throw new HztException(HztException.MOBILE_ERROR_MOBILE_INVALID);
        }

        switch (code) {
        case 11:
            throw new HztException(HztException.MOBILE_ERROR_MOBILE_REQUIRED);
        case 12:
            throw new HztException(HztException.MOBILE_ERROR_MOBILE_INVALID);
        /*验证码过期*/
        case 21://验证码已经过期，请重新发送验证码
            throw new HztException(20012);
        case 22: //验证码错误
            throw new HztException(HztException.MOBILE_ERROR_VCODE_INVALID);
        case 23: //操作过于频繁
            throw new HztException(20014);
        default:
            break;
        }
        
        // A 400 with a code not listed above throws nothing and returns true.
        return true;
    }
    
}
