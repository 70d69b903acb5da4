/*
 * Declares the management contract for the SCF socket server: it takes configuration and provider
 * metadata, is started and stopped, keeps service workers keyed by service name, and dispatches
 * incoming requests.
 */
package com.raltetec.scf.provider.impl;

import com.raltetec.scf.configuration.SCFConfigurationMBean;
import com.raltetec.scf.domain.SCFRequest;
import com.raltetec.scf.domain.SCFServiceMetaData;
import com.raltetec.scf.exception.SCFException;

import java.util.Map;

/**
 * 服务端架构接口 
 */
public interface SCFSocketServerMBean {
	/**
	 * Name used for the server's threads.
	 */
	public static final String THREAD_NAME = "SCF";

	void setSCFConfiguration(SCFConfigurationMBean configure);

	void setProviderMetadatas(Map<String, SCFServiceMetaData> providerMetadatas);

	void startSCFServer() throws SCFException;

	void stopSCFServer() throws SCFException;

	void addWorker(String serviceName, Object worker);

	void removeWorker(String serviceName);

	String getWorkers();

	Object getWorker(String serviceName);

	void setProviderProfiler(int providerProfiler);

	void handleRequest(SCFRequest req) throws SCFException;
}
