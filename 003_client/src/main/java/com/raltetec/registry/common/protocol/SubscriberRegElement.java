/*
 * Registers a subscriber with the server; Subscriber.pack adds one on every delivery.
 */
package com.raltetec.registry.common.protocol;

public class SubscriberRegElement extends DataClientRegElement {
	private static final long serialVersionUID = 1L;

	public SubscriberRegElement(String clientId, String dataId, String group) {
		super(clientId, dataId, group);
	}
}
