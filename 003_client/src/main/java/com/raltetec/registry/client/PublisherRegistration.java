/*
 * Parameters for PublisherRegistrar.register; group stays DEFAULT_GROUP unless setGroup is called
 * before registering.
 */
package com.raltetec.registry.client;

public class PublisherRegistration {
	final String publisherId;
	final String dataId;
	String group = "DEFAULT_GROUP";

	public PublisherRegistration(String publisherId, String dataId) {
		this.publisherId = publisherId;
		this.dataId = dataId;
	}

	public void setGroup(String group) {
		this.group = group;
	}
}
