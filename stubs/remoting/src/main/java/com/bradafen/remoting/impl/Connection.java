/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project.
 */
package com.bradafen.remoting.impl;

import com.bradafen.remoting.CallbackListener;
import com.bradafen.remoting.Client;
import com.bradafen.remoting.ConnectionFactory;
import com.bradafen.remoting.Processor;
import com.bradafen.remoting.RemotingException;
import com.bradafen.remoting.ResponseFuture;
import com.bradafen.remoting.TimeoutException;
import com.bradafen.remoting.serialize.CustomSerialization;
import com.bradafen.remoting.serialize.SerializationUtil;
import com.bradafen.remoting.util.LoggerInit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * One TCP connection, used the same way from both ends. A frame is its length, then kind,
 * serialize type, old-protocol flag and request id, then the body: for the new protocol the class
 * name and the bytes of the application object written by its serialization (a response starts
 * with its result, 0 or an error and its message); for a peer of the old protocol, the whole
 * request or response written by the old-version serialization.
 */
public class Connection implements Client {
	private static final Logger log = LoggerInit.LOGGER;
	private static final byte REQUEST = 1;
	private static final byte ONEWAY = 2;
	private static final byte RESPONSE = 3;
	private static final int HEADER = 11;

	private static final AtomicLong ids = new AtomicLong();
	private static final ExecutorService workers = Executors.newCachedThreadPool(r -> daemon(r, "remoting-worker"));
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "remoting-timer"));

	private final Socket socket;
	private final DataOutputStream out;
	private final ConnectionFactory factory;
	private final Map<Class<?>, Processor> processors;
	private final Map<Long, ResponseFuture> pending = new ConcurrentHashMap<Long, ResponseFuture>();
	private final long timeoutMs;
	/** Taken from the URL on the calling side, from the last request received on the serving side. */
	private volatile byte protocol;
	private volatile boolean oldProtocol;
	private volatile boolean connected = true;

	public Connection(Socket socket, ConnectionFactory factory, Map<Class<?>, Processor> processors,
			byte protocol, boolean oldProtocol, long timeoutMs) throws IOException {
		this.socket = socket;
		this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		this.factory = factory;
		this.processors = processors;
		this.protocol = protocol;
		this.oldProtocol = oldProtocol;
		this.timeoutMs = timeoutMs;
		daemon(this::read, "remoting-reader-" + socket.getRemoteSocketAddress()).start();
		factory.opened(this);
	}

	private static Thread daemon(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}

	@Override
	public Object invoke(Object appRequest) throws RemotingException {
		return invoke(appRequest, timeoutMs);
	}

	@Override
	public Object invoke(Object appRequest, long timeout) throws RemotingException {
		long id = ids.incrementAndGet();
		ResponseFuture future = send(REQUEST, id, appRequest, null);
		try {
			return future.get(timeout);
		} finally {
			pending.remove(id);
		}
	}

	@Override
	public void invoke(Object appRequest, CallbackListener listener) throws RemotingException {
		final long id = ids.incrementAndGet();
		send(REQUEST, id, appRequest, listener);
		timer.schedule(() -> {
			ResponseFuture late = pending.remove(id);
			if (late != null) {
				late.fail(new TimeoutException("No response within " + timeoutMs + "ms"));
			}
		}, timeoutMs, TimeUnit.MILLISECONDS);
	}

	@Override
	public void oneway(Object appRequest) throws RemotingException {
		send(ONEWAY, ids.incrementAndGet(), appRequest, null);
	}

	@Override
	public ResponseFuture invokeWithFuture(Object appRequest) throws RemotingException {
		return send(REQUEST, ids.incrementAndGet(), appRequest, null);
	}

	@Override
	public long getWaitTimeoutMs() {
		return timeoutMs;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void registerProcessor(Class<?> appRequestType, Processor processor) {
		processors.put(appRequestType, processor);
	}

	/** Closes the socket; waiting calls fail and the factory's listeners are told, once. */
	@Override
	public void destroy() {
		synchronized (this) {
			if (!connected) {
				return;
			}
			connected = false;
		}
		try {
			socket.close();
		} catch (IOException e) {
			log.debug("Closing " + socket + ": " + e);
		}
		for (Long id : pending.keySet()) {
			ResponseFuture future = pending.remove(id);
			if (future != null) {
				future.fail(new RemotingException(RemotingException.CONNECTION_CLOSED, "Connection closed: " + socket));
			}
		}
		factory.closed(this);
	}

	private ResponseFuture send(byte kind, long id, Object appRequest, CallbackListener listener) throws RemotingException {
		ResponseFuture future = new ResponseFuture(listener);
		if (kind == REQUEST) {
			pending.put(id, future);
		}
		Object message = appRequest;
		if (oldProtocol) {
			ConnectionRequest request = new ConnectionRequest();
			request.setId(id);
			request.setApplicationRequest(appRequest);
			request.setSerializeProtocol(protocol);
			message = request;
		}
		try {
			write(kind, protocol, oldProtocol, id, message);
		} catch (IOException e) {
			pending.remove(id);
			if (!connected || socket.isClosed()) {
				destroy();
			}
			throw new RemotingException("Sending to " + socket.getRemoteSocketAddress() + " failed: " + e, e);
		}
		return future;
	}

	private void write(byte kind, byte serializeType, boolean old, long id, Object message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(bytes);
		body.writeByte(kind);
		body.writeByte(serializeType);
		body.writeBoolean(old);
		body.writeLong(id);
		if (old) {
			body.write(SerializationUtil.getOldVersionSerialization().serialize(serializeType, message));
		} else if (kind == RESPONSE) {
			ConnectionResponse response = (ConnectionResponse) message;
			body.writeInt(response.getResult());
			if (response.getResult() != 0) {
				body.writeUTF(String.valueOf(response.getErrorMsg()));
			} else {
				writeObject(body, serializeType, response.getAppResponse());
			}
		} else {
			writeObject(body, serializeType, message);
		}
		body.flush();
		synchronized (out) {
			out.writeInt(bytes.size());
			bytes.writeTo(out);
			out.flush();
		}
	}

	private static void writeObject(DataOutputStream body, byte serializeType, Object object) throws IOException {
		String className = object == null ? "" : object.getClass().getName();
		body.writeUTF(className);
		if (object != null) {
			body.write(SerializationUtil.getSerialization(className).serialize(serializeType, object));
		}
	}

	private static Object readObject(DataInputStream data, ByteArrayInputStream input, byte[] frame, byte serializeType) throws IOException {
		String className = data.readUTF();
		if (className.isEmpty()) {
			return null;
		}
		return SerializationUtil.getSerialization(className).deserialize(serializeType, frame, frame.length - input.available());
	}

	private void read() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			while (connected) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				received(frame);
			}
		} catch (IOException e) {
			log.debug("Connection " + socket + " ends: " + e);
		} finally {
			destroy();
		}
	}

	private void received(byte[] frame) throws IOException {
		ByteArrayInputStream input = new ByteArrayInputStream(frame);
		DataInputStream data = new DataInputStream(input);
		byte kind = data.readByte();
		byte serializeType = data.readByte();
		boolean old = data.readBoolean();
		long id = data.readLong();
		if (kind == RESPONSE) {
			ResponseFuture future = pending.remove(id);
			if (future == null) {
				log.debug("Late or unasked response " + id + " dropped");
				return;
			}
			ConnectionResponse response;
			try {
				response = old ? (ConnectionResponse) oldSerialization().deserialize(serializeType, frame, HEADER)
						: readResponse(data, input, frame, serializeType);
			} catch (Exception e) {
				response = error(e);
			}
			future.complete(response);
			return;
		}
		protocol = serializeType;
		oldProtocol = old;
		Object appRequest;
		try {
			appRequest = old ? ((ConnectionRequest) oldSerialization().deserialize(serializeType, frame, HEADER)).getApplicationRequest()
					: readObject(data, input, frame, serializeType);
		} catch (Exception e) {
			respond(kind, id, serializeType, old, error(e));
			return;
		}
		workers.execute(() -> handle(kind, id, serializeType, old, appRequest));
	}

	private static CustomSerialization<Object> oldSerialization() throws IOException {
		return SerializationUtil.getOldVersionSerialization();
	}

	private static ConnectionResponse readResponse(DataInputStream data, ByteArrayInputStream input, byte[] frame, byte serializeType) throws IOException {
		ConnectionResponse response = new ConnectionResponse();
		response.setSerializeProtocol(serializeType);
		response.setResult(data.readInt());
		if (response.getResult() != 0) {
			response.setErrorMsg(data.readUTF());
		} else {
			response.setAppResponse(readObject(data, input, frame, serializeType));
		}
		return response;
	}

	private static ConnectionResponse error(Exception e) {
		ConnectionResponse response = new ConnectionResponse();
		response.setResult(RemotingException.REMOTE_ERROR);
		response.setErrorMsg(e.toString());
		return response;
	}

	private void handle(byte kind, long id, byte serializeType, boolean old, Object appRequest) {
		Processor processor = null;
		for (Class<?> type = appRequest == null ? null : appRequest.getClass(); processor == null && type != null; type = type.getSuperclass()) {
			processor = processors.get(type);
		}
		if (processor == null) {
			respond(kind, id, serializeType, old, error(new IllegalStateException("No processor for " + appRequest)));
			return;
		}
		try {
			processor.handleRequest(appRequest, new Processor.AppResponseOutput() {
				@Override
				public void write(Object appResponse) {
					ConnectionResponse response = new ConnectionResponse();
					response.setRequestId(id);
					response.setSerializeProtocol(serializeType);
					response.setAppResponse(appResponse);
					respond(kind, id, serializeType, old, response);
				}

				@Override
				public Client getConnection() {
					return Connection.this;
				}
			});
		} catch (RuntimeException e) {
			log.error("Processor failed on " + appRequest, e);
			respond(kind, id, serializeType, old, error(e));
		}
	}

	private void respond(byte kind, long id, byte serializeType, boolean old, ConnectionResponse response) {
		if (kind != REQUEST) {
			return;
		}
		try {
			write(RESPONSE, serializeType, old, id, response);
		} catch (IOException e) {
			log.warn("Response " + id + " not sent: " + e);
		}
	}

	@Override
	public String toString() {
		return "Connection" + socket.getRemoteSocketAddress();
	}
}
