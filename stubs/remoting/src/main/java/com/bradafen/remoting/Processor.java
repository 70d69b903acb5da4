/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project.
 */
package com.bradafen.remoting;

/**
 * Handles requests of one application class sent by the other side of a connection.
 */
public interface Processor {

	void handleRequest(Object appRequest, AppResponseOutput output);

	interface AppResponseOutput {
		/** Sends the response of the request; ignored for a oneway request. */
		void write(Object appResponse);

		/** The connection the request came on, through which the other side can be called back. */
		Client getConnection();
	}
}
