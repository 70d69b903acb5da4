/*
 * Serves worker objects on a socket port and answers each decoded SCFRequest with an SCFResponse
 * built by reflection. Workers are kept by service unique name. setProviderMetadatas fills them
 * from the metadata targets, and addWorker and removeWorker can change them at any time.
 * startSCFServer needs setSCFConfiguration and setProviderMetadatas called first, because it reads
 * the port and pool sizes and the metadata. It installs the serializers and passes each request to
 * a thread pool that runs process. When auto publish is on, it advertises each service's target to
 * the registry once the port is listening.
 */
package com.raltetec.scf.provider.impl;

import com.bradafen.remoting.Processor;
import com.bradafen.remoting.Server;
import com.bradafen.remoting.serialize.SerializationUtil;
import com.raltetec.registry.client.Publisher;
import com.raltetec.registry.client.PublisherRegistrar;
import com.raltetec.registry.client.PublisherRegistration;
import com.raltetec.scf.configuration.SCFConfigurationMBean;
import com.raltetec.scf.domain.SCFRequest;
import com.raltetec.scf.domain.SCFResponse;
import com.raltetec.scf.domain.SCFServiceMetaData;
import com.raltetec.scf.exception.SCFException;
import com.raltetec.scf.mina.domain.SCFConstants;
import com.raltetec.scf.serialize.OldSCFSerialization;
import com.raltetec.scf.serialize.SCFSerialization;
import com.raltetec.scf.util.LoggerInit;
import com.raltetec.scf.util.SCFServiceTargetUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;

/**
 * The provider: serves the workers (the target objects of the provider metadata, under their
 * unique names) on the configured port, answering each SCFRequest with an SCFResponse, and
 * publishes each service's target to the registry.
 */
public class SCFSocketServer implements SCFSocketServerMBean {
    private static final Log LOGGER = LoggerInit.LOGGER;
    private static final String PUBLISHER_PREFFIX = "SCFPublisher-";

    private SCFConfigurationMBean configuration;
    /**
     * setProviderMetadatas replaces this map rather than merging into it; startSCFServer reads it
     * again only to publish.
     */
    private Map<String, SCFServiceMetaData> providerMetadatas = new HashMap<String, SCFServiceMetaData>();
    /**
     * Concurrent because pool threads read it in process while addWorker and removeWorker may
     * change it; ConcurrentHashMap rejects a null name or worker with a NullPointerException.
     */
    private final Map<String, Object> workers = new ConcurrentHashMap<String, Object>();
    private int providerProfiler = SCFConstants.PROVIDER_PROFILER;
    private Server server;
    private ThreadPoolExecutor pool;

    @Override
    public void setSCFConfiguration(SCFConfigurationMBean configure) {
        this.configuration = configure;
    }

    @Override
    public void setProviderMetadatas(Map<String, SCFServiceMetaData> providerMetadatas) {
        this.providerMetadatas = providerMetadatas;
        // Each target goes in under its unique name, the name requests address; workers added
        // earlier stay unless removed.
        for (SCFServiceMetaData metadata : providerMetadatas.values()) {
            addWorker(metadata.getUniqueName(), metadata.getTarget());
        }
    }

    @Override
    public void startSCFServer() throws SCFException {
        // Both serializers are installed before the server starts, so the first frames already
        // decode into SCFRequest in either the current or the old format.
        SerializationUtil.addCustom(SCFRequest.class.getName(), new SCFSerialization());
        SerializationUtil.setOldVersionSerialization(new OldSCFSerialization());
        final AtomicInteger threads = new AtomicInteger();
        // A SynchronousQueue holds no tasks: a request runs at once on an idle or new thread up to
        // the max pool size, and past that execute is rejected; threads above the min size end
        // after 60 s idle and are named THREAD_NAME-1, THREAD_NAME-2 and so on.
        pool = new ThreadPoolExecutor(configuration.getSCFServerMinPoolSize(), configuration.getSCFServerMaxPoolSize(),
                60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                r -> new Thread(r, THREAD_NAME + "-" + threads.incrementAndGet()));
        int port = configuration.getSCFServerPort();
        server = new Server(port);
        server.registerProcessor(SCFRequest.class, new Processor() {
            @Override
            public void handleRequest(final Object appRequest, final AppResponseOutput output) {
                try {
                    // The network thread only hands off; the pool thread writes the reply once
                    // process returns.
                    pool.execute(() -> output.write(process((SCFRequest) appRequest)));
                } catch (RejectedExecutionException e) {
                    // With every thread busy the caller gets an error response at once instead of
                    // waiting.
                    SCFResponse busy = new SCFResponse();
                    busy.setErrorMsg("SCF服务端线程已满: " + configuration.getSCFServerMaxPoolSize());
                    output.write(busy);
                }
            }
        });
        try {
            // A failure to listen is rethrown as SCFException naming the port, before anything is
            // published.
            server.start();
        } catch (IOException e) {
            throw new SCFException("SCF服务端口启动失败: " + port, e);
        }
        LOGGER.warn("SCF服务端已启动, 端口: " + port + ", 服务: " + getWorkers());
        if (configuration.isAutoPublish()) {
            for (SCFServiceMetaData metadata : providerMetadatas.values()) {
                // The target is built from the port and the metadata; the registration is named by
                // it, with the unique name as data id, so each service gets its own publisher, and
                // a group is set only when the metadata has one.
                String target = SCFServiceTargetUtil.getTarget(String.valueOf(port), metadata);
                PublisherRegistration registration = new PublisherRegistration(PUBLISHER_PREFFIX + target, metadata.getUniqueName());
                if (metadata.getGroup() != null) {
                    registration.setGroup(metadata.getGroup());
                }
                Publisher publisher = PublisherRegistrar.register(registration);
                publisher.publish(target);
                LOGGER.warn("发布服务【" + metadata.getUniqueName() + "】: " + target);
            }
        }
    }

    @Override
    public void stopSCFServer() throws SCFException {
        // Does nothing if startSCFServer never ran; shutdown lets running requests finish but
        // takes no new ones.
        if (server != null) {
            server.stop();
            pool.shutdown();
        }
    }

    @Override
    public void addWorker(String serviceName, Object worker) {
        workers.put(serviceName, worker);
    }

    @Override
    public void removeWorker(String serviceName) {
        workers.remove(serviceName);
    }

    @Override
    public String getWorkers() {
        return workers.keySet().toString();
    }

    @Override
    public Object getWorker(String serviceName) {
        return workers.get(serviceName);
    }

    @Override
    public void setProviderProfiler(int providerProfiler) {
        this.providerProfiler = providerProfiler;
    }

    /**
     * Runs the request in this process without answering it; an unknown service or method, or a
     * failure to call it, throws.
     */
    @Override
    public void handleRequest(SCFRequest req) throws SCFException {
        // An exception thrown by the worker travels inside the response rather than being thrown
        // here; the SCFException gets the service name as detail, appended in parentheses.
        SCFResponse response = process(req);
        if (response.isError()) {
            throw new SCFException(response.getErrorMsg(), req.getTargetServiceUniqueName());
        }
    }

    /**
     * The worker's method of that name and argument signatures: its return value, or the Throwable
     * it throws, as appResponse; an unknown service or method as the error message.
     */
    private SCFResponse process(SCFRequest request) {
        SCFResponse response = new SCFResponse();
        String serviceName = request.getTargetServiceUniqueName();
        Object worker = workers.get(serviceName);
        if (worker == null) {
            response.setErrorMsg("SCF服务端未找到服务: " + serviceName);
            return response;
        }
        // Null signatures count as none, so a no-argument method matches.
        String[] sigs = request.getMethodArgSigs() == null ? new String[0] : request.getMethodArgSigs();
        Method method = null;
        // A public method matches on its exact name and the class names of its parameters in
        // order, e.g. echo with java.lang.String, int, java.util.List; a primitive matches by its
        // own name such as int.
        for (Method candidate : worker.getClass().getMethods()) {
            if (candidate.getName().equals(request.getMethodName())
                    && Arrays.equals(Arrays.stream(candidate.getParameterTypes()).map(Class::getName).toArray(), sigs)) {
                method = candidate;
            }
        }
        if (method == null) {
            response.setErrorMsg("SCF服务【" + serviceName + "】未找到方法: " + request.getMethodName() + Arrays.toString(sigs));
            return response;
        }
        long begin = System.currentTimeMillis();
        try {
            // Needed to invoke a public method declared in a non-public worker class.
            method.setAccessible(true);
            response.setAppResponse(method.invoke(worker, request.getMethodArgs()));
        } catch (InvocationTargetException e) {
            response.setAppResponse(e.getCause());
        } catch (Exception e) {
            response.setErrorMsg("SCF服务【" + serviceName + "】调用方法" + request.getMethodName() + "失败: " + e);
        }
        long duration = System.currentTimeMillis() - begin;
        // Only calls longer than providerProfiler ms are logged: with 100, a 150 ms call warns and
        // a 100 ms call does not.
        if (duration > providerProfiler) {
            LOGGER.warn("SCF服务【" + serviceName + "】方法" + request.getMethodName() + "耗时" + duration + "ms");
        }
        return response;
    }
}
