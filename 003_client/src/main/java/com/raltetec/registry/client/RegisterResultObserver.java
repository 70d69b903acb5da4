/*
 * Told the server's answer to a registration; each DataClient decides from it whether delivery is
 * done.
 */
package com.raltetec.registry.client;

public interface RegisterResultObserver {
	void handleRegisterResult(boolean success, Error error);
}
