/*
 * Runs a registry server in-process and drives publishers and subscribers against it, checking
 * pushes, late subscription, re-delivery after a restart, delivery after destroy and address
 * parsing. The tests share the static client registrations, so each uses its own data id to keep
 * its pushes apart.
 */
package com.raltetec.registry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetec.registry.server.RegistryServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Against the registry stand-in on a port added by addServerAddress.
 */
class RegistryClientTest {
	/**
	 * Fixed so the restart test can bring a new server up on the address the client already knows.
	 */
	private static final int PORT = 19600;
	private static RegistryServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new RegistryServer(PORT);
		server.start();
		ConfigClientManager.addServerAddress("127.0.0.1:" + PORT);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** A subscriber that records its registration results and the data handed to it. */
	static class Recorder implements SubscriberDataObserver {
		final BlockingQueue<Boolean> results = new LinkedBlockingQueue<Boolean>();
		final BlockingQueue<List<Object>> data = new LinkedBlockingQueue<List<Object>>();

		Recorder(String dataId) {
			// Records each registration result, then calls super so the subscriber is still marked
			// delivered.
			Subscriber subscriber = new Subscriber("subscriber-of-" + dataId, dataId, "DEFAULT_GROUP") {
				@Override
				public void handleRegisterResult(boolean success, Error error) {
					results.add(success);
					super.handleRegisterResult(success, error);
				}
			};
			// Registering first means setDataObserver hands over any data already received for
			// this id.
			DataClientRegistrar.register(subscriber).setDataObserver(this);
		}

		@Override
		public void handleData(String dataId, List<Object> items) {
			data.add(items);
		}

		List<Object> next() throws InterruptedException {
			// Returns null after 15 seconds without data, so a missing push fails the assertion
			// instead of hanging.
			return data.poll(15, TimeUnit.SECONDS);
		}
	}

	private static Publisher publisher(String dataId) {
		return PublisherRegistrar.register(new PublisherRegistration("publisher-of-" + dataId, dataId));
	}

	@Test
	void subscriberGetsEachPublishOfItsDataId() throws Exception {
		Recorder recorder = new Recorder("before");
		// Waits for the subscriber's registration to be accepted before anything is published.
		assertEquals(Boolean.TRUE, recorder.results.poll(15, TimeUnit.SECONDS));
		Publisher publisher = publisher("before");
		publisher.publish("a:1", "b:2");
		assertEquals(Arrays.asList("a:1", "b:2"), recorder.next());
		publisher.publish("c:3");
		// Each push carries the whole current list, so the second publish replaces a:1 and b:2
		// rather than adding to them.
		assertEquals(Arrays.asList("c:3"), recorder.next());
		assertTrue(PublisherRegistrar.find("before", "publisher-of-before") == publisher);
	}

	@Test
	void subscriberRegisteredAfterThePublishGetsTheCurrentData() throws Exception {
		publisher("after").publish("x", "y");
		// Gives the publish time to reach the server before the subscriber registers.
		Thread.sleep(500);
		assertEquals(Arrays.asList("x", "y"), new Recorder("after").next());
	}

	@Test
	void registrationsAreDeliveredAgainAfterTheServerRestarts() throws Exception {
		Recorder recorder = new Recorder("restart");
		Publisher publisher = publisher("restart");
		publisher.publish("old");
		assertEquals(Arrays.asList("old"), recorder.next());
		assertEquals(Boolean.TRUE, recorder.results.poll(15, TimeUnit.SECONDS));

		server.stop();
		server = new RegistryServer(PORT);
		server.start();
		// A second accepted result shows the subscriber's registration went out again to the new
		// server.
		assertEquals(Boolean.TRUE, recorder.results.poll(30, TimeUnit.SECONDS));
		// The re-delivered publisher still holds its last items, so "old" is pushed again.
		assertEquals(Arrays.asList("old"), recorder.next());
		publisher.publish("new");
		assertEquals(Arrays.asList("new"), recorder.next());
	}

	@Test
	void deliveriesGoOnAfterTheDelivererThreadEnded() throws Exception {
		Recorder recorder = new Recorder("destroyed");
		assertEquals(Boolean.TRUE, recorder.results.poll(15, TimeUnit.SECONDS));
		// destroyed while it waits to reconnect, the deliverer thread ends
		server.stop();
		Thread.sleep(1000);
		ConfigClientManager.connectionManager.destroy();
		Thread.sleep(500);
		server = new RegistryServer(PORT);
		server.start();
		// A fresh subscriber still being accepted shows that delivery resumed after the thread
		// ended.
		assertEquals(Boolean.TRUE, new Recorder("destroyed-later").results.poll(30, TimeUnit.SECONDS));
	}

	@Test
	void anAddressWithANonNumericPortIsRefused() {
		// The port after the colon must parse as a number.
		assertThrows(IllegalArgumentException.class, () -> ConfigClientManager.addServerAddress("127.0.0.1:port"));
	}
}
