package com.raltetec.registry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raltetec.registry.server.RegistryServer;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Without addServerAddress the client finds the registry through registry_server_address.conf,
 * whose comment lines are skipped. Runs in a process of its own (surefire reuseForks=false).
 */
class ServerListFileTest {

	@Test
	void serversComeFromTheAddressFile() throws Exception {
		RegistryServer server = new RegistryServer(9600);
		server.start();
		try {
			RegistryClientTest.Recorder recorder = new RegistryClientTest.Recorder("from-file");
			PublisherRegistrar.register(new PublisherRegistration("file-publisher", "from-file")).publish("z");
			assertEquals(Arrays.asList("z"), recorder.next());
		} finally {
			server.stop();
		}
	}
}
