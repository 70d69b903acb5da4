/*
 * Runs a registry server and loads provider.xml so its provider elements register their metadata,
 * then serves every registered provider from one unpublished SCFSocketServer. The tests check the
 * registered provider's target settings and worker, call it through consumer.xml beans, reject
 * duplicate bean ids, and use factory.xml to get one consumer bean for each of two providers that
 * publish themselves to the registry.
 */
package com.raltetec.scf.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetec.registry.client.ConfigClientManager;
import com.raltetec.registry.server.RegistryServer;
import com.raltetec.scf.SCFServiceMetadatas;
import com.raltetec.scf.configuration.SCFConfiguration;
import com.raltetec.scf.domain.SCFServiceMetaData;
import com.raltetec.scf.exception.SCFException;
import com.raltetec.scf.provider.impl.SCFSocketServer;
import com.raltetec.scf.spring.util.SuperSCFSpringConsumerBean;
import com.raltetec.scf.spring.util.SuperSCFSpringConsumerBeanFactory;
import com.raltetec.scf.util.SCFServiceTargetUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class SpringNamespaceTest {
    /**
     * The factory test's servers take the next two ports, PORT + 1 and PORT + 2.
     */
    private static final int PORT = 12293;
    private static RegistryServer registry;
    private static SCFSocketServer server;

    public interface Hello {
        String hello(String name);
    }

    public static class HelloImpl implements Hello {
        private String from = "provider";

        public void setFrom(String from) {
            this.from = from;
        }

        public String hello(String name) {
            return from + " says hello to " + name;
        }
    }

    /**
     * Starts a server on the port for the given metadata map, publishing to the registry only when
     * publish is true.
     */
    static SCFSocketServer serve(int port, boolean publish, Map<String, SCFServiceMetaData> providers) {
        SCFConfiguration configuration = new SCFConfiguration();
        configuration.setSCFServerPort(port);
        configuration.setAutoPublish(publish);
        SCFSocketServer socketServer = new SCFSocketServer();
        socketServer.setSCFConfiguration(configuration);
        socketServer.setProviderMetadatas(providers);
        socketServer.startSCFServer();
        return socketServer;
    }

    @BeforeAll
    static void start() throws Exception {
        registry = new RegistryServer(19613);
        registry.start();
        // Points registry clients at the server just started on 19613.
        ConfigClientManager.addServerAddress("127.0.0.1:19613");
        // Closing the context at once is enough: the provider beans registered their metadata in
        // the static SCFServiceMetadatas, which the server below reads.
        new ClassPathXmlApplicationContext("provider.xml").close();
        server = serve(PORT, false, SCFServiceMetadatas.getProviders());
    }

    @AfterAll
    static void stop() {
        server.stopSCFServer();
        registry.stop();
    }

    @Test
    void providerElementRegistersItsServiceAndSettings() {
        // Provider metadata is keyed by interface name and version, here the default 1.0.0.
        SCFServiceMetaData metadata = SCFServiceMetadatas.getProviders().get(Hello.class.getName() + ":1.0.0");
        String target = SCFServiceTargetUtil.getTarget(String.valueOf(PORT), metadata);
        // Both settings travel from provider.xml through the metadata properties into the target
        // URL.
        assertTrue(target.contains("SERIALZETYPE=java") && target.contains("CLIENTTIMEOUT=2000"), target);
        assertTrue(server.getWorker(metadata.getUniqueName()) instanceof HelloImpl);
    }

    @Test
    void consumerElementCallsItsTargetAddress() {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("consumer.xml")) {
            Hello hello = (Hello) context.getBean("hello");
            assertEquals("provider says hello to ann", hello.hello("ann"));
            // toString on the proxy is answered by its handler, whose class name shows in the
            // result.
            assertTrue(hello.toString().contains("SCFSpringConsumerBeanHandler"));
            Hello unwired = (Hello) context.getBean("unwired");
            // A consumer with no target fails on call, not on load, with SCF-6005 as the message.
            assertEquals("SCF-6005", assertThrows(SCFException.class, () -> unwired.hello("ann")).getMessage());
        }
        BeanDefinitionStoreException duplicate = assertThrows(BeanDefinitionStoreException.class,
                () -> new ClassPathXmlApplicationContext("duplicate.xml"));
        assertTrue(duplicate.getMessage().contains("Duplicate spring bean id hello"), duplicate.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void factoryGivesABeanForEachPublishedProvider() throws Exception {
        Set<String> answers = new HashSet<String>();
        SCFSocketServer[] servers = new SCFSocketServer[2];
        for (int i = 0; i < 2; i++) {
            HelloImpl impl = new HelloImpl();
            impl.setFrom("provider" + i);
            SCFServiceMetaData metadata = new SCFServiceMetaData();
            metadata.setInterfaceName(Hello.class.getName());
            metadata.setVersion("2.0.0");
            metadata.setGroup("SCF");
            metadata.setTarget(impl);
            // Version 2.0.0 keeps these providers apart from the 1.0.0 one on the shared server;
            // publishing makes them visible to factory.xml through the registry.
            servers[i] = serve(PORT + 1 + i, true, Map.of(metadata.getUniqueName(), metadata));
        }
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("factory.xml")) {
            for (SuperSCFSpringConsumerBean bean : (List<SuperSCFSpringConsumerBean>) context.getBean("hellos")) {
                // Each bean's object is a proxy bound to one provider, so the set ends up with one
                // greeting per provider.
                answers.add(((Hello) bean.getObject()).hello("bob"));
            }
        } finally {
            // Stopped in finally so the ports are freed even if the context or a call fails.
            servers[0].stopSCFServer();
            servers[1].stopSCFServer();
        }
        assertEquals(Set.of("provider0 says hello to bob", "provider1 says hello to bob"), answers);
        // An unknown version yields an empty list rather than an error.
        assertTrue(SuperSCFSpringConsumerBeanFactory.getBeans(Hello.class.getName(), "9.9.9").isEmpty());
    }
}
