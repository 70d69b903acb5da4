/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project.
 */
package com.bradafen.remoting;

import com.bradafen.remoting.impl.Connection;
import com.bradafen.remoting.iolistener.ConnectionLifecycleListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connections of one application name; its lifecycle listeners hear of each opened and closed one.
 */
public class ConnectionFactory {
	private final List<ConnectionLifecycleListener> listeners = new CopyOnWriteArrayList<ConnectionLifecycleListener>();

	public void addListener(ConnectionLifecycleListener listener) {
		listener.setConnectionFactory(this);
		listeners.add(listener);
	}

	public void opened(Connection connection) {
		for (ConnectionLifecycleListener listener : listeners) {
			listener.connectionOpened(connection);
		}
	}

	public void closed(Connection connection) {
		for (ConnectionLifecycleListener listener : listeners) {
			listener.connectionClosed(connection);
		}
	}
}
