/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project.
 */
package com.bradafen.remoting;

public interface CallbackListener {

	void handleResponse(Object appResponse);

	void onRemotingException(int errorType, String errorMsg);
}
