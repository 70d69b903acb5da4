/*
 * Starts a registry on port 19611 and an SCFSocketServer on 12291 that serves one Echo worker as
 * demo.Echo:1.0.0. It then checks calls made through the remoting connection manager and the
 * target the server publishes. Both tests share the server and registry, which are started once.
 */
package com.raltetec.scf.provider.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradafen.remoting.impl.DefaultConnectionManager;
import com.raltetec.registry.client.ConfigClientManager;
import com.raltetec.registry.client.SubscriberRegistrar;
import com.raltetec.registry.client.SubscriberRegistration;
import com.raltetec.registry.server.RegistryServer;
import com.raltetec.scf.configuration.SCFConfiguration;
import com.raltetec.scf.domain.SCFRequest;
import com.raltetec.scf.domain.SCFResponse;
import com.raltetec.scf.domain.SCFServiceMetaData;
import com.raltetec.scf.serialize.SerializationTest;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SCFSocketServerTest {
    private static final int PORT = 12291;
    private static RegistryServer registry;
    private static SCFSocketServer server;

    /**
     * echo is what SerializationTest.request() calls; for hello, 3 and [a, b] it returns hello3[a,
     * b]. fail throws, so the client side can check the exception it gets back.
     */
    public static class Echo {
        public String echo(String text, int times, List<String> list) {
            return text + times + list;
        }

        public String fail(String name) throws FileNotFoundException {
            throw new FileNotFoundException(name);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        registry = new RegistryServer(19611);
        registry.start();
        // The registry client needs this address before startSCFServer publishes.
        ConfigClientManager.addServerAddress("127.0.0.1:19611");
        SCFServiceMetaData metadata = new SCFServiceMetaData();
        metadata.setInterfaceName("demo.Echo");
        metadata.setVersion("1.0.0");
        metadata.setTarget(new Echo());
        // This property reappears as the query of the published target.
        metadata.addProperty("SERIALZETYPE", "hessian");
        SCFConfiguration configuration = new SCFConfiguration();
        configuration.setSCFServerPort(PORT);
        server = new SCFSocketServer();
        server.setSCFConfiguration(configuration);
        server.setProviderMetadatas(Collections.singletonMap(metadata.getUniqueName(), metadata));
        server.startSCFServer();
    }

    @AfterAll
    static void stop() {
        server.stopSCFServer();
        registry.stop();
    }

    /**
     * With no method, the default echo call is sent; otherwise a one-argument call, with
     * sigsAndArgs[0] as signature and sigsAndArgs[1] as argument.
     */
    private static SCFResponse call(String url, String method, String... sigsAndArgs) throws Exception {
        SCFRequest request = SerializationTest.request();
        if (method != null) {
            request.setMethodName(method);
            request.setMethodArgSigs(new String[] { sigsAndArgs[0] });
            request.setMethodArgs(new Object[] { sigsAndArgs[1] });
        }
        return (SCFResponse) DefaultConnectionManager.getInstance().get("_SCF", url).invoke(request);
    }

    @Test
    void servesItsWorkersToNewAndOldProtocolClients() throws Exception {
        // _SERIALIZETYPE=1 is Hessian and 2 Java, as in SerializationTest; the second call uses
        // the bare address with no query.
        String url = "127.0.0.1:" + PORT + "?_SERIALIZETYPE=1&_TIMEOUT=3000";
        assertEquals("hello3[a, b]", call(url, null).getAppResponse());
        assertEquals("hello3[a, b]", call("127.0.0.1:" + PORT, null).getAppResponse());
        // The worker's FileNotFoundException comes back as the response value, not as an error.
        Object thrown = call(url.replace("=1", "=2"), "fail", "java.lang.String", "nofile").getAppResponse();
        assertTrue(thrown instanceof FileNotFoundException && "nofile".equals(((Throwable) thrown).getMessage()), String.valueOf(thrown));
        // A method with no match, and below it a service with no worker, both come back as error
        // responses.
        assertTrue(call(url, "missing", "java.lang.String", "x").isError());
        SCFRequest unknown = SerializationTest.request();
        unknown.setTargetServiceUniqueName("demo.Unknown:1.0.0");
        assertTrue(((SCFResponse) DefaultConnectionManager.getInstance().get("_SCF", url).invoke(unknown)).isError());
    }

    @Test
    void publishesItsTargetUnderTheUniqueName() throws Exception {
        BlockingQueue<List<Object>> targets = new LinkedBlockingQueue<List<Object>>();
        SubscriberRegistrar.register(new SubscriberRegistration("test", "demo.Echo:1.0.0"))
                .setDataObserver((dataId, data) -> targets.add(data));
        // Waits up to 15 s for the first data pushed; one metadata gives one target, ending in the
        // port and the SERIALZETYPE property.
        List<Object> published = targets.poll(15, TimeUnit.SECONDS);
        assertEquals(1, published.size());
        assertTrue(((String) published.get(0)).endsWith(":" + PORT + "?SERIALZETYPE=hessian"), published.toString());
    }
}
