package com.raltetec.scf.mina.domain;

import java.io.Serializable;

/**
 * The old protocol's request, twin of its SCFResponse: the call, its request id and, not sent,
 * the serialize protocol. The arguments are written after it, each read back by its signature.
 */
public class SCFRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private long requestId;

	private String methodName;

	private transient Object[] methodArgs;

	private String[] methodArgSigs;

	private String targetServiceUniqueName;

	private transient byte protocol;

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public Object[] getMethodArgs() {
		return methodArgs;
	}

	public void setMethodArgs(Object[] methodArgs) {
		this.methodArgs = methodArgs;
	}

	public String[] getMethodArgSigs() {
		return methodArgSigs;
	}

	public void setMethodArgSigs(String[] methodArgSigs) {
		this.methodArgSigs = methodArgSigs;
	}

	public String getTargetServiceUniqueName() {
		return targetServiceUniqueName;
	}

	public void setTargetServiceUniqueName(String targetServiceUniqueName) {
		this.targetServiceUniqueName = targetServiceUniqueName;
	}

	public byte getProtocol() {
		return protocol;
	}

	public void setProtocol(byte protocol) {
		this.protocol = protocol;
	}
}
