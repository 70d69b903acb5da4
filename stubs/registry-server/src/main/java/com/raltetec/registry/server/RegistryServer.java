/*
 * Stand-in for the registry server, a host these machines lack: answers registrations, keeps the
 * data published per data id and group, and pushes it to that data id's subscribers. A connection
 * that closes takes its registrations with it.
 */
package com.raltetec.registry.server;

import com.bradafen.remoting.Client;
import com.bradafen.remoting.ConnectionFactory;
import com.bradafen.remoting.Processor;
import com.bradafen.remoting.Server;
import com.bradafen.remoting.impl.Connection;
import com.bradafen.remoting.iolistener.ConnectionLifecycleListener;
import com.raltetec.registry.common.Revision;
import com.raltetec.registry.common.protocol.DataClientRegElement;
import com.raltetec.registry.common.protocol.InvalidElement;
import com.raltetec.registry.common.protocol.ProtocolElement;
import com.raltetec.registry.common.protocol.ProtocolPackage;
import com.raltetec.registry.common.protocol.PublisherRegElement;
import com.raltetec.registry.common.protocol.PublisherRegResultElement;
import com.raltetec.registry.common.protocol.SubscriberRegElement;
import com.raltetec.registry.common.protocol.SubscriberRegResultElement;
import com.raltetec.registry.common.protocol.UserDataElement;
import com.raltetec.registry.common.protocol.UserDataResultElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Usage: RegistryServer [port] (9600 by default). The current data of a data id and group is the
 * items of all its publishers; a subscriber gets it in the answer to its registration, then again
 * on each change, pushed on its own connection. When a connection closes, its subscribers and its
 * publishers' items go, and the subscribers left get the changed data.
 */
public class RegistryServer {
	private static final Logger log = Logger.getLogger(RegistryServer.class);

	private final Server server;
	/** data id and group -> publisher id -> its items */
	private final Map<String, Map<String, List<Object>>> published = new HashMap<String, Map<String, List<Object>>>();
	private final Map<String, Revision> revisions = new HashMap<String, Revision>();
	/** data id and group -> subscriber id and its connection -> its connection */
	private final Map<String, Map<List<Object>, Client>> subscribers = new HashMap<String, Map<List<Object>, Client>>();
	/** publisher id and data id -> data id and group */
	private final Map<String, String> publishers = new HashMap<String, String>();
	/** publisher id and data id -> the connection it registered on */
	private final Map<String, Client> publisherConnections = new HashMap<String, Client>();

	public RegistryServer(int port) {
		server = new Server(port);
		server.registerProcessor(ProtocolPackage.class, new Processor() {
			@Override
			public void handleRequest(Object appRequest, AppResponseOutput output) {
				handle((ProtocolPackage) appRequest, output);
			}
		});
		server.getConnectionFactory().addListener(new ConnectionLifecycleListener() {
			private ConnectionFactory connectionFactory;

			@Override
			public void connectionOpened(Connection connection) {
			}

			@Override
			public void connectionClosed(Connection connection) {
				closed(connection);
			}

			@Override
			public ConnectionFactory getConnectionFactory() {
				return connectionFactory;
			}

			@Override
			public void setConnectionFactory(ConnectionFactory connectionFactory) {
				this.connectionFactory = connectionFactory;
			}
		});
	}

	public void start() throws IOException {
		server.start();
	}

	public void stop() {
		server.stop();
	}

	private static String key(DataClientRegElement element) {
		return element.dataId + "@" + element.group;
	}

	private synchronized void handle(ProtocolPackage request, Processor.AppResponseOutput output) {
		ProtocolPackage answer = new ProtocolPackage();
		List<String> changed = new ArrayList<String>();
		for (ProtocolElement element : request) {
			if (element instanceof SubscriberRegElement) {
				SubscriberRegElement subscriber = (SubscriberRegElement) element;
				subscribers.computeIfAbsent(key(subscriber), k -> new LinkedHashMap<List<Object>, Client>()).put(Arrays.asList(subscriber.clientId, output.getConnection()), output.getConnection());
				answer.add(new SubscriberRegResultElement(subscriber.dataId, subscriber.clientId, null));
				if (revisions.containsKey(key(subscriber))) {
					answer.add(data(key(subscriber), subscriber.dataId));
				}
				log.info("Subscriber " + subscriber.clientId + " of " + key(subscriber));
			} else if (element instanceof PublisherRegElement) {
				PublisherRegElement publisher = (PublisherRegElement) element;
				publishers.put(publisher.clientId + "@" + publisher.dataId, key(publisher));
				publisherConnections.put(publisher.clientId + "@" + publisher.dataId, output.getConnection());
				answer.add(new PublisherRegResultElement(publisher.dataId, publisher.clientId, null));
			} else if (element instanceof UserDataElement && publishers.containsKey(((UserDataElement) element).clientId + "@" + ((UserDataElement) element).dataId)) {
				UserDataElement data = (UserDataElement) element;
				String key = publishers.get(data.clientId + "@" + data.dataId);
				// A publisher sends its data again until acknowledged: the same items are no change.
				if (!data.getActualData().equals(published.computeIfAbsent(key, k -> new LinkedHashMap<String, List<Object>>()).put(data.clientId, data.getActualData()))) {
					revisions.put(key, revisions.getOrDefault(key, new Revision(0)).next());
					changed.add(key);
				}
				answer.add(new UserDataResultElement(data.clientId, data.dataId, data.revision));
				log.info("Publisher " + data.clientId + " of " + key + ": " + data.getActualData());
			} else {
				answer.add(new InvalidElement(element.getClass().getName(), "not a registration or data of a registered publisher"));
			}
		}
		output.write(answer);
		for (String key : changed) {
			push(key, key.substring(0, key.lastIndexOf('@')));
		}
	}

	/** Drops the subscribers and publishers of a closed connection; data that loses items is pushed. */
	private synchronized void closed(Client connection) {
		for (Map<List<Object>, Client> connections : subscribers.values()) {
			connections.values().removeIf(subscriber -> subscriber == connection);
		}
		for (Map.Entry<String, Map<String, List<Object>>> data : published.entrySet()) {
			String key = data.getKey();
			String dataId = key.substring(0, key.lastIndexOf('@'));
			if (data.getValue().keySet().removeIf(publisherId -> publisherConnections.get(publisherId + "@" + dataId) == connection)) {
				revisions.put(key, revisions.get(key).next());
				log.info("Publishers of " + key + " on " + connection + " gone");
				push(key, dataId);
			}
		}
		publishers.keySet().removeIf(publisher -> publisherConnections.get(publisher) == connection);
		publisherConnections.values().removeIf(publisher -> publisher == connection);
	}

	private UserDataElement data(String key, String dataId) {
		List<Object> items = new ArrayList<Object>();
		for (List<Object> publisherItems : published.get(key).values()) {
			items.addAll(publisherItems);
		}
		return new UserDataElement(null, dataId, revisions.get(key), items);
	}

	private void push(String key, String dataId) {
		ProtocolPackage push = new ProtocolPackage();
		push.add(data(key, dataId));
		Map<List<Object>, Client> connections = subscribers.getOrDefault(key, new HashMap<List<Object>, Client>());
		// The client hands a push to each of its subscribers of the data id: one push a connection.
		for (Client connection : new LinkedHashSet<Client>(connections.values())) {
			try {
				connection.oneway(push);
			} catch (Exception e) {
				log.warn("Subscriber connection lost: " + e);
				connections.values().removeIf(subscriber -> subscriber == connection);
			}
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9600;
		new RegistryServer(port).start();
		log.info("Registry stand-in listening on port " + port);
		// The remoting threads are daemons: the main thread keeps the process up until it is killed.
		Thread.currentThread().join();
	}
}
