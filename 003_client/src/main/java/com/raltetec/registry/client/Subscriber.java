package com.raltetec.registry.client;

import com.raltetec.registry.common.protocol.ProtocolPackage;
import com.raltetec.registry.common.protocol.SubscriberRegElement;

import java.util.List;

/**
 * Receives the data of its data id: what the server holds when it registers, then every change.
 */
public class Subscriber extends DataClient {
	private volatile SubscriberDataObserver dataObserver;

	Subscriber(String clientId, String dataId, String group) {
		super(clientId, dataId, group);
	}

	/** The observer also gets the data already received, if any. */
	public void setDataObserver(SubscriberDataObserver dataObserver) {
		this.dataObserver = dataObserver;
		List<Object> data = DataRepository.get(dataId);
		if (data != null) {
			dataObserver.handleData(dataId, data);
		}
	}

	void handleData(List<Object> data) {
		SubscriberDataObserver observer = dataObserver;
		if (observer != null) {
			observer.handleData(dataId, data);
		}
	}

	@Override
	public boolean pack(ProtocolPackage packagee) {
		packagee.add(new SubscriberRegElement(clientId, dataId, group));
		return true;
	}

	@Override
	public void handleRegisterResult(boolean success, Error error) {
		ConfigClientManager.connectionManager.delivered(this);
	}
}
