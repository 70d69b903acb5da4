package com.raltetec.registry.client;

import com.raltetec.registry.common.Revision;
import com.raltetec.registry.common.protocol.ProtocolPackage;
import com.raltetec.registry.common.protocol.PublisherRegElement;
import com.raltetec.registry.common.protocol.UserDataElement;
import com.raltetec.registry.common.protocol.UserDataResultElement;

import java.util.Arrays;
import java.util.List;

/**
 * Publishes its items under its data id; the server hands them, with those of the other
 * publishers, to the subscribers. Delivered with its registration, and again after each publish
 * until the server acknowledges that revision.
 */
public class Publisher extends DataClient implements PublisherDataResultObserver {
	private volatile List<Object> data;
	private volatile Revision revision = new Revision(0);

	Publisher(String clientId, String dataId, String group) {
		super(clientId, dataId, group);
	}

	public synchronized void publish(Object... items) {
		data = Arrays.asList(items);
		revision = revision.next();
		ConfigClientManager.connectionManager.deliver(this);
	}

	@Override
	public boolean pack(ProtocolPackage packagee) {
		packagee.add(new PublisherRegElement(clientId, dataId, group));
		if (data != null) {
			packagee.add(new UserDataElement(clientId, dataId, revision, data));
		}
		return true;
	}

	@Override
	public void handleRegisterResult(boolean success, Error error) {
		if (data == null || !success) {
			ConfigClientManager.connectionManager.delivered(this);
		}
	}

	@Override
	public void handleDataResult(UserDataResultElement element) {
		if (element.revision.equals(revision)) {
			ConfigClientManager.connectionManager.delivered(this);
		}
	}
}
