/*
 * Result holder that isSuccess treats as successful when the code is 0. getResultObj overwrites
 * code and message on the same instance and returns it, so new BaseResult().getResultObj(...)
 * builds a failure in one expression.
 */
package com.raltetec.prodcutClient.domain.result;

/**
 * 调用结果：resultCode 为 0 时成功，defaultModule 为结果对象
 */
public class BaseResult {

	/**
	 * Starts at 0, so an untouched result counts as a success.
	 */
	private int resultCode = 0;
	private String resultMsg;
	private Object defaultModule;

	/**
	 * 置为给定的结果码与说明，并返回本对象
	 */
	public BaseResult getResultObj(int resultCode, String resultMsg) {
		this.resultCode = resultCode;
		this.resultMsg = resultMsg;
		return this;
	}

	public boolean isSuccess() {
		return resultCode == 0;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public Object getDefaultModule() {
		return defaultModule;
	}

	public void setDefaultModule(Object defaultModule) {
		this.defaultModule = defaultModule;
	}
}
