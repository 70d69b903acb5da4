package com.raltetec.registry.client;

/**
 * A publisher or subscriber of one data id within a group, known to the server by its client id.
 */
public abstract class DataClient implements Deliverable, RegisterResultObserver {
	protected final String clientId;
	protected final String dataId;
	protected final String group;

	protected DataClient(String clientId, String dataId, String group) {
		this.clientId = clientId;
		this.dataId = dataId;
		this.group = group;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + clientId + ", " + dataId + ", " + group + ")";
	}
}
