/*
 * Immutable pair of an integer code and a message, returned by the getStatus methods and passed to
 * load and error callbacks.
 */
package com.lansatix.sdk;

import androidx.annotation.NonNull;

public class DracoInfo {
	/**
	 * Codes 0 to 4 describe status and 5 to 11 describe errors; callers compare getCode against
	 * these constants.
	 */
	public final static int STATUS_CODE_OK = 0;
	public final static int STATUS_CODE_INACTIVE = 1;
	public final static int STATUS_CODE_INITIALIZING = 2;
	public final static int STATUS_CODE_BUSY = 3;
	public final static int STATUS_CODE_KILL = 4;
	public final static int ERROR_CODE_NOT_READY = 5;
	public final static int ERROR_CODE_SDK_ALREADY_INIT = 6;
	public final static int ERROR_CODE_NO_PRODUCT = 7;
	public final static int ERROR_CODE_NO_INTERNET = 8;
	public final static int ERROR_CODE_CONNECTION_FAIL = 9;
	public final static int ERROR_CODE_API_LEVEL = 10;
	public final static int ERROR_CODE_DATA = 11;
	private final int code;
	private final String message;
	/**
	 * The code is not range-checked.
	 */
	public DracoInfo(int code, @NonNull String message) {
		this.code = code;
		this.message = message;
	}
	@NonNull
	public String getMessage() {
		return message;
	}
	public int getCode() {
		return code;
	}
}
