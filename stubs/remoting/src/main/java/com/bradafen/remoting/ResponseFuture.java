/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project.
 */
package com.bradafen.remoting;

import com.bradafen.remoting.impl.ConnectionResponse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The response of one request, given to a waiting caller or to its callback listener.
 */
public class ResponseFuture {
	private final CountDownLatch done = new CountDownLatch(1);
	private final CallbackListener listener;
	private volatile ConnectionResponse response;
	private volatile RemotingException failure;

	public ResponseFuture(CallbackListener listener) {
		this.listener = listener;
	}

	public void complete(ConnectionResponse response) {
		this.response = response;
		done.countDown();
		if (listener != null) {
			if (response.getResult() != 0) {
				listener.onRemotingException(RemotingException.REMOTE_ERROR, response.getErrorMsg());
			} else {
				listener.handleResponse(response.getAppResponse());
			}
		}
	}

	public void fail(RemotingException e) {
		this.failure = e;
		done.countDown();
		if (listener != null) {
			listener.onRemotingException(e.getErrorType(), e.getMessage());
		}
	}

	/**
	 * Waits up to timeout ms: the application response, or a RemotingException for a remoting
	 * error, a closed connection or (TimeoutException) no answer in time.
	 */
	public Object get(long timeout) throws RemotingException {
		try {
			if (!done.await(timeout, TimeUnit.MILLISECONDS)) {
				throw new TimeoutException("No response within " + timeout + "ms");
			}
		} catch (InterruptedException e) {
			throw new RemotingException("Interrupted while waiting for the response", e);
		}
		if (failure != null) {
			throw failure;
		}
		if (response.getResult() != 0) {
			throw new RemotingException(response.getResult(), response.getErrorMsg());
		}
		return response.getAppResponse();
	}
}
