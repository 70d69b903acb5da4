/*
 * Wraps DataClientRegistrar for publishers: register builds one from a registration and delivers
 * it, and find returns null when nothing matches.
 */
package com.raltetec.registry.client;

public class PublisherRegistrar {

	public static Publisher register(PublisherRegistration registration) {
		return DataClientRegistrar.register(new Publisher(registration.publisherId, registration.dataId, registration.group));
	}

	public static Publisher find(String dataId, String publisherId) {
		return (Publisher) DataClientRegistrar.find(Publisher.class, dataId, publisherId);
	}
}
