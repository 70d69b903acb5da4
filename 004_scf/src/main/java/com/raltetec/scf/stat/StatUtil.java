/*
 * Collects in-process statistics cheaply on caller threads and pushes them to Redis from
 * background daemon threads that start when the class loads. Named counters accumulate in
 * countHashMap with their keys marked in countKeys; events are counted per distinct name and
 * content in eventMap; entrance and exit counts live in two AtomicLongs. Every 2 or 3 seconds the
 * matching scheduler drains its data and writes it through RedisClientHelper, and a fourth thread
 * adds this host's identity to a Redis set every 30 seconds. rwLock lets many recorders run
 * together while a flush takes a consistent snapshot.
 */
package com.raltetec.scf.stat;

import com.raltetec.scf.configuration.SCFConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatUtil {
	private static final String STAT_EVENT_KEY_PRIFIX = "StatUtil_Event_";
	public static final Logger LOG = LoggerFactory.getLogger(StatUtil.class);

	public static final int MAX_EVENT = 100000;

	private static ConcurrentMap<String, AtomicInteger> countHashMap = new ConcurrentHashMap<String, AtomicInteger>();
	/**
	 * Keys touched since the last count flush, used as a set with dummy values; guarded by
	 * synchronizing on the map itself, since a HashMap alone is not thread-safe.
	 */
	private static Map<String, Object> countKeys = new HashMap<String, Object>();

	/**
	 * Volatile because the event scheduler replaces it with a fresh map each period and recorders
	 * must see the replacement.
	 */
	private static volatile ConcurrentMap<String, AtomicInteger> eventMap = new ConcurrentHashMap<String, AtomicInteger>();

	/**
	 * Set by every entrance or exit so the flush thread writes only when something changed.
	 */
	private static AtomicBoolean entranceAndExitOptFlag = new AtomicBoolean();
	private static AtomicLong entranceCounter = new AtomicLong();
	private static AtomicLong exitCounter = new AtomicLong();

	private static ReadWriteLock rwLock = new ReentrantReadWriteLock();

	private static final String ITEM_DELIMITER = "@";
	private static final String REDIS_KEY_DELIMITER = ":";

	private static final Object emptyObj = new Object();
	private static final String VALUE_DELIMITER = ",";
	private static final String HANDLE_ENTRANCE_AND_EXIT = "handle_entrance_and_exit";
	protected static final String SCF_HOST_HEARTBEAT_KEY = "scf_host_set";
	
	static {
		//scf_host_set 心跳数据
		startDaemon(new Runnable() {
			public void run() {
				Thread.currentThread().setName("ScfHost_heartbeat_sheduler");
				// Value is "ip,hostname,registry ip,version"; because it is a set member, repeated
				// adds from the same host leave one entry.
				StringBuilder ScfHost_heartbeat_value = new StringBuilder();
				ScfHost_heartbeat_value.append(SCFConfiguration.LOCAL_IP).append(",");
				ScfHost_heartbeat_value.append(SCFConfiguration.LOCAL_HOSTNAME).append(",");
				ScfHost_heartbeat_value.append(SCFConfiguration.REGISTRY_IP).append(",");
				ScfHost_heartbeat_value.append(SCFConfiguration.SCF_VERSION);

				for (;;) {
					try {
						RedisClientHelper.sAddMembers(SCF_HOST_HEARTBEAT_KEY, ScfHost_heartbeat_value.toString()); //set
					} catch (Exception e) {
						LOG.error("handleBacklogCount cause error: ", e);
					}

					try {
						// An interrupt is only logged; the loop keeps running.
						Thread.sleep(30 * 1000);
					} catch (InterruptedException e) {
						LOG.error("InterruptedException: ", e);
					}
				}
			}
		});
		
		//定时将计数同步到redis
		startDaemon(new Runnable() {
			public void run() {
				Thread.currentThread().setName("statUtil_count_sheduler");
				for (;;) {
					try {
						Thread.sleep(2 * 1000);
					} catch (InterruptedException e) {
						LOG.error("Exception cause error: ", e);
					}

					// Taking the marked keys and clearing the marks together means a key
					// incremented during this flush is marked again and picked up next period.
					List<String> allKeys = drainAllCountKeys();
					if (allKeys == null || allKeys.isEmpty()) {
						continue;
					}
					
					for (String key : allKeys) {
						AtomicInteger value = countHashMap.get(key);
						if (null == value) {
							continue;
						}

						try {
							//key为: table@task时以hash存储, 否则直接对key计数
							String[] keys = key.split(ITEM_DELIMITER);
							// getAndSet(0) takes the count and restarts it atomically, so
							// increments landing during the flush are kept for the next one; the
							// counter stays in the map for reuse.
							int val = value.getAndSet(0);
							// Example: "StatUtil_Count_x" has no "@" and becomes INCRBY on that
							// key; "tbl@task" incremented 3 times becomes HINCRBY tbl task 3. Only
							// the first two parts of a longer split are used.
							if (keys.length < 2) {
								RedisClientHelper.incrBy(key, val);
							} else {
								RedisClientHelper.hincrBy(keys[0], keys[1], val);
							}
						} catch (Exception e) {
							LOG.error("statUtil_count_sheduler, sync count data to redis cause error: ", e);
						}
					}
				}
			}
		});

		//定时将事件同步到redis列表
		startDaemon(new Runnable() {
			public void run() {
				Thread.currentThread().setName("statUtil_event_sheduler");
				for (;;) {
					try {
						Thread.sleep(3 * 1000);
					} catch (InterruptedException e) {
						LOG.error("cause error: ", e);
					}
					if (eventMap.isEmpty()) {
						continue;
					}

					ConcurrentMap<String, AtomicInteger> eventMapNew = new ConcurrentHashMap<String, AtomicInteger>();
					ConcurrentMap<String, AtomicInteger> eventMapCopy = null;

					// New events go to the fresh map while the old map is flushed. Each distinct
					// name and content pair is pushed once per period, carrying its count.
					// The write lock waits for events being recorded in the old map.
					rwLock.writeLock().lock();
					try {
						eventMapCopy = eventMap;
						eventMap = eventMapNew;
					} finally {
						rwLock.writeLock().unlock();
					}
					for (Map.Entry<String, AtomicInteger> entry : eventMapCopy.entrySet()) {
						String key = entry.getKey();
						try {
							// Keys are the prefix plus name, "@", content; if name or content
							// contains "@" the split gives more than two parts and the event is
							// skipped.
							String[] items = key.split(ITEM_DELIMITER);
							if (items.length != 2) {
								continue;
							}
							if (items[1] == null) {
								continue;
							}
							StringBuilder buf = new StringBuilder(items[1]);
							// Only the first occurrence of each placeholder is replaced. Example:
							// content "n=#cnt# at #timeStamp#" recorded 4 times in the period is
							// pushed as "n=4 at " followed by the current milliseconds.
							int idxTime = buf.indexOf(TIMESTAMP_TMPL);
							if (idxTime != -1) {
								buf.replace(idxTime, idxTime + TIMESTAMP_TMPL.length(), String.valueOf(System.currentTimeMillis()));
							}
							int idxCnt = buf.indexOf(CNT_TPML);
							if (idxCnt != -1) {
								buf.replace(idxCnt, idxCnt + CNT_TPML.length(), String.valueOf(entry.getValue().get()));
							}
							String content = buf.toString();
							// items[0] is the prefix plus name, so every content recorded under
							// one event name goes to the same capped Redis list.
							RedisClientHelper.rpush(items[0], content);
						} catch (Exception e) {
							LOG.error("sync event data to redis cause error: ", e);
						}
					}
					eventMapCopy = null;
				}
			}
		});
		
		//有变动时每2秒将调用入口和出口计数写入redis
		startDaemon(new Runnable() {
			public void run() {
				Thread.currentThread().setName("statUtil_handleBacklogCount_sheduler");
				for (;;) {
					// compareAndSet clears the flag before flushing, so an entrance or exit
					// arriving during the flush sets it again and triggers another write two
					// seconds later.
					if (entranceAndExitOptFlag.compareAndSet(true, false)) { //flush
						try {
							flushBacklogCount2Cache();
						} catch (Exception e) {
							LOG.error("handleBacklogCount cause error: ", e);
						}
					}

					try {
						Thread.sleep(2 * 1000);
					} catch (InterruptedException e) {
						LOG.error("InterruptedException: ", e);
					}
				}
			}
		});
	}

	/** The sync threads are daemons, so they do not keep the JVM alive at shutdown. */
	private static void startDaemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	static void flushBacklogCount2Cache() {
		long entranceCount = 0;
		long exitCount = 0;

		// The write lock waits for increments in progress, so the two counters are read as a pair
		// with no increment between the reads; both are running totals that are never reset.
		rwLock.writeLock().lock();
		try {
			entranceCount = entranceCounter.get();
			exitCount = exitCounter.get();
		} finally {
			rwLock.writeLock().unlock();
		}

		try {
			//redis key为 StatUtil_Count_<ip>:handle_entrance_and_exit, value为 entrance,exit
			RedisClientHelper.set(getNameCountKey(SCFConfiguration.LOCAL_IP + REDIS_KEY_DELIMITER + HANDLE_ENTRANCE_AND_EXIT), entranceCount + VALUE_DELIMITER + exitCount);
		} catch (Exception e) {
			LOG.error("sync data to redis cause error: ", e);
		}
	}


	/**
	 * The read lock only keeps a flush from reading mid-update; many callers may hold it together.
	 * The flag is set after the count is raised so the flush it triggers sees the new count.
	 */
	public static void handleEntrance() {
		rwLock.readLock().lock();
		try {
			entranceCounter.incrementAndGet();
		} finally {
			rwLock.readLock().unlock();
		}
		entranceAndExitOptFlag.set(true);
	}

	public static void handleExit() {
		rwLock.readLock().lock();
		try {
			exitCounter.incrementAndGet();
		} finally {
			rwLock.readLock().unlock();
		}
		entranceAndExitOptFlag.set(true);
	}

	private static List<String> drainAllCountKeys() {
		synchronized (countKeys) {
			if (countKeys.isEmpty()) {
				return Collections.emptyList();
			}
			List<String> keyList = new ArrayList<String>(countKeys.keySet());
			countKeys.clear();
			return keyList;
		}
	}

	/**
	 * The dummy value is unused; only the key's presence matters.
	 */
	private static void addCountKey(String key) {
		synchronized (countKeys) {
			countKeys.put(key, emptyObj);
		}
	}

	private static String getNameCountKey(String name) {
		return "StatUtil_Count_" + name;
	}
	
	/**
	 * Counts under the key exactly as given, which may contain "@" to target a Redis hash field.
	 */
	public static void incNameStatAsyncWithFullKey(String key) {
		// The count is raised before the key is marked, so a flush that finds the mark also finds
		// the increment.
		increment(key);
		addCountKey(key);
	}

	/**
	 * Prefixes the name with "StatUtil_Count_" before counting, so the Redis key is that prefixed
	 * name.
	 */
	public static void incNameStatAsync(String name) {
		String key = getNameCountKey(name);
		increment(key);
		addCountKey(key);
	}

	private static void increment(String key) {
		// putIfAbsent starts a new key at 1, so only a key already present needs the increment and
		// the first caller is not counted twice.
		AtomicInteger existsVal = countHashMap.putIfAbsent(key, new AtomicInteger(1));

		if (null != existsVal) {
			existsVal.incrementAndGet();
		}
	}

	public static final String CNT_TPML = "#cnt#";
	public static final String TIMESTAMP_TMPL = "#timeStamp#";

	/**
	 * content 中#cnt# 会被替换成判断周期内的事件数量, #timeStamp#替换成当前时间
	 *
	 * @param name
	 * @param content
	 */
	public static void recordEventAsync(String name, String content) {
		StringBuilder keyBuf = new StringBuilder(128);
		keyBuf.append(STAT_EVENT_KEY_PRIFIX).append(name).append(ITEM_DELIMITER).append(content);

		// Holding the read lock while reading eventMap makes the scheduler's swap wait for this
		// update, so the count lands in a map that will still be flushed.
		rwLock.readLock().lock();
		try {
			AtomicInteger counter = eventMap.putIfAbsent(keyBuf.toString(), new AtomicInteger(1));
			if (counter != null) {
				counter.incrementAndGet();
			}
		} finally {
			rwLock.readLock().unlock();
		}
	}

}
