package com.raltetec.registry.client;

import com.raltetec.registry.common.protocol.ProtocolPackage;

/**
 * Something delivered to the registry server until the server's answer marks it delivered.
 */
interface Deliverable {
	/**
	 * Adds its elements to the package; false when there is nothing to wait for, so it is dropped
	 * as delivered.
	 */
	boolean pack(ProtocolPackage packagee);
}
