package com.raltetec.registry.common.protocol;

import com.raltetec.registry.common.Revision;

import java.util.ArrayList;
import java.util.List;

/**
 * Data of a data id: sent by a publisher (clientId set) to publish its items, and pushed by the
 * server to subscribers (clientId null) with the items of all publishers.
 */
public class UserDataElement implements ProtocolElement {
	private static final long serialVersionUID = 1L;

	public final String clientId;
	public final String dataId;
	public final Revision revision;
	private final int count;
	private final ArrayList<Object> data;

	public UserDataElement(String clientId, String dataId, Revision revision, List<Object> data) {
		this.clientId = clientId;
		this.dataId = dataId;
		this.revision = revision;
		this.count = data.size();
		this.data = new ArrayList<Object>(data);
	}

	public List<Object> getActualData() {
		return data;
	}

	/** The number of items the sender reported. */
	public int size() {
		return count;
	}
}
