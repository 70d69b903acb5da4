/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project.
 */
package com.bradafen.remoting.impl;

/**
 * A response as it travels. A result other than 0 is a remoting error described by errorMsg.
 */
public class ConnectionResponse {
	private long requestId;
	private Object appResponse;
	private byte serializeProtocol;
	private int result;
	private String errorMsg;
	private String errorStack;

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public Object getAppResponse() {
		return appResponse;
	}

	public void setAppResponse(Object appResponse) {
		this.appResponse = appResponse;
	}

	public byte getSerializeProtocol() {
		return serializeProtocol;
	}

	public void setSerializeProtocol(byte serializeProtocol) {
		this.serializeProtocol = serializeProtocol;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getErrorStack() {
		return errorStack;
	}
}
