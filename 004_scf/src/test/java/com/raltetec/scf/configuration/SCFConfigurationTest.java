/*
 * Checks how SCFConfiguration.start reads its settings. It loads the file named by the
 * scf.config.file system property, and system properties override that file. Missing or unparsable
 * values fall back to defaults, and the settings come from elsewhere once the named file is
 * deleted.
 */
package com.raltetec.scf.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SCFConfigurationTest {

    @Test
    void startReadsTheNamedFileThenTheClasspathCopy(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("scf.properties");
        // set before SCFConfiguration loads: its static block resolves the file once
        System.setProperty("scf.config.file", file.toString());
        Files.write(file, Arrays.asList("scf.server.port=13300", "scf.server.min.poolsize=7",
                "scf.server.max.poolsize=9x", "scf.run.mode=1", "scf.service.online=false",
                "scf.auto.publish=false", "scf.stat.method.invoke=true", "scf.jvm.dump.path=/dumps/",
                "scf.slow.api.datum.millis=50", "scf.client.slow.api.datum.millis=60",
                "scf.stat.config.redis=enable=false"));
        SCFConfiguration c = new SCFConfiguration();
        c.start();
        assertEquals(file.toString(), c.getScfConfigFile());
        assertEquals(13300, c.getSCFServerPort());
        assertEquals(7, c.getSCFServerMinPoolSize());
        // 9x is not a number, so the max pool size keeps 600 while the min size from the same file
        // is read.
        assertEquals(600, c.getSCFServerMaxPoolSize());
        // A run mode of 1 is RELEASE.
        assertEquals(SCFConfigurationMBean.RELEASE, c.getRunmode());
        assertFalse(c.isOnLineService());
        assertFalse(c.isAutoPublish());
        assertTrue(c.isStatMethodInvoke());
        assertEquals("/dumps/", c.getJvmDumpPath());
        assertEquals(50, c.getSlowApiDatumMillis());
        assertEquals(60, c.getClientSlowApiDatumMillis());

        // System properties win over the same keys in the file; they are cleared afterwards so the
        // next steps see the file alone.
        System.setProperty("scf.server.port", "14400");
        System.setProperty("scf.auto.publish", "true");
        c = new SCFConfiguration();
        c.start();
        assertEquals(14400, c.getSCFServerPort());
        assertTrue(c.isAutoPublish());
        System.clearProperty("scf.server.port");
        System.clearProperty("scf.auto.publish");

        // no port in the file: the default port, and the settings after it are still read
        Files.write(file, Arrays.asList("scf.run.mode=1"));
        c = new SCFConfiguration();
        c.start();
        // With only the run mode in the file, the port falls back to 12200.
        assertEquals(12200, c.getSCFServerPort());
        assertEquals(SCFConfigurationMBean.RELEASE, c.getRunmode());

        Files.delete(file);
        // With the file deleted, the settings no longer come from it: online service is back to
        // true and the client slow threshold to 300.
        c = new SCFConfiguration();
        c.start();
        assertEquals(12200, c.getSCFServerPort());
        assertTrue(c.isOnLineService());
        assertEquals(300, c.getClientSlowApiDatumMillis());
        // set only once a file was loaded: the classpath copy was
        assertEquals(System.getProperty("user.home") + File.separator + "jvmdump" + File.separator,
                c.getJvmDumpPath());
    }
}
