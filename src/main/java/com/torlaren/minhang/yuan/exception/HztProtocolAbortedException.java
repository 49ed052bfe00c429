/*
 * Exception with code STATUS_CANCELED, used for requests stopped by abort.
 */
package com.torlaren.minhang.yuan.exception;

public class HztProtocolAbortedException extends HztException {

	public HztProtocolAbortedException() {
        super(STATUS_CANCELED, true);
	}
	
	public HztProtocolAbortedException(Throwable cause) {
		super(STATUS_CANCELED, cause);
	}

}
