package com.raltetec.registry.client;

import java.util.List;

public interface SubscriberDataObserver {
	/** The whole current data of the data id, each time it changes. */
	void handleData(String dataId, List<Object> data);
}
