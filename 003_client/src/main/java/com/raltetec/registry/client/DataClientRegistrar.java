package com.raltetec.registry.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every publisher and subscriber registered in this process, delivered again whenever the
 * connection to the server was lost.
 */
public class DataClientRegistrar {
	static final List<DataClient> clients = new CopyOnWriteArrayList<DataClient>();

	static <T extends DataClient> T register(T client) {
		clients.add(client);
		ConfigClientManager.connectionManager.deliver(client);
		return client;
	}

	static DataClient find(Class<? extends DataClient> type, String dataId, String clientId) {
		for (DataClient client : clients) {
			if (type.isInstance(client) && client.dataId.equals(dataId) && client.clientId.equals(clientId)) {
				return client;
			}
		}
		return null;
	}

	/** A new connection knows nothing of this process: all registrations go out again. */
	public static void notifyDisconnection() {
		for (DataClient client : clients) {
			ConfigClientManager.connectionManager.deliver(client);
		}
	}
}
