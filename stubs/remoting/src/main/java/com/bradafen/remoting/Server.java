/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project (its server side, as far as the SCF
 * provider and the registry stand-in need it).
 */
package com.bradafen.remoting;

import com.bradafen.remoting.impl.Connection;
import com.bradafen.remoting.serialize.SerializationUtil;
import com.bradafen.remoting.util.LoggerInit;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts connections on a port; requests on them go to the processors registered here, and each
 * connection can call its peer back.
 */
public class Server {
	/** Timeout of the calls a server makes back to its peers. */
	private static final long CALLBACK_TIMEOUT = 3000;

	private final int port;
	private final Map<Class<?>, Processor> processors = new ConcurrentHashMap<Class<?>, Processor>();
	private final ConnectionFactory factory = new ConnectionFactory();
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private volatile ServerSocket serverSocket;
	private volatile Thread acceptor;

	public Server(int port) {
		this.port = port;
	}

	public void registerProcessor(Class<?> appRequestType, Processor processor) {
		processors.put(appRequestType, processor);
	}

	/** Its listeners hear of each accepted connection and of each that closes. */
	public ConnectionFactory getConnectionFactory() {
		return factory;
	}

	public void start() throws IOException {
		ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(port));
		serverSocket = socket;
		acceptor = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket accepted = socket.accept();
					connections.removeIf(connection -> !connection.isConnected());
					connections.add(new Connection(accepted, factory, processors, SerializationUtil.HESSIAN, false, CALLBACK_TIMEOUT));
				} catch (IOException e) {
					if (!socket.isClosed()) {
						LoggerInit.LOGGER.warn("Accept on port " + port + " failed: " + e);
					}
				}
			}
		}, "remoting-acceptor-" + port);
		acceptor.setDaemon(true);
		acceptor.start();
		LoggerInit.LOGGER.info("Listening on port " + port);
	}

	/** Stops listening and closes every accepted connection. */
	public void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
				// the port is free once the acceptor has left accept()
				acceptor.join(5000);
			}
		} catch (IOException | InterruptedException e) {
			LoggerInit.LOGGER.warn("Closing port " + port + ": " + e);
		}
		for (Connection connection : connections) {
			connection.destroy();
		}
		connections.clear();
	}
}
