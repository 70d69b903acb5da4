package com.raltetec.registry.client;

import org.apache.log4j.Logger;

/**
 * A publisher or subscriber of one data id within a group, known to the server by its client id.
 */
public abstract class DataClient implements Deliverable, RegisterResultObserver {
	protected final Logger log = ConfigClientManager.logger();
	protected final String clientId;
	protected final String dataId;
	protected final String group;

	protected DataClient(String clientId, String dataId, String group) {
		this.clientId = clientId;
		this.dataId = dataId;
		this.group = group;
	}

	public String getClientId() {
		return clientId;
	}

	public String getDataId() {
		return dataId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + clientId + ", " + dataId + ", " + group + ")";
	}
}
