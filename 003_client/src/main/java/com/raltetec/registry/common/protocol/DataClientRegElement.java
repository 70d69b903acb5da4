package com.raltetec.registry.common.protocol;

/**
 * Registration of a publisher or subscriber of a data id within a group.
 */
public abstract class DataClientRegElement implements ProtocolElement {
	private static final long serialVersionUID = 1L;

	public final String clientId;
	public final String dataId;
	public final String group;

	protected DataClientRegElement(String clientId, String dataId, String group) {
		this.clientId = clientId;
		this.dataId = dataId;
		this.group = group;
	}
}
