/*
 * Wires consumer services once the server reports it has started. start subscribes to
 * notifications from the server MBean, and the real work runs in handleNotification. For each
 * consumer metadata it builds a SCFServiceConsumerInvocationHandler around a socket-server MBean
 * proxy and the configuration, then injects it into the Spring target. It then subscribes to the
 * registry under the service's unique name, so provider updates reach that handler. configuration
 * is read only when the notification arrives, so setSCFConfiguration must be called before server
 * startup ends. Services that fail are logged and dropped from the metadata list.
 */
package com.raltetec.scf.consumer;

import com.raltetec.registry.client.Subscriber;
import com.raltetec.registry.client.SubscriberRegistrar;
import com.raltetec.registry.client.SubscriberRegistration;
import com.raltetec.scf.SCFServiceMetadatas;
import com.raltetec.scf.configuration.SCFConfigurationMBean;
import com.raltetec.scf.consumer.impl.SCFServiceConsumerInvocationHandler;
import com.raltetec.scf.domain.SCFServiceMetaData;
import com.raltetec.scf.provider.impl.SCFSocketServerMBean;
import com.raltetec.scf.spring.SCFSpringHandler;
import com.raltetec.scf.util.LoggerInit;

import java.util.ArrayList;
import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.jboss.mx.util.MBeanProxyExt;
import org.jboss.system.ServiceMBeanSupport;

public class SCFServiceImporterProcess extends ServiceMBeanSupport implements SCFServiceImporterProcessMBean, NotificationListener 
{
    private static Log log = LoggerInit.LOGGER;
    
    private static final String GROUPID_SUFFIX = "#SENDER";

    private static final String SERVER_MBEAN_NAME = "jboss.system:type=Server";
    
    private static final String SOCKETSERVER_MBEAN_NAME = "scf:service=socketserver";
   
    private static final String STARTED_MESSAGE = "org.jboss.system.server.started";

    private SCFConfigurationMBean configuration;
    
    private static final String DEFAULT_TOPIC = "SCF";
    
    private static final String SUBSCRIBER_PREFFIX = "SCFSubscriber-";
    
    /**
     * Only the listener is registered here, so consumer wiring is deferred until the
     * server-started notification instead of running during deployment.
     */
    @Override
    public void start() throws Exception
    {
        // 注册到Server监听对象，接收启动结束消息
        server.addNotificationListener(new ObjectName(SERVER_MBEAN_NAME), this, null, null);
    }
    
    @Override
    public void stop()
    {
        try
        {
            // A failed removal is only logged, so stop always completes without throwing.
            server.removeNotificationListener(new ObjectName(SERVER_MBEAN_NAME), this);
        }
        catch (Exception e)
        {
            log.warn("remove the listener on " + SERVER_MBEAN_NAME + " failed", e);
        }
    }
    
    @Override
    public void setSCFConfiguration(SCFConfigurationMBean configuration)
    {
        this.configuration = configuration;
    }
    
    @Override
    public void handleNotification(Notification notification, Object handback)
    {
        // Notifications without a type are ignored rather than risking a NullPointerException on
        // trim.
        if (notification == null || notification.getType() == null)
        {
            return;
        }
        if (STARTED_MESSAGE.equals(notification.getType().trim()))
        {
            // 初始化日志
            LoggerInit.initScfLogFromBizLog();
            // The remoting layer's logging is initialised alongside SCF's own, both before any
            // handler is built.
            com.bradafen.remoting.util.LoggerInit.initRemotingLogFromBizLog();
            
            List<SCFServiceMetaData> metadatas = SCFServiceMetadatas.getConsumerMetadatas(); 
            // Failed entries are collected here and removed after the loop, because removing from
            // metadatas inside the for-each would break the iteration.
            List<SCFServiceMetaData> delMetadatas = new ArrayList<SCFServiceMetaData>();
            // With no consumer services declared there is nothing to wire or log.
            if (metadatas.size() == 0)
            {
                return;
            }
            
            for (SCFServiceMetaData serviceMetaData : metadatas)
            {
                try
                {
                    // Each service gets its own handler and its own socket-server proxy.
                    SCFServiceConsumerInvocationHandler ivkHandler = this.getInvocationHandler(serviceMetaData, this.configuration);
                    // 设置field值为handler对象
                    ((SCFSpringHandler) serviceMetaData.getTarget())._setSCFHandler(ivkHandler); 
                    
                    String serviceName = serviceMetaData.getUniqueName();
                    String cs_dataId = serviceName;
                    // The data id is the unique name itself, and the subscriber id adds a prefix:
                    // a unique name "svc" gives data id "svc" and subscriber id
                    // "SCFSubscriber-svc".
                    String cs_subscriberId = SUBSCRIBER_PREFFIX + serviceName;
                    SubscriberRegistration cs_registration = new SubscriberRegistration(cs_subscriberId, cs_dataId);
                    // The group is set only when the metadata defines one; otherwise the
                    // registration keeps its own default.
                    if (serviceMetaData.getGroup() != null)
                        cs_registration.setGroup(serviceMetaData.getGroup());
                    Subscriber cs_subscriber = SubscriberRegistrar.register(cs_registration);
                    // The observer is attached after registration, and the handler's providers
                    // listener receives the provider lists published under this data id.
                    cs_subscriber.setDataObserver(ivkHandler.getProvidersListener());
                    
                    StringBuilder logBuilder = new StringBuilder();
                    logBuilder.append("成功设置对服务接口【");
                    logBuilder.append(serviceMetaData.getInterfaceName());
                    logBuilder.append("】服务版本【");
                    logBuilder.append(serviceMetaData.getVersion());
                    logBuilder.append("】的服务的调用");
                    log.warn(logBuilder.toString());
                }
                catch (Exception e)
                {
                    StringBuilder logBuilder = new StringBuilder();
                    logBuilder.append("设置对接口【");
                    logBuilder.append(serviceMetaData.getInterfaceName());
                    logBuilder.append("】版本【");
                    logBuilder.append(serviceMetaData.getVersion());
                    logBuilder.append("】的服务的调用失败");
                    log.error(logBuilder.toString(), e);
                    
                    delMetadatas.add(serviceMetaData);
                }
            }
            
            
            // 删除未注册成功的配置
            for (SCFServiceMetaData serviceMetaData : delMetadatas)
            {
                // Removal goes by equals on the same list returned by getConsumerMetadatas.
                metadatas.remove(serviceMetaData);
                
                StringBuilder logBuilder = new StringBuilder();
                logBuilder.append("调用服务接口【");
                logBuilder.append(serviceMetaData.getInterfaceName());
                logBuilder.append("】服务版本【");
                logBuilder.append(serviceMetaData.getVersion());
                logBuilder.append("】的配置信息未注册，请查看日志中的异常信息");
                log.error(logBuilder.toString());
            }
            
        }
    }
    
    
    /**
     * 取得方法调用的Handler
     * @param metadata
     * @return
     * @throws Exception
     */
    private SCFServiceConsumerInvocationHandler getInvocationHandler(SCFServiceMetaData metadata, SCFConfigurationMBean configuration) throws Exception
    {
        SCFSocketServerMBean socketServer = null; 
        
        try
        {
            // Builds a proxy to the MBean registered as scf:service=socketserver on this server. A
            // malformed name is rethrown unchanged, and other exceptions propagate through the
            // throws clause.
            socketServer = (SCFSocketServerMBean) MBeanProxyExt.create(SCFSocketServerMBean.class, SOCKETSERVER_MBEAN_NAME, server);
        }
        catch (MalformedObjectNameException e)
        {
            throw e;
        }
        
        
        return new SCFServiceConsumerInvocationHandler(metadata, socketServer, configuration);
    }

}
