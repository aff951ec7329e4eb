package com.umeng.socialize.exception;

/**
 * Stand-in for Umeng social's SocializeException: a failed sign-in, with its error code.
 */
public class SocializeException extends Exception {

	private final int mErrorCode;

	public SocializeException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
