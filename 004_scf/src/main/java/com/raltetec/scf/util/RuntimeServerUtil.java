package com.raltetec.scf.util;

import java.io.File;

/**
 * Where the application server running SCF keeps its configuration.
 */
public class RuntimeServerUtil {

    /**
     * The conf folder of the JBoss server instance (jboss.server.home.dir), ending with a
     * separator, or null when not running in one.
     */
    public static String getServerConfPath() {
        String serverHome = System.getProperty("jboss.server.home.dir");
        if (serverHome == null) {
            return null;
        }
        if (!serverHome.endsWith(File.separator)) {
            serverHome += File.separator;
        }
        return serverHome + "conf" + File.separator;
    }
}
