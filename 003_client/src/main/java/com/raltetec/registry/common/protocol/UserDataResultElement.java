package com.raltetec.registry.common.protocol;

import com.raltetec.registry.common.Revision;

/**
 * The server's acknowledgement of a publisher's data of one revision.
 */
public class UserDataResultElement implements ProtocolElement {
	private static final long serialVersionUID = 1L;

	public final String clientId;
	public final String dataId;
	public final Revision revision;

	public UserDataResultElement(String clientId, String dataId, Revision revision) {
		this.clientId = clientId;
		this.dataId = dataId;
		this.revision = revision;
	}
}
