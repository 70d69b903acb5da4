/*
 * Loads the framework's runtime settings from a properties file into an object that is also
 * exposed through an MBean interface. At class load, a static block resolves the config path and
 * looks up the local IPv4 address, the host name and the registry host's address. The path comes
 * from a system property, then the default conf folder under JBOSS_HOME, then a server conf path
 * from a utility. start() reads that file, or a classpath resource when the file is absent,
 * overrides the defaults one setting at a time, configures the Redis statistics client and records
 * a start event. Until start() runs, the getters return the field defaults.
 */
package com.raltetec.scf.configuration;

import com.raltetec.scf.stat.RedisClientManager;
import com.raltetec.scf.stat.StatUtil;
import com.raltetec.scf.util.RuntimeServerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCFConfiguration implements SCFConfigurationMBean {

    private static final Logger LOG = LoggerFactory
            .getLogger(SCFConfiguration.class);
    private static final String SCFCONFIG_PROPERTIES_FILE = "scfconfig.properties";
    private static final String SCF_CONFIG_FILE_KEY = "scf.config.file";
    private static final String SCF_SERVER_PORT_KEY = "scf.server.port";
    private static final String SCF_SERVER_MIN_POOLSIZE_KEY = "scf.server.min.poolsize";
    private static final String SCF_SERVER_MAX_POOLSIZE_KEY = "scf.server.max.poolsize";
    private static final String SCF_RUN_MODE_KEY = "scf.run.mode";
    private static final String SCF_AUTO_PUBLISH_KEY = "scf.auto.publish";
    private static final String SCF_SERVICE_ONLINE_KEY = "scf.service.online";
    private static final String SCF_STAT_CONFIG_REDIS = "scf.stat.config.redis";
    private static final String SCF_JVM_DUMP_PATH_KEY = "scf.jvm.dump.path";
    private static final String SCF_STAT_METHOD_INVOKE_KEY = "scf.stat.method.invoke";
    private static final String SCF_SLOW_API_DATUM_MILLIS_KEY = "scf.slow.api.datum.millis";
    private static final String SCF_CLIENT_SLOW_API_DATUM_MILLIS_KEY = "scf.client.slow.api.datum.millis";

    /**
     * This is null when the system property is unset; the static block below then tries the other
     * locations, and it stays null if none applies.
     */
    private static String scfConfigFile = System
            .getProperty(SCF_CONFIG_FILE_KEY);

    static {
        if (scfConfigFile == null) {
            String jbossHome = System.getenv("JBOSS_HOME");
            if (jbossHome != null) {
                // A separator is added only when missing, so a home of /opt/jb gives
                // /opt/jb/server/default/conf/scfconfig.properties on Unix.
                if (!jbossHome.endsWith(File.separator)) {
                    jbossHome += File.separator;
                }
                scfConfigFile = jbossHome + "server" + File.separator
                        + "default" + File.separator + "conf" + File.separator
                        + SCFCONFIG_PROPERTIES_FILE;
            }
            if (scfConfigFile == null) {
                String serverConfPath = RuntimeServerUtil.getServerConfPath();
                if(serverConfPath != null) {
                    // The name is joined with no separator, so the utility's path must already end
                    // with one for the file to land inside that folder.
                    scfConfigFile = serverConfPath + SCFCONFIG_PROPERTIES_FILE;
                }
            }
        }

        // These lookups run once per class load and may touch the network, and each one falls back
        // to a placeholder string instead of throwing.
        LOCAL_IP = getLocalIPList();
        LOCAL_HOSTNAME = getLocalHostName();
        REGISTRY_IP = getHostIp("registry.example");
    }

    /**
     * Java lets the static block above assign these blank finals even though they are declared
     * after it.
     */
    public static final String LOCAL_IP;
    public static final String LOCAL_HOSTNAME;
    public static final String REGISTRY_IP;

    public final static String SCF_VERSION = "1.3.7";

    /**
     * start() passes each of these instance defaults as its fallback, so a missing or unparsable
     * key keeps the value shown.
     */
    private int scfServerMinPoolSize = 100;
    private int scfServerMaxPoolSize = 600;

    /**
     * No key read in start() sets the profiler values; they change only through their setters.
     */
    private int providerProfiler = 500;
    private int consumerProfiler = 3000;

    private int scfServerPort = 12200;

    private boolean isAutoPublish = true;
    private boolean isOnLineService = true;
    private boolean isStatMethodInvoke = false;

    private String jvmDumpPath;
    /**
     * 0为测试环境 1为发布环境 默认为测试环境
     */
    private int runmode = TEST;

    /**
     * This is the server-side slow API threshold in milliseconds; the client-side one below is
     * read from its own key in start().
     */
    private int slowApiDatumMillis = 200;

    private int clientSlowApiDatumMillis = 300;

    public void start() {

        Properties props = new Properties();
        InputStream in = null;
        try {
            // When no config path was resolved, scfConfigFile is null and this constructor throws
            // NullPointerException. The catch below logs it, and every setting keeps its default.
            File configFile = new File(scfConfigFile);
            if (configFile.exists()) {
                in = new FileInputStream(configFile);
            } else {
                in = this.getClass().getClassLoader()
                        .getResourceAsStream(SCFCONFIG_PROPERTIES_FILE);
            }
            // When neither the file nor the classpath resource exists, in is null and load throws,
            // so nothing is read. Any exception from a later step likewise skips every step after
            // it.
            props.load(in);
            // The system property beats the file for the port, and an unparsable system value is
            // silently ignored. If the file has no port key or an unparsable one, the port keeps
            // its default and the settings below are still read.
            String serverPort = System.getProperty(SCF_SERVER_PORT_KEY);
            if (serverPort != null) {
                try {
                    this.scfServerPort = Integer.parseInt(serverPort
                            .trim());
                } catch (Exception e) {
                }
            } else {
                this.setSCFServerPort(getIntValue(props, SCF_SERVER_PORT_KEY, scfServerPort));
            }

            // A missing key leaves the service online, and a missing stat key leaves method-invoke
            // statistics off.
            isOnLineService = getBooleanValue(props, SCF_SERVICE_ONLINE_KEY,
					true);
			isStatMethodInvoke = getBooleanValue(props, SCF_STAT_METHOD_INVOKE_KEY, false);
            jvmDumpPath = props.getProperty(SCF_JVM_DUMP_PATH_KEY);
            // Without the key, dumps go to a jvmdump folder in the user's home, such as
            // /home/app/jvmdump/, and the path keeps its trailing separator.
            if (jvmDumpPath == null) {
                jvmDumpPath = System.getProperty("user.home") + File.separator + "jvmdump" + File.separator;
            }

            String redisConfig = props.getProperty(SCF_STAT_CONFIG_REDIS);
            LOG.info("redisConfig is " + redisConfig);
            // An absent or empty value falls back to the built-in settings string, so
            // refreshConfig always receives a non-empty config.
            if (null == redisConfig || "".equals(redisConfig)) {
                redisConfig = "servers=172.23.0.11:6379 timeout=1000 maxWaitMillis=1000 maxTotal=200 enable=true";
            }
            RedisClientManager.refreshConfig(redisConfig, false);

            // Auto-publish uses the same order as the port: the system property first, then the
            // file, then true.
            this.setAutoPublish(parseAutoPublish(props));

            this.setSCFServerMinPoolSize(getIntValue(props,
                    SCF_SERVER_MIN_POOLSIZE_KEY, scfServerMinPoolSize));

            this.setSCFServerMaxPoolSize(getIntValue(props,
                    SCF_SERVER_MAX_POOLSIZE_KEY, scfServerMaxPoolSize));

            // An absent or invalid value gives TEST.
            this.setRunmode(this.getIntValue(props, SCF_RUN_MODE_KEY, TEST));

            // Both thresholds fall back to their current values, 200 and 300 ms unless a setter
            // changed them before start().
            this.setSlowApiDatumMillis(getIntValue(props, SCF_SLOW_API_DATUM_MILLIS_KEY, slowApiDatumMillis));
            this.setClientSlowApiDatumMillis(getIntValue(props, SCF_CLIENT_SLOW_API_DATUM_MILLIS_KEY, clientSlowApiDatumMillis));

        } catch (Exception ex) {
            // Every failure is caught here, so start() still returns normally and the start event
            // below is still recorded.
            LOG.error("read SCFCONFIG_PROPERTIES_FILE cause error: ", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        // This runs even when loading failed, and it reports the host name resolved at class load.
        StatUtil.recordEventAsync("scf_timeup", "SCF Host" + SCFConfiguration.LOCAL_HOSTNAME + " Start");

    }

    /**
     * The value is trimmed before parsing, so " 8080 " yields 8080. A non-number such as 80a is
     * logged and yields the default, as does a missing key.
     */
    private int getIntValue(Properties props, String key, int defalueValue) {
        try {
            String propVal = props.getProperty(key);
            if (propVal == null) {
                return defalueValue;
            } else {
                return Integer.parseInt(propVal.trim());
            }
        } catch (Exception ex) {
            LOG.error("getIntValue cause error: ", ex);
        }
        return defalueValue;
    }

	/**
	 * Boolean.parseBoolean gives true only for the text true in any letter case after trimming, so
	 * yes or 1 give false; only a missing key yields the default.
	 */
	private boolean getBooleanValue(Properties props, String key, boolean defalueValue) {
		try {
			String propVal = props.getProperty(key);
			if (propVal == null) {
				return defalueValue;
			} else {
				return Boolean.parseBoolean(propVal.trim());
			}
		} catch (Exception ex) {
			LOG.error("getIntValue cause error: ", ex);
		}
		return defalueValue;
	}

    /**
     * Returns true when neither source has the key. Any value that is set but is not true, such as
     * off, turns auto-publish off.
     */
    private boolean parseAutoPublish(Properties props) {
        String autoPublishStr = System.getProperty(SCF_AUTO_PUBLISH_KEY);
        if (autoPublishStr == null) {
            autoPublishStr = props.getProperty(SCF_AUTO_PUBLISH_KEY);
        }

        if (autoPublishStr != null) {
            try {
                return Boolean.parseBoolean(autoPublishStr.trim());
            } catch (Exception ex) {
                LOG.error("parseAutoPublish cause error: ", ex);
            }
        }
        return true;
    }

    @Override
    public int getRunmode() {
        return runmode;
    }

    @Override
    public void setRunmode(int mode) {
        runmode = mode;
    }

    @Override
    public int getSCFServerPort() {
        return scfServerPort;
    }

    @Override
    public void setSCFServerPort(int port) {
        this.scfServerPort = port;
    }

    @Override
    public int getSCFServerMaxPoolSize() {
        return scfServerMaxPoolSize;
    }

    @Override
    public void setSCFServerMaxPoolSize(int maxPoolSize) {
        this.scfServerMaxPoolSize = maxPoolSize;
    }

    @Override
    public int getSCFServerMinPoolSize() {
        return scfServerMinPoolSize;
    }

    @Override
    public void setSCFServerMinPoolSize(int minPoolSize) {
        this.scfServerMinPoolSize = minPoolSize;
    }

    @Override
    public int getConsumerProfiler() {
        return consumerProfiler;
    }

    @Override
    public void setConsumerProfiler(int consumerProfiler) {
        this.consumerProfiler = consumerProfiler;
    }

    @Override
    public int getProviderProfiler() {
        return providerProfiler;
    }

    @Override
    public void setProviderProfiler(int providerProfiler) {
        this.providerProfiler = providerProfiler;
    }

    @Override
    public boolean isAutoPublish() {
        return isAutoPublish;
    }

    @Override
    public void setAutoPublish(boolean isAutoPublish) {
        this.isAutoPublish = isAutoPublish;
    }

    @Override
    public String getScfConfigFile() {
        return scfConfigFile;
    }

    @Override
    public boolean isOnLineService() {
        return isOnLineService;
    }

    @Override
    public void setOnLineService(boolean isOnLineService) {
        this.isOnLineService = isOnLineService;
    }

    private static String getLocalIPList() {
        List<String> ipList = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces
                        .nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface
                        .getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress != null) {
                        if (inetAddress instanceof Inet4Address) {
                            String ip = inetAddress.getHostAddress();
                            ipList.add(ip);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < ipList.size(); i++) {
            if (ipList.get(i).startsWith("192")
                    || ipList.get(i).startsWith("172")) {
                return ipList.get(i);
            }
        }
        if (ipList.size() > 0) {
            return ipList.get(0);
        } else {
            return "UNKNOWN_HOST";
        }
    }

    /**
     * getHostName may return the address text when no name can be found; any lookup failure gives
     * UNKNOWN_HOST.
     */
    private static String getLocalHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            if(localHost == null) {
                return "UNKNOWN_HOST";
            }
            return localHost.getHostName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "UNKNOWN_HOST";
    }

    @Override
    public String getJvmDumpPath() {
        return jvmDumpPath;
    }

    @Override
    public void setJvmDumpPath(String jvmDumpPath) {
        this.jvmDumpPath = jvmDumpPath;
    }

    /**
     * Returns the first address the resolver gives for the name, or UNKNOWN_IP on any failure,
     * such as an unknown host.
     */
    private static String getHostIp(String name) {
        try {
            InetAddress addr = InetAddress.getByName(name);
            return addr.getHostAddress();
        } catch (Exception e) {
        }
        return "UNKNOWN_IP";
    }

	/**
	 * The MBean can read this value but cannot set it, so only start() changes it from its default
	 * of false.
	 */
	@Override
	public boolean isStatMethodInvoke() {
		return this.isStatMethodInvoke;
	}

    public int getSlowApiDatumMillis() {
        return slowApiDatumMillis;
    }

    public void setSlowApiDatumMillis(int slowApiDatumMillis) {
        this.slowApiDatumMillis = slowApiDatumMillis;
    }

    public int getClientSlowApiDatumMillis() {
        return clientSlowApiDatumMillis;
    }

    public void setClientSlowApiDatumMillis(int clientSlowApiDatumMillis) {
        this.clientSlowApiDatumMillis = clientSlowApiDatumMillis;
    }
}
