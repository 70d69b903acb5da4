package com.raltetec.registry.client;

public class SubscriberRegistrar {

	/** The subscriber is delivered to the server, which then pushes it the data of its data id. */
	public static Subscriber register(SubscriberRegistration registration) {
		return DataClientRegistrar.register(new Subscriber(registration.subscriberId, registration.dataId, registration.group));
	}

	public static Subscriber find(String dataId, String subscriberId) {
		return (Subscriber) DataClientRegistrar.find(Subscriber.class, dataId, subscriberId);
	}
}
