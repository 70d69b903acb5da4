/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project.
 */
package com.bradafen.remoting;

/**
 * A remoting failure. Unchecked, so that it passes through a service proxy as itself.
 */
public class RemotingException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** Error types handed to CallbackListener.onRemotingException. */
	public static final int REMOTE_ERROR = 1;
	public static final int TIMEOUT = 2;
	public static final int CONNECTION_CLOSED = 3;

	private final int errorType;

	public RemotingException(int errorType, String message) {
		super(message);
		this.errorType = errorType;
	}

	public RemotingException(String message, Throwable cause) {
		super(message, cause);
		this.errorType = REMOTE_ERROR;
	}

	public int getErrorType() {
		return errorType;
	}
}
