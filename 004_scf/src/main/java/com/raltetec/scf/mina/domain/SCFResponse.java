/*
 * Carries the outcome of one remote call back to the caller. It holds the id of the request it
 * answers and either a result object or an error message with a captured server stack trace. The
 * wire protocol byte is transient, so Java serialization does not write it and readers must set it
 * again after decoding.
 */
package com.raltetec.scf.mina.domain;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

public class SCFResponse implements Serializable {
	
	private static final long serialVersionUID = 8504100116737828293L;

	private long requestId;

	private Object response;

	/**
	 * Becomes true only through setError, which setThrowable also calls. No setter turns it back
	 * to false.
	 */
	private boolean isError = false; // 服务是否执行异常

	private String error;

	private String errorStack;
	
	private transient byte protocol;
	
	public long getRequestId() {
		return requestId;
	}

	public Object getResponse() {
		return response;
	}

	public boolean isError() {
		return isError;
	}

	public String getError() {
		return error;
	}

	public String getErrorStack() {
		return errorStack;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public void setResponse(Object response) {
		this.response = response;
	}

	public void setError(String error) {
		isError = true;
		this.error = error;
	}

	public void setErrorStack(String errorStack) {
		// The prefix is added on every call, so passing an already prefixed stack adds it a second
		// time.
		this.errorStack = "[Server Error Stack]: " + errorStack;
	}

	/**
	 * The error text is t.toString(), which is the class name plus the message. The trace is
	 * printed into a StringWriter and flushed before it is read, so the captured text is complete.
	 */
	public void setThrowable(Throwable t) {
		this.setError(t.toString());
		StringWriter s = new StringWriter();
		PrintWriter out = new PrintWriter(s);
		t.printStackTrace(out);
		out.flush();
		this.setErrorStack(s.toString());
		out.close();
	}

	public byte getProtocol() {
		return protocol;
	}

	public void setProtocol(byte protocol) {
		this.protocol = protocol;
	}
}
