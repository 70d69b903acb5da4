/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project.
 */
package com.bradafen.remoting.iolistener;

import com.bradafen.remoting.ConnectionFactory;
import com.bradafen.remoting.impl.Connection;

public interface ConnectionLifecycleListener {

	void connectionOpened(Connection connection);

	void connectionClosed(Connection connection);

	ConnectionFactory getConnectionFactory();

	void setConnectionFactory(ConnectionFactory connectionFactory);
}
