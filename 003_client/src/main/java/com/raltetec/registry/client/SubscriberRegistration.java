/*
 * Parameters for SubscriberRegistrar.register; group stays DEFAULT_GROUP unless setGroup is called
 * before registering.
 */
package com.raltetec.registry.client;

public class SubscriberRegistration {
	final String subscriberId;
	final String dataId;
	String group = "DEFAULT_GROUP";

	public SubscriberRegistration(String subscriberId, String dataId) {
		this.subscriberId = subscriberId;
		this.dataId = dataId;
	}

	public void setGroup(String group) {
		this.group = group;
	}
}
