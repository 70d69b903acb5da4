/*
 * Pairs each error name with a fixed int code, read through getErrorCode.
 */
package com.raltetec.prodcutClient.domain.exception;

/**
 * 错误码
 */
public enum ExceptionEnum {

	/** 操作失败 */
	ERROR1(1),
	/** 异常 */
	ERROR99999(99999);

	private final int errorCode;

	ExceptionEnum(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
