/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project (real TCP between processes).
 */
package com.bradafen.remoting;

/**
 * One connection to a remote peer. Requests and responses are matched by id; the peer may send
 * requests back on the same connection, handled by the registered processors.
 */
public interface Client {

	/** Waits for the response for the timeout of the URL (_TIMEOUT). */
	Object invoke(Object appRequest) throws RemotingException;

	Object invoke(Object appRequest, long timeoutMs) throws RemotingException;

	void invoke(Object appRequest, CallbackListener listener) throws RemotingException;

	void oneway(Object appRequest) throws RemotingException;

	ResponseFuture invokeWithFuture(Object appRequest) throws RemotingException;

	long getWaitTimeoutMs();

	boolean isConnected();

	void destroy();

	void registerProcessor(Class<?> appRequestType, Processor processor);
}
