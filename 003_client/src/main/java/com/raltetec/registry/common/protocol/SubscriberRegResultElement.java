/*
 * Server's answer to a subscriber registration; a null error means it was accepted.
 */
package com.raltetec.registry.common.protocol;

public class SubscriberRegResultElement extends DataClientRegResultElement {
	private static final long serialVersionUID = 1L;

	public SubscriberRegResultElement(String dataId, String clientId, Error error) {
		super(dataId, clientId, error);
	}
}
