/*
 * Queues outgoing deliverables and sends them to one registry server at a time over a remoting
 * connection, all on one background thread. deliver() adds a Delivery to the pending queue and
 * starts or wakes the DelivererThread. Each round of that thread handles packages the server
 * pushed into the mailbox, reconnects if needed, and moves up to 32 pending deliveries into its
 * working list. It then packs them into one ProtocolPackage, invokes the server and dispatches the
 * reply's elements to registrars, the data repository and observers. A deliverable is repacked
 * every round until delivered() removes it from the working list, which is meant to run on the
 * deliverer thread.
 */
package com.raltetec.registry.client;

import com.bradafen.remoting.Client;
import com.bradafen.remoting.ConnectionFactory;
import com.bradafen.remoting.Processor;
import com.bradafen.remoting.TimeoutException;
import com.bradafen.remoting.impl.Connection;
import com.bradafen.remoting.impl.DefaultConnectionManager;
import com.bradafen.remoting.iolistener.ConnectionLifecycleListener;
import com.raltetec.registry.common.Revision;
import com.raltetec.registry.common.protocol.DataClientRegResultElement;
import com.raltetec.registry.common.protocol.InvalidElement;
import com.raltetec.registry.common.protocol.ProtocolElement;
import com.raltetec.registry.common.protocol.ProtocolPackage;
import com.raltetec.registry.common.protocol.PublisherRegResultElement;
import com.raltetec.registry.common.protocol.SubscriberRegResultElement;
import com.raltetec.registry.common.protocol.UserDataElement;
import com.raltetec.registry.common.protocol.UserDataResultElement;
import com.raltetec.registry.common.protocol.VersionElement;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

class ConfigClientConnectionManager {
	/**
	 * Classpath resource read by loadDefaultServerList only when no address has been added.
	 */
	private static String DEFAULT_SERVER_LIST_FILE = "registry_server_address.conf";
	/**
	 * Port used when an address string has no ":port" part, so "h" and "h:9600" give equal
	 * addresses.
	 */
	private static int DEFAULT_SERVER_PORT = 9600;
	
	/**
	 * Sent as _IDLETIMEOUT in the remoting URL, in seconds, unlike the millisecond values below.
	 */
	private static int HEARTBEAT_PERIOD = 30; // sec
	private static int CONNECTION_TIMEOUT = 5000; // ms
	private static int COMMUNICATION_TIMEOUT = 3000; // ms
	
	/**
	 * Pause after a failed invoke; the next round resends the same working list.
	 */
	private static int COMMUNICATION_RETRY_DELAY = 3000; // ms

	/**
	 * Deliveries whose scheduling delay or response latency passes these limits are traced at info
	 * level by remove().
	 */
	private static int SCHEDULING_DELAY_THRESHOLD = 500; // ms
	private static int RESPONSE_LATENCY_THRESHOLD = 1000; // ms

	/**
	 * Pause after a round that leaves deliverables unconfirmed, so they are not resent at once.
	 */
	private static int DELAY_BEFORE_REDELIVERING = 2000; // ms
	
	/**
	 * Sleep between full passes over the server list while no server accepts a connection.
	 */
	private static int GLOBAL_RECONNECTING_DELAY = 5000; // ms
	// TODO: adjust this to avoid overloading any Config Server
	private static int MAX_NUM_DELIVERIES_PER_PACKAGE = 32;
	
	/**
	 * Longest idle wait on the bell; a signal ends it early.
	 */
	private static int DELIVERER_PATROL_PERIOD = 5000; // ms
	
	/**
	 * Filled by the remoting processor on a remoting thread and drained by the deliverer thread,
	 * hence a concurrent queue.
	 */
	private final Queue<ProtocolPackage> mailbox = new ConcurrentLinkedQueue<>();
	/**
	 * Copy-on-write lets connect() iterate while addServerAddress appends; addIfAbsent compares
	 * host and port through ServerStatus.equals.
	 */
	private final CopyOnWriteArrayList<ServerStatus> servers = new CopyOnWriteArrayList<>();
	/**
	 * Written by connect() on the deliverer thread and read elsewhere through getConnectedServer,
	 * hence volatile.
	 */
	private volatile ServerStatus currentServer = null;
	
	/**
	 * Unbounded, so add() does not fail for lack of room; run() drains it into the working list.
	 */
	private final BlockingQueue<Delivery> pending = new LinkedBlockingQueue<Delivery>();
	
	private DelivererThread delivererThread = null;
	
	private static final Logger log = ConfigClientManager.logger();
	
	/**
	 * Package.toString() yields "package com.raltetec.registry.client". The same key must be used
	 * for the connection factory and for clientManager.get(), so disconnection events reach this
	 * listener.
	 */
	private static final String APP_NAME = ConfigClientConnectionManager.class.getPackage().toString();

	/**
	 * Also reached from loadDefaultServerList on the deliverer thread. A port that is not a number
	 * throws IllegalArgumentException from ServerAddress. Example: after "a:9600" is added, adding
	 * "a" changes nothing.
	 */
	synchronized void addServerAddress(String address) {
		if (address == null) {
			throw new IllegalArgumentException("Server address is null!");
		}
		ServerAddress sa = new ServerAddress(address);
		if (servers.addIfAbsent(new ServerStatus(sa))) {
			log.warn("[Global] Server address " + address
					+ " is added. (" + servers.size() + " servers now)");
		}
	}
	
	/**
	 * Delivery.equals matches the same deliverable instance, and the check only covers pending,
	 * not the thread's working list. An exception from the check is logged and the delivery is
	 * still queued.
	 */
	synchronized void deliver(Deliverable deliverable) {
		Delivery delivery = new Delivery(deliverable);
		try {
			if (pending.contains(delivery)) {
				// Avoid any duplicated delivery
				return;
			}
		} catch (Exception e) {
			log.warn("Exception during duplication checking in deliver process: ", e);
		}
		try {
			pending.add(delivery);
			log.debug("[Scheduled] " + deliverable);
		} catch (Exception e) {
			log.fatal("Failed to schedule deliverable: " + deliverable, e);
		}
		
		// The thread is created and started on the first delivery. Later calls only wake it, or
		// start a new one once it has ended.
		if (delivererThread == null) {
			synchronized (DelivererThread.class) {
				if (delivererThread == null) {
					delivererThread = new DelivererThread();
					delivererThread.start();
				} else {
					delivererThread.signal();
				}
			}
		} else {
			// A thread whose run() has returned is replaced. The new one starts with an empty
			// working list and no connection, and registers its own listener on the factory.
			if (!delivererThread.isAlive()) {
				delivererThread = new DelivererThread();
				delivererThread.start();
			}
			delivererThread.signal();
		}
	}
	
	/**
	 * Called for a deliverable the server has confirmed; the thread logs a fatal error if this
	 * runs outside it.
	 */
	void delivered(Deliverable delivered) {
		if (delivererThread.remove(delivered)) {
			log.debug("[Delivered] " + delivered);
		}
	}
	
	/**
	 * Interrupts the thread and closes its connection; a later deliver() replaces the thread only
	 * once isAlive() reports false.
	 */
	void destroy() {
		if (delivererThread != null) {
			delivererThread.destroy();
		}
	}
	
	class DelivererThread extends Thread {
		
		/**
		 * Wait/notify monitor. A signal sets no flag, so one sent while the thread is busy is
		 * lost; run() re-checks its queues before waiting, and the patrol timeout bounds each
		 * wait.
		 */
		private Object bell = new Object();
		private final DefaultConnectionManager clientManager = DefaultConnectionManager.getInstance();
		/**
		 * Connection to the current server; null until the first connect() succeeds.
		 */
		private Client connection = null;

		void signal() {
			log.debug("[Internal] Signal worker thread.");
			synchronized (bell) {
				bell.notifyAll();
			}
		}
		
		private void await(long timeout) throws InterruptedException  {
			synchronized (bell) {
				bell.wait(timeout);
			}
		}
		
		private void await() throws InterruptedException  {
			synchronized (bell) {
				bell.wait();
			}
		}
		
		/**
		 * Handles packages the server pushes on its own. An empty ProtocolPackage is written back
		 * as the reply, and the message is left for the deliverer thread rather than handled on
		 * the remoting thread.
		 */
		Processor messageNotifier = new Processor() {
			@Override
			public void handleRequest(Object appRequest, AppResponseOutput connResp) {
				if (!(appRequest instanceof ProtocolPackage)) {
					log.error("[Protocol] Received wrong message of class "
							+ appRequest.getClass() + ".");
					return;
				} else {
					ProtocolPackage message = (ProtocolPackage)appRequest;
					
					log.debug("[Message] Received: " + message.countElements() + " elements");
					
					connResp.write(new ProtocolPackage());
					
					// Make sure there is a ProtocolPackage queued for handling before any signal is sent out.
					mailbox.offer(message);
					
					delivererThread.signal();
					
					return;
				}
			}
		};
		
		/**
		 * Only wakes the thread on close. run() then sees isConnected() false and reconnects,
		 * because the URL turns off the library's own reconnect.
		 */
		ConnectionLifecycleListener disconnectionNotifier = new ConnectionLifecycleListener() {
			private ConnectionFactory connectionFactory;

			@Override
			public void connectionClosed(Connection connection) {
				log.warn("[Global] Server connection is closed, try reconnecting soon...");
				delivererThread.signal();
			}
			
			@Override
			public void connectionOpened(Connection connection) {
			}
			
			@Override
			public ConnectionFactory getConnectionFactory() {
				return connectionFactory;
			}
			
			@Override
			public void setConnectionFactory(ConnectionFactory connFactory) {
				this.connectionFactory = connFactory;
			}
		};
		
		/**
		 * Registering here puts the listener on the APP_NAME factory before connect() asks that
		 * manager for a connection.
		 */
		DelivererThread() {
			ConnectionFactory factory = clientManager.getConnectionFactory(APP_NAME);
			factory.addListener(disconnectionNotifier);
		}
		
		/**
		 * Deliveries taken from pending and not yet confirmed; touched only by this thread, so a
		 * plain LinkedList.
		 */
		private final List<Delivery> working = new LinkedList<Delivery>();
		
		/**
		 * Matches by instance and traces timing before removal. Example: collected at 1000, last
		 * connect at 1300, packed at 1900, confirmed at 2400. The scheduling delay is
		 * 1900-1300=600, above 500, so it is logged; the latency is 500.
		 */
		boolean remove(Deliverable deliverable) {
			if (Thread.currentThread() != this) {
				log.fatal("DelivererThread.remove() is not called in its own thread!", new Throwable());
			}
			for (int i = 0; i < working.size(); ++i) {
				if (working.get(i).deliverable == deliverable) {
					long timeDelivered = System.currentTimeMillis();
					
					Delivery delivery = working.get(i);
					long timePacked = delivery.timePacked;
					long timeCollected = delivery.timeCollected;
					// A delivery queued while disconnected measures its delay from the
					// reconnection, not from when it was queued.
					long timeReady = timeCollected > timeLastConnected ? timeCollected : timeLastConnected;
					long schedulingDelay = timePacked - timeReady;
					long responseLatency = timeDelivered - timePacked;
					
					if (schedulingDelay > SCHEDULING_DELAY_THRESHOLD
							|| responseLatency > RESPONSE_LATENCY_THRESHOLD
							|| log.isDebugEnabled()) {
						log.info("[Trace] Delivery time: " + deliverable
								+ " - " + schedulingDelay + "ms + "
								+ responseLatency + "ms.");
					}
					
					working.remove(i);
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Each pass handles pushed messages, reconnects if needed, then sends one package.
		 * Interruption during a reconnect or retry sleep returns from run(), leaving the thread
		 * dead.
		 */
		public void run() {
			
			log.warn("[Global] Deliverer thread is starting...");
			
			// TODO: a way to terminate this thread
			while (true) {
				
				// Any signal sent out means there are unhandled messages.
				// Anyway, it's a good habit to keep each message handling "transactional".
				if (mailbox.peek() == null
						&& pending.size() <= 0
						&& working.size() <= 0
						&& isConnected()) {
					try {
						// patrol delay
						await(DELIVERER_PATROL_PERIOD);
						continue;
					} catch(InterruptedException e) {
						// Once interrupted, the thread parks here for good
						while (true) {
							try {
								await();
							} catch(InterruptedException iex) {
								continue;
							}
						}
					}
				}
				
				ProtocolPackage message;
				// Pushed messages are handled first, while the thread is not inside an invoke.
				while ((message = mailbox.poll()) != null) {
					handleServerMessage(message);
				}
				
				if (! isConnected()) {
					// Timestamp and registrar notice come before the reconnect loop. The loop
					// retries every five seconds until some server accepts.
					timeLastDisconnected = System.currentTimeMillis();
					DataClientRegistrar.notifyDisconnection();
					log.warn("[Global] Connecting to servers...");
					while ( ! connect()) {
						try {
							Thread.sleep(GLOBAL_RECONNECTING_DELAY);
						} catch (InterruptedException e) {
							log.warn("[Global] Deliverer is interrupted during global reconnection delay: ", e);
							return;
						}
					}
				}
				
				// Caps the working list at 32. Example: with 30 unconfirmed, at most 2 more are
				// taken; with 32, none.
				pending.drainTo(working,
						MAX_NUM_DELIVERIES_PER_PACKAGE - working.size());
				
				if (working.size() > 0) {
					// One package per round carries every working deliverable.
					ProtocolPackage packagee = new ProtocolPackage();
					Iterator<Delivery> iterator = working.iterator();
					while (iterator.hasNext()) {
						Delivery delivery = iterator.next();
						try {
							// A false result drops the deliverable unsent. True keeps it in
							// working until the server confirms it. An exception also leaves it
							// there for the next round.
							if (! delivery.deliverable.pack(packagee)) {
								// Pack it as a success, so we remove it without retrying
								iterator.remove();
							}
							// Delivery time starts from the first completion of package
							if (delivery.timePacked == 0) { // Not packed yet
								delivery.timePacked = System.currentTimeMillis();
							}
						} catch (Exception e) {
							log.error("[Internal] Packaging " + delivery.deliverable
									+ " is failed (and skiped) due to: " + e);
						}
					}
					// No invoke when nothing was packed; deliveries that threw stay in working and
					// get the redelivery pause below.
					if (packagee.countElements() <= 0) {
						log.error("[Internal] Failed to package all deliverables, nothing to deliver.");
					} else {
						Object resp = null;
						try {
							// Synchronous call whose reply is handled on this thread, so handlers
							// that call delivered() reach remove() from the owning thread.
							resp = connection.invoke(packagee);
						} catch(Exception e) {
							if (e instanceof TimeoutException) {
								log.warn("[Remoting] Request timeout due to " + e);
							} else {
								log.error("[Remoting] Request failed due to " + e);
							}
							// Nothing is removed on failure; after this pause the same working
							// list is repacked.
							try {
								Thread.sleep(COMMUNICATION_RETRY_DELAY);
							} catch (InterruptedException ex) {
								log.warn("[Global] Deliverer is interrupted during delay for communication retry: "
										+ ex);
								return;
							}
						}
						
						if (resp != null) {
							if (resp instanceof ProtocolPackage) {
								log.debug("[Message] Server response: " + ((ProtocolPackage)resp).countElements() + " elements");
								handleServerMessage((ProtocolPackage)resp);
							} else {
								log.error("[Message] Server response is not a ProtocolPackage!");
							}
						}

					}
					
					// Counts deliveries the reply did not confirm through delivered().
					int undone = working.size();
					if (undone != 0) {
						log.debug("[Internal] " + undone
								+ " deliverables are not yet delivered.");
						try {
							// The exception clears the interrupt flag, and the loop carries on.
							Thread.sleep(DELAY_BEFORE_REDELIVERING);
						} catch (InterruptedException ex) {
						}
					}
					
				} // send out
			
			} // while (true)
		}
		
		/**
		 * Set on each successful connect() and read by remove() for timing.
		 */
		private long timeLastConnected;
		
		/**
		 * Set just before each reconnect attempt.
		 */
		long timeLastDisconnected;
		
		private boolean isConnected() {
			return connection != null && connection.isConnected();
		}
		
		public ServerAddress getConnectedServer() {
			return currentServer.address;
		}

		/**
		 * Closes a live connection first, then tries servers in list order and keeps the first
		 * that connects, so earlier entries are preferred. A success resets that server's failure
		 * count; the first failure logs a warning, later ones only debug lines.
		 */
		private boolean connect() {
			
			if (isConnected()) {
				connection.destroy();
			}
			
			List<ServerStatus> servers = ConfigClientConnectionManager.this.servers;
			if (servers.size() == 0) {
				loadDefaultServerList();
				if (servers.size() == 0) {
					log.fatal("[Global] No server address defined!");
					return false;
				}
			}

			for (ServerStatus server: servers) {
				String remotingUrl = makeRemotingUrl(server.address);
				try {
					// The APP_NAME key ties this connection to the factory holding
					// disconnectionNotifier.
					connection = clientManager.get(APP_NAME, remotingUrl);
					timeLastConnected = System.currentTimeMillis();
					connection.registerProcessor(ProtocolPackage.class, messageNotifier);
					currentServer = server;
					server.connectionFailureCount = 0;
					log.warn("[Global] Connected to server: " + server.address);
					return true;
				} catch (Exception e) {
					++server.connectionFailureCount;
					if (server.connectionFailureCount == 1) {
						// only warn on 1st time
						log.warn("[Global] Failed to connect to server: " + server.address);
					} else {
						log.debug("[Global] Failed to connect to server: "
								+ server.address + " ("
								+ server.connectionFailureCount + " times)");
					}
				}
			}
			return false;
		}
		
		/**
		 * Runs on the caller's thread: it interrupts the deliverer and reads its working list and
		 * connection from outside.
		 */
		public void destroy() {
			interrupt();
			
			if (working.size() > 0) {
				log.warn("[Global] Deliverer thread is stopped with pending deliveries.");
			}
			
			if (connection != null) {
				connection.destroy();
			}
		}
		
		/**
		 * Returns false if addresses exist already or reading fails. A missing resource gives a
		 * null stream, and the reader's NullPointerException is caught. A bad port stops at that
		 * line, but addresses added before it remain.
		 */
		private synchronized boolean loadDefaultServerList() {
			if (ConfigClientConnectionManager.this.servers.size() > 0) {
				// concurrency-safe check for any pre-loading
				return false;
			}
			try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(DEFAULT_SERVER_LIST_FILE);
					Reader reader = new InputStreamReader(inputStream);
					BufferedReader in = new BufferedReader(reader)) {
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					// Lines are trimmed first, so indented comments and blank lines are skipped too.
					if (line.startsWith("#") || line.isEmpty()) {
						continue;
					}
					ConfigClientConnectionManager.this.addServerAddress(line);
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}
		
		/**
		 * Each element is handled on its own; one that throws is logged and the rest still run.
		 */
		private void handleServerMessage(ProtocolPackage response) {
			for (ProtocolElement element: response) {
				try {
					handleElement(element);
				} catch (Exception e) {
					log.warn("Exception in processing " + element.getClass().getName() + ": ", e);
				}
			}
		}
		
		/**
		 * The first matching type wins. Containers are unfolded recursively, and their members
		 * that are not ProtocolElements are skipped.
		 */
		private void handleElement(ProtocolElement element) {
			if (element instanceof UserDataElement) {
				handleUserData((UserDataElement)element);
			} else if (element instanceof UserDataResultElement) {
				handleUserDataResult((UserDataResultElement)element);
			} else if (element instanceof DataClientRegResultElement) {
				handleDataClientRegResult((DataClientRegResultElement)element);
			} else if (element instanceof VersionElement) {
				// version elements are ignored
			} else if (element instanceof Iterable<?>) {
				// Unfold a ProtocolElement container recursively
				for (Object subElement: (Iterable<?>)element) {
					if (subElement instanceof ProtocolElement) {
						handleElement((ProtocolElement)subElement);
					}
				}
			} else if (element instanceof InvalidElement) {
				InvalidElement invalid = (InvalidElement)element;
				log.error("[Protocol] Invalid element (UID: "
						+ invalid.uid() + ") due to: " + invalid.getCause());
			} else {
				log.debug("[Protocol] Unrecognized protocol element in server response: "
						+ element);
			}
		}
		
		/**
		 * A null error means the server accepted the registration. The result reaches the local
		 * publisher or subscriber only if it implements RegisterResultObserver.
		 */
		private void handleDataClientRegResult(DataClientRegResultElement element) {
			
			String dataId = element.dataId;
			String clientId = element.clientId;
			Error error = element.error;
			
			DataClient client = null;
			
			if (element instanceof PublisherRegResultElement) {
				client = PublisherRegistrar.find(dataId, clientId);
				if (client == null) {
					log.error("[Internal] Publisher in register result can not be found locally!"
							+ " (Data ID: "+ dataId + ", Publisher ID: " + clientId + ")");
					return;
				}
			} else if (element instanceof SubscriberRegResultElement) {
				client = SubscriberRegistrar.find(dataId, clientId);
				if (client == null) {
					log.error("[Internal] Subscriber in register result can not be found locally!"
							+ " (Data ID: "+ dataId + ", Subscriber ID: " + clientId + ")");
					return;
				}
			} else {
				log.error("[Protocol] Unknown data client register result for " + element);
				return;
			}
			
			if (error == null) {
				log.warn("[Success] Registration of " + client + " is accepted.");
			} else {
				log.warn("[Failure] Registration of " + client + " is refused: " + error);
			}
			
			if (client instanceof RegisterResultObserver) {
				((RegisterResultObserver)client).handleRegisterResult(error == null, error);
			}
		}
		
		/**
		 * Logs a summary using only the first item as a sample. A non-null empty list still
		 * updates the repository; a null list logs "Empty", then a protocol error, and stops.
		 */
		private void handleUserData(UserDataElement element) {
			Revision revision = element.revision;
			String dataId = element.dataId;
			List<Object> data = element.getActualData();
			
			if (data == null || data.size() == 0) {
				log.info("[Data] Received. (ID: " + dataId + ", Revision: " + revision
						+ ", Empty)");
			} else {
				if(data.size() != element.size()) {
					// TODO: re-encode data segment in debug mode?
					log.info("[INTERNAL] Some unrecognized or corrupted data may be dropped."
							+ " (Reported: " + element.size() + ", Actual: " + data.size() + ")");
				}
				Object sample = data.get(0);
				if (sample instanceof String) {
					log.info("[Data] Received. (ID: " + dataId
							+ ", Revision: " + revision
							+ ", String: " + sample
							+ ", Count: " + data.size() + ")");
				} else {
					log.info("[Data] Received. (ID: " + dataId
							+ ", Revision: " + revision
							+ ", Class: " + sample.getClass().getSimpleName()
							+ ", Count: " + data.size() + ")");
				}
			}

			if (revision == null || dataId == null || data == null) {
				// TODO: store element for inspection
				log.error("[Protocol] Protocol error in parsing UserDataElement!");
				return;
			}
			DataRepository.update(dataId, data, revision);
		}
		
		/**
		 * All three fields are required, and the client must be both a Publisher and a
		 * PublisherDataResultObserver to get the result.
		 */
		private void handleUserDataResult(UserDataResultElement element) {
			String clientId = element.clientId;
			String dataId = element.dataId;
			if (clientId == null || dataId == null || element.revision == null) {
				// TODO: store element for inspection
				log.error("[Protocol] Protocol error in parsing UserDataElement!");
				return;
			}
			DataClient client = PublisherRegistrar.find(dataId, clientId);
			if (! (client instanceof Publisher)) {
				log.error("[Internal] Publisher ID (" + clientId
						+ ") of received user data result is not found!");
				return;
			}
			if (! (client instanceof PublisherDataResultObserver)) {
				log.error("[Internal] " + client.getClass() + " have not implemented " + 
						"PublisherDataResultObserver.");
				return;
			}
			PublisherDataResultObserver observer = (PublisherDataResultObserver)client;
			observer.handleDataResult(element);
		}

	}
	
	/**
	 * Pairs a deliverable with its queueing time and first pack time; timePacked stays 0 until the
	 * first successful pack. Equality is by deliverable instance, which is what pending.contains
	 * uses.
	 */
	static class Delivery {
		final Deliverable deliverable;
		final long timeCollected;
		long timePacked = 0;
		
		public Delivery(Deliverable deliverable) {
			super();
			this.deliverable = deliverable;
			timeCollected = System.currentTimeMillis();
		}

		@Override
		public boolean equals(Object object) {
			if (object == null) {
				return false;
			}
			return this.deliverable == ((Delivery)object).deliverable;
		}
		
	}
	
	/**
	 * Parses "host[:port]". Example: "h:9700" gives h and 9700, and "h" gives port 9600. With
	 * split limit 3, "h:1:x" gives port 1 and ignores the rest.
	 */
	class ServerAddress implements Serializable {
		String host;
		int port = DEFAULT_SERVER_PORT;
		
		private static final long serialVersionUID = 5171554116442724960L;
		
		ServerAddress(String address) {
			String[] parsed = address.split(":", 3);
			host = parsed[0];
			if (parsed.length >= 2) {
				try {
					port = Integer.parseInt(parsed[1]);
				} catch (NumberFormatException e) {
					String info = "Error parsing port number in address: " + address;
					log.error(info, e);
					throw new IllegalArgumentException(info, e);
				}
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ServerAddress other = (ServerAddress) obj;
			if (host == null) {
				if (other.host != null)
					return false;
			} else if (!host.equals(other.host))
				return false;
			if (port != other.port)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return host + ":" + port;
		}
	}
	
	/**
	 * Example:
	 * h:9600?_SERIALIZETYPE=2&_AUTORECONNECT=false&_HEARBEAT=true&_IDLETIMEOUT=30&_CONNECTTIMEOUT=5000&_TIMEOUT=3000.
	 * Auto-reconnect is off, so reconnecting is left to run().
	 */
	private String makeRemotingUrl(ServerAddress address) {
		StringBuilder url = new StringBuilder().append(address.host).append(":").append(address.port);
		url.append("?").append("_SERIALIZETYPE").append("=").append(2);
		url.append("&").append("_AUTORECONNECT").append("=false");
		url.append("&").append("_HEARBEAT").append("=true");
		url.append("&").append("_IDLETIMEOUT").append("=").append(String.valueOf(HEARTBEAT_PERIOD));
		url.append("&").append("_CONNECTTIMEOUT").append("=").append(String.valueOf(CONNECTION_TIMEOUT));
		url.append("&").append("_TIMEOUT").append("=").append(String.valueOf(COMMUNICATION_TIMEOUT));
		return url.toString();
	}

	/**
	 * Equality follows the address, which addIfAbsent uses to reject duplicates. The failure count
	 * is changed only by connect() on the deliverer thread.
	 */
	static class ServerStatus {
		final ServerAddress address;
		int connectionFailureCount;
		public ServerStatus(ServerAddress address) {
			super();
			this.address = address;
			this.connectionFailureCount = 0;
		}
		@Override
		public int hashCode() {
			return address.hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			return address.equals(((ServerStatus)obj).address);
		}
	}
	
}
