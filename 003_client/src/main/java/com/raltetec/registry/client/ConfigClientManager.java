package com.raltetec.registry.client;

import org.apache.log4j.Logger;

/**
 * Entry to the registry client: its logger and the one connection manager that every publisher
 * and subscriber of this process delivers through.
 */
public class ConfigClientManager {
	private static final Logger log = Logger.getLogger(ConfigClientManager.class.getPackage().getName());

	static final ConfigClientConnectionManager connectionManager = new ConfigClientConnectionManager();

	public static Logger logger() {
		return log;
	}

	/**
	 * Adds a registry server ("host" or "host:port"); without any, registry_server_address.conf
	 * on the classpath lists them. A non-numeric port throws IllegalArgumentException.
	 */
	public static void addServerAddress(String address) {
		connectionManager.addServerAddress(address);
	}
}
