/*
 * Publisher implements this to learn the server's acknowledgement of a published revision.
 */
package com.raltetec.registry.client;

import com.raltetec.registry.common.protocol.UserDataResultElement;

public interface PublisherDataResultObserver {
	void handleDataResult(UserDataResultElement element);
}
