/*
 * Management view of the framework's configuration. It holds constants for the two run modes and a
 * set of defaults, plus the getters and setters the configuration class implements, with start()
 * loading the values from the properties file.
 */
package com.raltetec.scf.configuration;

/**
 * SCF配置的MBean方式
 */
public interface SCFConfigurationMBean {

    /**
     * These are the run-mode values; start() uses TEST when the file's value is missing or not a
     * number, while setRunmode stores any int as given.
     */
    public final static int TEST = 0;
    public final static int RELEASE = 1;

    /**
     * The implementing class shown does not read these defaults, since its own field initialisers
     * supply the fallbacks.
     */
    public final static int DEFAULT_SCFSERVERPORT = 12200;
    public final static int DEFAULT_SCFSERVERMINPOOLSIZE = 10;
    public final static int DEFAULT_SCFSERVERMAXPOOLSIZE = 400;
    public final static int DEFAULT_SCFRUNMODE = TEST;

    public void setSCFServerPort(int port);

    public int getSCFServerPort();

    public void setSCFServerMinPoolSize(int minPoolSize);

    public int getSCFServerMinPoolSize();

    public void setSCFServerMaxPoolSize(int maxPoolSize);

    public int getSCFServerMaxPoolSize();

    public void setConsumerProfiler(int consumerProfiler);

    public int getConsumerProfiler();

    public void setProviderProfiler(int providerProfiler);

    public int getProviderProfiler();

    public void setRunmode(int mode);

    public int getRunmode();

    public void start();

    public boolean isAutoPublish();

    public void setAutoPublish(boolean isAutoPublish);

    public String getScfConfigFile();

    public boolean isOnLineService();

    public void setOnLineService(boolean isOnLineService);

    public String getJvmDumpPath();

    public void setJvmDumpPath(String jvmDumpPath);

	public boolean isStatMethodInvoke();


    /**
	 * 获取实例慢接口数据落盘阈值
	 */
	int getSlowApiDatumMillis();

	/**
	 * 设置实例慢接口数据落盘阈值
	 */
	void setSlowApiDatumMillis(int slowApiDatumMillis);

	/**
	 * 获取客户端慢接口数据落盘阈值
	 */
	int getClientSlowApiDatumMillis();

	/**
	 * 设置客户端慢接口数据落盘阈值
	 */
	void setClientSlowApiDatumMillis(int clientSlowApiDatumMillis);
}
