/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project.
 */
package com.bradafen.remoting;

/** No response came within the call's timeout. */
public class TimeoutException extends RemotingException {
	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(TIMEOUT, message);
	}
}
