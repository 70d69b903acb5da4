/*
 * Starts one SCFSocketServer on a fixed local port with a Greeter provider, then builds consumer
 * proxies whose invocation handler gets the provider target pushed through its providers listener,
 * as the registry would. The tests share the static seen queue, which the provider's record method
 * and the callback Listener fill and the tests poll with a timeout. They cover declared and
 * undeclared exceptions, the key mapping of SCFServiceTargetUtil, one-way, future and callback
 * calls, a per-method timeout that feeds a statistics rule, and an in-process call through a
 * server holding a local worker.
 */
package com.raltetec.scf.consumer.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradafen.remoting.TimeoutException;
import com.raltetec.common.statistics.rule.CountRule;
import com.raltetec.common.statistics.rule.RuleConditionAbove;
import com.raltetec.common.statistics.rule.RuleKeys;
import com.raltetec.scf.SCFCallbackListener;
import com.raltetec.scf.configuration.SCFConfiguration;
import com.raltetec.scf.consumer.SCFResponseFuture;
import com.raltetec.scf.domain.MethodSpecial;
import com.raltetec.scf.domain.SCFServiceMetaData;
import com.raltetec.scf.exception.SCFException;
import com.raltetec.scf.provider.impl.SCFSocketServer;
import com.raltetec.scf.util.SCFServiceTargetUtil;
import com.raltetec.statistics.StatLog;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Consumers of the Greeter service, served by an SCFSocketServer in this process on a local port.
 */
class ConsumerInvocationTest {
	private static final int PORT = 12292;
	/**
	 * Static so the provider and the Listener, created apart from any test instance, can reach it;
	 * an item a test leaves unpolled is seen by the next poll.
	 */
	static final BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();
	private static SCFSocketServer server;
	private static SCFServiceMetaData provider;

	public static class GreetException extends Exception {
		private static final long serialVersionUID = 1L;

		public GreetException(String message) {
			super(message);
		}
	}

	public interface Greeter {
		String greet(String name) throws GreetException;

		String slow(long millis);

		String nap(long millis);

		int record(String text);

		String later(String text);

		String call(String text);
	}

	public static class GreeterImpl implements Greeter {
		public String greet(String name) throws GreetException {
			// Plain bad throws the declared GreetException; any other name starting with bad
			// throws an IllegalStateException, which Greeter does not declare.
			if (name.startsWith("bad")) {
				if (name.equals("bad")) {
					throw new GreetException("bad name");
				}
				throw new IllegalStateException("worse");
			}
			// The thread name tells a server worker thread from the caller's own thread.
			return "hello " + name + " from " + Thread.currentThread().getName();
		}

		public String slow(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
			}
			return "slept " + millis;
		}

		public String nap(long millis) {
			return slow(millis);
		}

		public int record(String text) {
			seen.add(text);
			return 1;
		}

		public String later(String text) {
			return "later " + text;
		}

		public String call(String text) {
			if (text.equals("bad")) {
				throw new IllegalArgumentException("bad call");
			}
			return "called " + text;
		}
	}

	public static class Listener implements SCFCallbackListener {
		public void onAppResponse(Object appResponse) {
			seen.add(appResponse);
		}

		public void onAppException(Throwable appException) {
			seen.add(appException);
		}

		public void onSCFException(SCFException scfException) {
			seen.add(scfException);
		}
	}

	@BeforeAll
	static void start() {
		provider = new SCFServiceMetaData();
		provider.setInterfaceName(Greeter.class.getName());
		provider.setVersion("1.0.0");
		provider.setTarget(new GreeterImpl());
		provider.addProperty("SERIALZETYPE", "hessian");
		SCFConfiguration configuration = new SCFConfiguration();
		configuration.setSCFServerPort(PORT);
		// Not published, so consumers reach it only through targets given to the handler directly.
		configuration.setAutoPublish(false);
		server = new SCFSocketServer();
		server.setSCFConfiguration(configuration);
		server.setProviderMetadatas(Collections.singletonMap(provider.getUniqueName(), provider));
		server.startSCFServer();
	}

	@AfterAll
	static void stop() {
		server.stopSCFServer();
	}

	/** A proxy whose handler got the provider's target as the registry pushes it, when given. */
	static Greeter consumer(SCFSocketServer socketServer, String... targets) {
		SCFServiceMetaData metadata = new SCFServiceMetaData();
		metadata.setInterfaceName(Greeter.class.getName());
		metadata.setVersion("1.0.0");
		// record is one-way, later returns through SCFResponseFuture and call reports to Listener;
		// the tests below show each returning at once.
		metadata.addAsyncallMethod("record");
		metadata.addAsyncallMethod("later:future");
		metadata.addAsyncallMethod("call:callback:" + Listener.class.getName());
		// Only slow gets a 300 ms timeout; nap sleeps the same way and still completes after 600
		// ms.
		metadata.setMethodSpecials(new MethodSpecial[] { new MethodSpecial("slow", 300) });
		SCFServiceConsumerInvocationHandler handler = new SCFServiceConsumerInvocationHandler(metadata, socketServer, new SCFConfiguration());
		if (targets.length > 0) {
			// Hands the target strings to the listener under the service's unique name, as a
			// registry push would; with no targets the proxy has no provider.
			handler.getProvidersListener().handleData(metadata.getUniqueName(), java.util.Arrays.<Object>asList((Object[]) targets));
		}
		return (Greeter) Proxy.newProxyInstance(Greeter.class.getClassLoader(), new Class<?>[] { Greeter.class }, handler);
	}

	static Greeter remote() {
		return consumer(null, SCFServiceTargetUtil.getTarget(String.valueOf(PORT), provider));
	}

	@Test
	void synchronousCallReturnsTheResultOrThrows() throws Exception {
		Greeter greeter = remote();
		assertTrue(greeter.greet("ann").startsWith("hello ann from SCF-"));
		assertEquals("bad name", assertThrows(GreetException.class, () -> greeter.greet("bad")).getMessage());
		SCFException undeclared = assertThrows(SCFException.class, () -> greeter.greet("bad2"));
		// An undeclared exception reaches the caller wrapped in SCFException, with the original as
		// cause.
		assertTrue(undeclared.getCause() instanceof IllegalStateException);
		assertThrows(SCFException.class, () -> consumer(null).greet("ann"));
	}

	@Test
	void targetKeysBecomeTheConnectionKeys() {
		// _SERIALZETYPE becomes _SERIALIZETYPE with java turned into 2, and CLIENTTIMEOUT becomes
		// _TIMEOUT keeping its value.
		assertEquals("h:1?_SERIALIZETYPE=2&_TIMEOUT=9",
				SCFServiceTargetUtil.formatTargetURL("h:1?_SERIALZETYPE=java&CLIENTTIMEOUT=9"));
	}

	@Test
	void onewayFutureAndCallbackReturnAtOnce() throws Exception {
		Greeter greeter = remote();
		// A one-way call returns Integer.MIN_VALUE at once instead of the provider's 1; the
		// provider's side effect still shows in seen.
		assertEquals(Integer.MIN_VALUE, greeter.record("noted"));
		assertEquals("noted", seen.poll(5, TimeUnit.SECONDS));

		assertEquals(null, greeter.later("x"));
		// The future call returned null; its result is fetched afterwards with a wait limit of
		// 3000.
		assertEquals("later x", SCFResponseFuture.getResponse(3000));

		assertEquals(null, greeter.call("y"));
		assertEquals("called y", seen.poll(5, TimeUnit.SECONDS));
		greeter.call("bad");
		// A provider exception on a callback call goes to onAppException rather than being thrown
		// at the caller.
		assertTrue(seen.poll(5, TimeUnit.SECONDS) instanceof IllegalArgumentException);
	}

	@Test
	void methodSpecialTimeoutAppliesToItsMethodOnly() throws Exception {
		RuleKeys keys = new RuleKeys("SCF-Consumer-Timeout", Greeter.class.getName() + ":1.0.0", "slow");
		CountRule timeouts = new CountRule(keys, new RuleConditionAbove(0), 0, TimeUnit.SECONDS);
		timeouts.addAction((rule, count) -> seen.add("timeouts " + count));
		// A count rule above 0 on the consumer-timeout key of slow; its action puts the count into
		// seen.
		StatLog.addRule(keys, 0, timeouts);
		Greeter greeter = remote();
		assertThrows(TimeoutException.class, () -> greeter.slow(1500));
		assertThrows(TimeoutException.class, () -> greeter.slow(1500));
		// Two timeouts happen, but the first message the action puts in seen reports a count of 1.
		assertEquals("timeouts 1", seen.poll(5, TimeUnit.SECONDS));
		assertEquals("slept 600", greeter.nap(600));
	}

	@Test
	void aServiceWithALocalWorkerIsCalledInProcess() throws Exception {
		Greeter greeter = consumer(server);
		// With no targets but a server holding the Greeter worker, the call runs on the test's own
		// thread.
		assertTrue(greeter.greet("bob").endsWith("from " + Thread.currentThread().getName()));
		assertThrows(GreetException.class, () -> greeter.greet("bad"));
	}
}
