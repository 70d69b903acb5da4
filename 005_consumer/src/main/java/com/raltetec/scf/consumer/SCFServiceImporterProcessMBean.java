/*
 * Management interface for the consumer importer: the constants are object-name strings for the
 * importer, async-call and monitor services, and the setter supplies the configuration handlers
 * use.
 */
package com.raltetec.scf.consumer;

import com.raltetec.scf.configuration.SCFConfigurationMBean;

public interface SCFServiceImporterProcessMBean
{
    String IMPORTER_SERVICE_PREFIX = "scf:service=importer,type=";
    
    String ASYNCALL_SERVICE = "scf:service=message,type=call";
    
    String MONITOR_SERVICE = "scf:service=monitor,type=consumer";
    
    public void setSCFConfiguration(SCFConfigurationMBean configuration);
    
    /**
     * 启动服务
     * @throws Exception
     */
    public void start() throws Exception;
}
