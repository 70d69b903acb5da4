package com.raltetec.registry.client;

import com.raltetec.registry.common.Revision;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest data received for each data id, handed to the subscribers of that data id.
 */
public class DataRepository {
	private static final Map<String, List<Object>> data = new ConcurrentHashMap<String, List<Object>>();

	public static void update(String dataId, List<Object> items, Revision revision) {
		data.put(dataId, items);
		for (DataClient client : DataClientRegistrar.clients) {
			if (client instanceof Subscriber && client.dataId.equals(dataId)) {
				((Subscriber) client).handleData(items);
			}
		}
	}

	static List<Object> get(String dataId) {
		return data.get(dataId);
	}
}
