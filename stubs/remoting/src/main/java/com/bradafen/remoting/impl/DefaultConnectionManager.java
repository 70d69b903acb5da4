/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project.
 */
package com.bradafen.remoting.impl;

import com.bradafen.remoting.Client;
import com.bradafen.remoting.ConnectionFactory;
import com.bradafen.remoting.Processor;
import com.bradafen.remoting.RemotingException;
import com.bradafen.remoting.serialize.SerializationUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one open connection per application name and URL, opening a new one once the last
 * has closed. URL: host:port?_SERIALIZETYPE=1|2&_TIMEOUT=ms&_CONNECTTIMEOUT=ms&... (other keys
 * are ignored); a URL with no '_' is a peer of the old protocol.
 */
public class DefaultConnectionManager {
	private static final DefaultConnectionManager instance = new DefaultConnectionManager();
	private static final long DEFAULT_TIMEOUT = 3000;
	private static final int DEFAULT_CONNECT_TIMEOUT = 3000;

	private final Map<String, ConnectionFactory> factories = new ConcurrentHashMap<String, ConnectionFactory>();
	private final Map<String, Connection> connections = new HashMap<String, Connection>();

	public static DefaultConnectionManager getInstance() {
		return instance;
	}

	public ConnectionFactory getConnectionFactory(String appName) {
		return factories.computeIfAbsent(appName, name -> new ConnectionFactory());
	}

	public synchronized Client get(String appName, String url) throws RemotingException {
		String key = appName + "|" + url;
		Connection connection = connections.get(key);
		if (connection == null || !connection.isConnected()) {
			connection = connect(getConnectionFactory(appName), url);
			connections.put(key, connection);
		}
		return connection;
	}

	private static Connection connect(ConnectionFactory factory, String url) throws RemotingException {
		int query = url.indexOf('?');
		String address = query < 0 ? url : url.substring(0, query);
		Map<String, String> params = new HashMap<String, String>();
		if (query >= 0) {
			for (String pair : url.substring(query + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		int colon = address.lastIndexOf(':');
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))),
					Integer.parseInt(params.getOrDefault("_CONNECTTIMEOUT", String.valueOf(DEFAULT_CONNECT_TIMEOUT))));
			return new Connection(socket, factory, new ConcurrentHashMap<Class<?>, Processor>(),
					Byte.parseByte(params.getOrDefault("_SERIALIZETYPE", String.valueOf(SerializationUtil.HESSIAN))),
					url.indexOf('_') < 0,
					Long.parseLong(params.getOrDefault("_TIMEOUT", String.valueOf(DEFAULT_TIMEOUT))));
		} catch (IOException | RuntimeException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			throw new RemotingException("Can't connect to " + url + ": " + e, e);
		}
	}
}
