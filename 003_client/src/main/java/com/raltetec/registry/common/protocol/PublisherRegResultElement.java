/*
 * Server's answer to a publisher registration; a null error means it was accepted.
 */
package com.raltetec.registry.common.protocol;

public class PublisherRegResultElement extends DataClientRegResultElement {
	private static final long serialVersionUID = 1L;

	public PublisherRegResultElement(String dataId, String clientId, Error error) {
		super(dataId, clientId, error);
	}
}
