/*
 * Registers a publisher with the server; Publisher.pack adds one on every delivery.
 */
package com.raltetec.registry.common.protocol;

public class PublisherRegElement extends DataClientRegElement {
	private static final long serialVersionUID = 1L;

	public PublisherRegElement(String clientId, String dataId, String group) {
		super(clientId, dataId, group);
	}
}
