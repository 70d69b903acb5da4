/*
 * Stand-in for the JBoss application server, a host these machines lack: it does JBoss's part
 * for SCF in a plain process, with the real jboss-system and jboss-jmx classes.
 */
package com.raltetec.example.scf;

import com.raltetec.scf.SCFServiceMetadatas;
import com.raltetec.scf.configuration.SCFConfiguration;
import com.raltetec.scf.consumer.SCFServiceImporterProcess;
import com.raltetec.scf.consumer.SCFServiceImporterProcessMBean;
import com.raltetec.scf.provider.impl.SCFSocketServer;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * An MBeanServer holding the socket server at scf:service=socketserver, the importer, and a
 * jboss.system:type=Server MBean that sends org.jboss.system.server.started once all is deployed.
 */
public class JBossHost {

    public interface ServerMBean {
    }

    /** Stand-in for JBoss's server MBean: only its started notification. */
    public static class Server extends NotificationBroadcasterSupport implements ServerMBean {
    }

    /** Deploys the Spring XML (its scf providers and consumers), then starts SCF as JBoss would. */
    public static ClassPathXmlApplicationContext start(String springXml) throws Exception {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(springXml);
        MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
        SCFConfiguration configuration = new SCFConfiguration();
        configuration.start();

        SCFSocketServer socketServer = new SCFSocketServer();
        socketServer.setSCFConfiguration(configuration);
        socketServer.setProviderMetadatas(SCFServiceMetadatas.getProviders());
        mbeanServer.registerMBean(socketServer, new ObjectName("scf:service=socketserver"));
        if (!SCFServiceMetadatas.getProviders().isEmpty()) {
            socketServer.startSCFServer();
        }

        ObjectName serverName = new ObjectName("jboss.system:type=Server");
        Server server = new Server();
        mbeanServer.registerMBean(server, serverName);
        SCFServiceImporterProcess importer = new SCFServiceImporterProcess();
        importer.setSCFConfiguration(configuration);
        mbeanServer.registerMBean(importer, new ObjectName(SCFServiceImporterProcessMBean.IMPORTER_SERVICE_PREFIX + "default"));
        importer.start();
        server.sendNotification(new Notification("org.jboss.system.server.started", serverName, 1));
        return context;
    }
}
