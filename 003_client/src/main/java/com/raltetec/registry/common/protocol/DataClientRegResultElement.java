package com.raltetec.registry.common.protocol;

/**
 * The server's answer to a registration: error is null when it was accepted.
 */
public abstract class DataClientRegResultElement implements ProtocolElement {
	private static final long serialVersionUID = 1L;

	public final String dataId;
	public final String clientId;
	public final Error error;

	protected DataClientRegResultElement(String dataId, String clientId, Error error) {
		this.dataId = dataId;
		this.clientId = clientId;
		this.error = error;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + dataId + ", " + clientId + ", " + error + ")";
	}
}
