package com.raltetec.registry.common.protocol;

/**
 * The server's answer to an element it could not handle.
 */
public class InvalidElement implements ProtocolElement {
	private static final long serialVersionUID = 1L;

	private final String uid;
	private final String cause;

	public InvalidElement(String uid, String cause) {
		this.uid = uid;
		this.cause = cause;
	}

	public String uid() {
		return uid;
	}

	public String getCause() {
		return cause;
	}
}
