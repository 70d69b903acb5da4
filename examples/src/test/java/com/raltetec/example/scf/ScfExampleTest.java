package com.raltetec.example.scf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetec.registry.client.SubscriberRegistrar;
import com.raltetec.registry.server.RegistryServer;
import com.raltetec.scf.SCFServiceMetadatas;
import com.raltetec.scf.domain.SCFServiceMetaData;
import com.raltetec.scf.exception.SCFException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The README's SCF example: the registry stand-in (on the address registry_server_address.conf
 * gives), the provider in a process of its own, the consumer host in this one.
 */
class ScfExampleTest {

    @Test
    void importerWiresConsumersToThePublishedProvider() throws Exception {
        RegistryServer registry = new RegistryServer(9600);
        registry.start();
        // The child uses this JVM's java binary and class path, and its merged output lets the
        // ready line be read from one stream.
        Process provider = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dscf.server.port=12296",
                "-Dscf.config.file=" + Path.of("target", "none", "scfconfig.properties"), ScfExample.class.getName(), "provider")
                .redirectErrorStream(true).start();
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(provider.getInputStream()));
            // Reads provider output line by line until the ready message printed by ScfExample
            // appears.
            for (String line = ""; !line.startsWith("Provider started"); line = output.readLine()) {
                assertNotNull(line, "provider ended");
            }
            // This consumer entry has a plain HelloServiceImpl target, and the host start below is
            // expected to remove it from the consumer list.
            SCFServiceMetaData notAProxy = new SCFServiceMetaData();
            notAProxy.setInterfaceName(HelloService.class.getName());
            notAProxy.setVersion("0.1");
            notAProxy.setTarget(new HelloServiceImpl());
            SCFServiceMetadatas.addConsumerMetadata(notAProxy);

            HelloService hello = JBossHost.start("scf-consumer.xml").getBean("helloService", HelloService.class);

            assertFalse(SCFServiceMetadatas.getConsumerMetadatas().contains(notAProxy));
            String name = HelloService.class.getName() + ":1.0.0";
            assertNotNull(SubscriberRegistrar.find(name, "SCFSubscriber-" + name));
            String answer = null;
            // Early calls may throw SCFException until the provider list arrives, so the test
            // makes up to 21 calls, 500 ms apart, before it fails.
            for (int attempt = 0; answer == null; attempt++) {
                try {
                    answer = hello.sayHello("ann");
                } catch (SCFException e) {
                    assertTrue(attempt < 20, e.toString());
                    Thread.sleep(500);
                }
            }
            // An answer that does not end with this JVM's runtime name shows that the provider
            // process answered.
            assertTrue(answer.startsWith("Hello ann, from provider process") && !answer.endsWith(
                    java.lang.management.ManagementFactory.getRuntimeMXBean().getName()), answer);
        } finally {
            provider.destroy();
            registry.stop();
        }
    }
}
