/*
 * Unchecked exception that carries an integer code, a user-facing message kept apart from the
 * standard Throwable message, and a flag telling whether it should be reported. Codes come from
 * grouped numeric ranges (network 10000s, content 20000s, file 40000s, I/O 90000s and others) plus
 * raw HTTP status values, all stored in the same field. Constructors without a message fall back
 * to a generic string resource, which needs HztApp.context to be set. Constructors without a
 * report flag default it to true.
 */
package com.torlaren.minhang.yuan.exception;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.util.LogUtils;

public class HztException extends RuntimeException {

	/** Error code 10000 ~ 19999 for network related error */
	static public final int NETWORK_ERROR = 10000;
	
	static public final int UNKNOWN_NETWORK_ERROR = 10001;
	
	static public final int NETWORK_UNKNOWN_HOST_ERROR = 10002;
	
	static public final int SSL_CERT_ERROR = 10003;
	
	static public final int NETWORK_CONNECT_TIMEOUT_ERROR = 10004;
	
	static public final int NETWORK_NO_ROUTE_TO_HOST = 10005;
	
	static public final int NETWORK_UNREACHABLE = 10006;
	
	static public final int NETWORK_SOCKET_EXCEPTION = 10007;
	
	static public final int NETWORK_HOST_NOT_AVAILABLE = 10008;
	
	static public final int NETWORK_NOT_CONNECTED = 10009;
	
	/**
	 * Upper end of the network range that starts at NETWORK_ERROR.
	 */
	static public final int NETWORK_ERROR_END = 19999;

	/**
	 * Error code 100000 ~ 109999 for image decoding error
	 */
	public static final int IMAGE_DECODE_EXCEPTION = 100000;

	/** Error code 20000 ~ 29999 for content related error */
	static public final int CONTENT_ERROR = 20000;
	
	static public final int DB_ACCESS_ERROR = 20002;

	static public final int BAD_PROTOCOL_PARAM = 20004;
	
	static public final int NOTIFY_ERROR = 20005;
	
	static public final int VIDEO_NOT_AVAILABLE = 20008;

	static public final int MOBILE_ERROR_MOBILE_BINDED = 20010;
	static public final int MOBILE_ERROR_MOBILE_REQUIRED = 20011;
	static public final int MOBILE_ERROR_VCODE_REQUIRED = 20012;
	static public final int MOBILE_ERROR_VCODE_INVALID = 20013;
	static public final int MOBILE_ERROR_VCODE_EXPIRED = 20014;
	/**
	 * Its value 20009 falls below the other mobile codes listed above it.
	 */
	static public final int MOBILE_ERROR_MOBILE_INVALID = 20009;
	
	static public final int ACCOUNT_ALREADY_SIGNED_IN = 20020;
	public static final int ACCOUNT_EMAIL_NOT_BOUND = 20021;
	public static final int ACCOUNT_MOBILE_NOT_BOUND = 20022;
	public static final int ACCOUNT_NUMBER_NOT_EXIST = 20023;
	public static final int ACCOUNT_LOGIN_NAME_AND_PASSWORD_NOT_MATCH = 20024;
	public static final int ACCOUNT_DELETED = 20025;
	public static final int ACCOUNT_INCORRECT_CLIENT = 20026;
	public static final int ACCOUNT_DISABLED_SCHOOL = 20027;
	public static final int NOTE_ON_TOP_EXCEED = 20028;	//日志置顶数量超过限制
	public static final int FORUM_NAME_DUPLICATE  = 20029;	//圈名字已经存在

	/** Error code 30000 ~ 39999 for other general error */
	static public final int UNKNOWN_ERROR = 30000;
	
	/** Error code 40000 ~ 49999 for file related error */
	public static final int FILE_ERROR = 40000;
	
	public static final int ERROR_FILE_NOT_FOUND = 40001;
	
	public static final int ERROR_FILE_SIZE_EXCEEDED = 40002;
	
	/**
	 * Code given to HztProtocolAbortedException for cancelled requests.
	 */
	static public final int STATUS_CANCELED = 50000;
	
	static public final int JSON_ERROR = 60000;
	
	
	static public final int OUT_OF_MEMORY_ERROR = 70000;
	
	/** Error code 80000 ~ 89999 for specific error */
	static public final int NOTE_NOT_EXIST = 80000;
	
	/** Error code 90000 ~ 99999 for IOException */
	static public final int IO_EXCEPTION = 90000;
	static public final int IO_SAVE_FILE_EXCEPTION = 90001;

	/** Start of Activity specific error codes */
	static public final int ACTIVITY_SPECIFIC_ERROR_CODE_START = 120000;
	
	/**
	 * 以下是Protocol 定义的 HTTP STATUS CODE
	 */

	public static final int STATUS_OK = 0;
	
	/**
	 * Error code 5xx's are for server side error
	 */
	static public final int HTTP_STATUS_502 = 502;

	/**
	 * HTTP status values sit below 1000, so they cannot collide with the application ranges that
	 * start at 10000.
	 */
	static final public int HTTP_STATUS_503 = 503;

	/**
	 * HTTP 404 Unsuccessful Status: No Such File or Directory
	 */
	public static final int HTTP_STATUS_404 = 404;

	
	public static final int HTTP_STATUS_500 = 500;
	
	
	public static final int HTTP_STATUS_400 = 400;

    static final public int HTTP_STATUS_401 = 401;

    static final public int HTTP_STATUS_403 = 403;

	static final public int HTTP_STATUS_413 = 413;

	static final public int HTTP_STATUS_409 = 409;

	/* Error code */
	private final int code;

	/**
	 * User-facing text returned by getVellaMessage. Changing it through setVellaMessage leaves
	 * getMessage() untouched.
	 */
	private String message;

	/**
	 * Read by isToReport. It is true whenever a constructor without a report argument is used.
	 */
	private boolean mIsReport = true;

	public HztException(int code, String msg, Throwable cause, boolean isReport) {
		super(msg, cause);
		this.code = code;
		this.mIsReport = isReport;
		this.message = msg;
	}

	public HztException(int code, String msg, boolean isReport) {
		super(msg);
		this.code = code;
		this.mIsReport = isReport;
		this.message = msg;
	}

	public HztException(int code, Throwable cause, boolean isReport){
		super(cause);
		this.code = code;
		this.mIsReport = isReport;
		// Only a cause is given, so the user-facing message is the generic string resource rather
		// than the cause's text.
		this.message = HztApp.context.getString(R.string.err_generic_error_message);
		// Do logging for unhandled exception
		if (code == HztException.UNKNOWN_ERROR || code == HztException.UNKNOWN_NETWORK_ERROR) {
			// Unknown codes get an error log plus the cause's stack trace, so unmapped failures
			// show in the log. Other codes are not logged here.
			LogUtils.e(HztException.class.getSimpleName(), "Unhandled exception, check following log");
			if (null != cause) {
				cause.printStackTrace();
			}
		}
	}

	/**
	 * Calls the no-argument super constructor, so getMessage() and getCause() are null while
	 * getVellaMessage() still returns the generic text.
	 */
	public HztException(int code, boolean isReport) {
		this.code = code;
		this.mIsReport = isReport;
		this.message = HztApp.context.getString(R.string.err_generic_error_message);
	}

	public int getCode() {
		return code;
	}

	public String getVellaMessage() {
		return this.message;
	}

	public HztException(int code) {
		this(code, true);
	}

	public HztException(int code, String msg) {
		this(code, msg, true);
	}

	public HztException(int code, Throwable cause) {
		this(code, cause, true);
	}

	public HztException(int code, String msg, Throwable cause) {
		this(code, msg, cause, true);
	}

	@Override
	public String toString() {
        // For example, code 404 with message "x" gives "Error Code: 404 - <class name>: x". With
        // only a cause, Throwable uses the cause's toString() as the message.
        return "Error Code: " + code + " - " + super.toString();
	}

	/**
	 * Protected so subclasses can replace the default generic message after construction, as
	 * HztNetworkException does.
	 */
	protected void setVellaMessage(String msg) {
		this.message = msg;
	}

	public boolean isToReport() {
		// Logs the flag on every call.
		LogUtils.d("REPORT","isToReport, " + this.mIsReport);
		return this.mIsReport;
	}
}
