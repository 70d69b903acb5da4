/*
 * Builds a client-side proxy for a remote service interface and connects it to a consumer
 * invocation handler that holds the service's provider targets. init subscribes to the registry
 * under the service's unique name, so that provider-list updates reach the handler's providers
 * listener. initProxyObject builds the same proxy but gives the listener a fixed provider list
 * made from this bean's own target. getTargets reads that list back from the handler, so one of
 * these two methods must run first.
 */
package com.raltetec.scf.spring.util;

import com.raltetec.registry.client.Subscriber;
import com.raltetec.registry.client.SubscriberRegistrar;
import com.raltetec.registry.client.SubscriberRegistration;
import com.raltetec.scf.configuration.SCFConfiguration;
import com.raltetec.scf.consumer.impl.SCFServiceConsumerInvocationHandler;
import com.raltetec.scf.domain.SCFServiceMetaData;
import com.raltetec.scf.mina.domain.SCFConstants;
import com.raltetec.scf.spring.SCFSpringHandler;
import com.raltetec.scf.util.LoggerInit;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;

/*
 * 由SuperSCFSpringConsumerBeanFactory.getBeans创建，每个服务target对应一个SuperSCFSpringConsumerBean。
 *
 *  e.g. 使用方法
 *    <bean id="callbackService" class="com.raltetec.scf.spring.util.SuperSCFSpringConsumerBeanFactory" factory-method="getBeans">  
 *          <constructor-arg type="java.lang.String" value="com.raltetec.test.Test001Service" />
 *          <constructor-arg type="java.lang.String" value="1.0.0" />
 *     </bean>  
 *     <bean id="callbackService2" class="com.raltetec.scf.spring.util.SuperSCFSpringConsumerBeanFactory" factory-method="getBeans">  
 *           <constructor-arg type="java.lang.String" value="com.raltetec.test.Test001Service" />
 *           <constructor-arg type="java.lang.String" value="1.0.0" />
 *      </bean>  
 */
public class SuperSCFSpringConsumerBean {
	private static Log log = LoggerInit.LOGGER;
	private static final String DEFAULT_VERSION = "1.0.0";
	private static final String DEFAULT_IMPORTER = "default";
	private static final String DEFAULT_TOPIC = "SCF";
	private static final String SUBSCRIBER_PREFFIX = "SCFSubscriber-";

	private String interfaceName;
	/**
	 * A non-blank target is stored as the "target" property of the metadata; a null or blank
	 * target leaves that property out.
	 */
	private String target;
	/**
	 * These defaults apply when no setter is called: version 1.0.0, importer "default" and group
	 * "SCF".
	 */
	private String version = DEFAULT_VERSION;
	private String importerType = DEFAULT_IMPORTER;
	private String group = DEFAULT_TOPIC;
	/**
	 * Each name is added to the metadata as an asynchronous-call method; setting this list to null
	 * makes init and initProxyObject throw a NullPointerException in their loops.
	 */
	private List<String> asyncallMethods = new ArrayList<String>();

	/**
	 * First holds the proxy's SCFSpringConsumerBeanHandler, then getInvocationHandler replaces it
	 * with the SCFServiceConsumerInvocationHandler; getTargets depends on that replacement.
	 */
	private InvocationHandler handler = null;
	/**
	 * Null until init or initProxyObject builds it, and getObject returns it unchanged.
	 */
	private Object proxyObj = null;

	public void setTarget(String target) {
		this.target = target;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setImporterType(String importerType) {
		this.importerType = importerType;
	}

	public void setAsyncallMethods(List<String> asyncallMethods) {
		this.asyncallMethods = asyncallMethods;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public String getTarget() {
		return target;
	}

	public String getVersion() {
		return version;
	}

	public String getGroup() {
		return group;
	}

	/**
	 * Builds the proxy, binds it to a consumer invocation handler and subscribes to the provider
	 * list under the service's unique name. A failure is logged and propagates.
	 */
	public void init() throws Exception {
		@SuppressWarnings("rawtypes")
		Class interfaceClass = Class.forName(interfaceName);

		handler = new SCFSpringConsumerBeanHandler(target, interfaceName, version);

		/* 动态产生interfaceClass接口的代理类 */
		proxyObj = Proxy.newProxyInstance(SCFSpringConsumerBean.class.getClassLoader(), new Class[] { interfaceClass, SCFSpringHandler.class }, handler);

		// The metadata's target is the proxy itself, so the SCFSpringHandler cast below reaches
		// the proxy and hands it the consumer handler through _setSCFHandler.
		SCFServiceMetaData serviceMetaData = new SCFServiceMetaData();
		serviceMetaData.setTarget(proxyObj);
		serviceMetaData.setInterfaceName(interfaceName);
		serviceMetaData.setVersion(version);
		serviceMetaData.setGroup(group);
		for (String method : asyncallMethods) {
			serviceMetaData.addAsyncallMethod(method);
		}
		// 设置此服务的consumer访问规则和可用的target列表
		serviceMetaData.addImporter(importerType, new Properties());
		// Whitespace-only targets count as absent: "  " trims to "", so no target property is
		// added.
		if (target != null && !"".equals(target.trim())) {
			serviceMetaData.addProperty("target", target);
		}
		try {
			// Runs with the consumer profiler and TEST run mode, and also overwrites the handler
			// field.
			InvocationHandler ivkHandler = this.getInvocationHandler(serviceMetaData, SCFConstants.CONSUMER_PROFILER, SCFConfiguration.TEST);
			((SCFSpringHandler) serviceMetaData.getTarget())._setSCFHandler(ivkHandler);
			/* 注册subscriber，并设置监听器 */
			String serviceName = serviceMetaData.getUniqueName();
			// For a unique name U, the data id is U and the subscriber id is SCFSubscriber-U.
			String cs_dataId = serviceName;
			String cs_subscriberId = SUBSCRIBER_PREFFIX + serviceName;
			SubscriberRegistration cs_registration = new SubscriberRegistration(cs_subscriberId, cs_dataId);
			// The group defaults to SCF, so this step is skipped only after setGroup(null).
			if (serviceMetaData.getGroup() != null) {
				cs_registration.setGroup(serviceMetaData.getGroup());
			}
			Subscriber cs_subscriber = SubscriberRegistrar.register(cs_registration);
			// Provider-list pushes for this data id go to the consumer handler's providers
			// listener.
			cs_subscriber.setDataObserver(((SCFServiceConsumerInvocationHandler) ivkHandler).getProvidersListener());
			StringBuilder logBuilder = new StringBuilder();
			logBuilder.append("成功设置对服务接口【");
			logBuilder.append(serviceMetaData.getInterfaceName());
			logBuilder.append("】服务版本【");
			logBuilder.append(serviceMetaData.getVersion());
			logBuilder.append("】的服务的调用");
			log.warn(logBuilder.toString());
		} catch (Exception e) {
			StringBuilder logBuilder = new StringBuilder();
			logBuilder.append("设置对接口【");
			logBuilder.append(serviceMetaData.getInterfaceName());
			logBuilder.append("】版本【");
			logBuilder.append(serviceMetaData.getVersion());
			logBuilder.append("】的服务的调用失败");
			log.error(logBuilder.toString(), e);
			// Rethrown after logging, so the factory's getBeans sees the failure and does not
			// cache this bean.
			throw e;
		}
	}

	public Object getObject() throws Exception {
		return proxyObj;
	}

	/**
	 * Returns SCFSpringConsumerBean.class, not an exception, when interfaceName is null or cannot
	 * be resolved.
	 */
	@SuppressWarnings("rawtypes")
	public Class getObjectType() {
		try {
			if (interfaceName == null) {
				return SCFSpringConsumerBean.class;
			}
			return Class.forName(interfaceName);
		} catch (ClassNotFoundException e) {
			return SCFSpringConsumerBean.class;
		}
	}

	public boolean isSingleton() {
		return true;
	}

	/**
	 * Repeats init's proxy and metadata setup but skips the registry. If the target is null, the
	 * fixed provider list holds a single null entry.
	 */
	@SuppressWarnings("rawtypes")
	public void initProxyObject() throws Exception {
		Class interfaceClass = Class.forName(interfaceName);
		handler = new SCFSpringConsumerBeanHandler(target, interfaceName, version);
		proxyObj = Proxy.newProxyInstance(SCFSpringConsumerBean.class.getClassLoader(), new Class[] { interfaceClass, SCFSpringHandler.class }, handler);

		SCFServiceMetaData serviceMetaData = new SCFServiceMetaData();
		serviceMetaData.setTarget(proxyObj);
		serviceMetaData.setInterfaceName(interfaceName);
		serviceMetaData.setVersion(version);
		serviceMetaData.setGroup(group);
		for (String method : asyncallMethods) {
			serviceMetaData.addAsyncallMethod(method);
		}
		// 设置此服务的consumer访问规则和可用的target列表
		serviceMetaData.addImporter(importerType, new Properties());
		if (target != null && !"".equals(target.trim())) {
			serviceMetaData.addProperty("target", target);
		}
		try {
			InvocationHandler ivkHandler = this.getInvocationHandler(serviceMetaData, SCFConstants.CONSUMER_PROFILER, SCFConfiguration.TEST);
			((SCFSpringHandler) serviceMetaData.getTarget())._setSCFHandler(ivkHandler);
			// This bean's one provider is its target.
			((SCFServiceConsumerInvocationHandler) ivkHandler).getProvidersListener().handleData(serviceMetaData.getUniqueName(), Collections.<Object>singletonList(target));
		} catch (Exception e) {
			StringBuilder logBuilder = new StringBuilder();
			logBuilder.append("设置对接口【");
			logBuilder.append(serviceMetaData.getInterfaceName());
			logBuilder.append("】版本【");
			logBuilder.append(serviceMetaData.getVersion());
			logBuilder.append("】的服务的调用失败");
			// Unlike init, the failure is swallowed, so the factory still returns this bean. If
			// building the consumer handler failed, the proxy never received one through
			// _setSCFHandler.
			log.error(logBuilder.toString(), e);
		}
	}

	/**
	 * Throws NullPointerException before init or initProxyObject has run, and ClassCastException
	 * if getInvocationHandler never replaced the first handler.
	 */
	public List<Object> getTargets() {
		return ((SCFServiceConsumerInvocationHandler) handler).getTargets();
	}

	/**
	 * Creates a new configuration on each call and stores the new consumer handler in the handler
	 * field as well as returning it.
	 */
	private InvocationHandler getInvocationHandler(SCFServiceMetaData metadata, int consumerProfiler, int runmode) throws Exception {
		SCFConfiguration cfg = new SCFConfiguration();
		cfg.setConsumerProfiler(consumerProfiler);
		cfg.setRunmode(runmode);
		handler = new SCFServiceConsumerInvocationHandler(metadata, null, cfg);
		return handler;
	}
}
