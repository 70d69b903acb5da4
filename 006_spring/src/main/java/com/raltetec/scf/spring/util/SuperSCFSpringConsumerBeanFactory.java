/*
 * Turns an interface and version into a list of consumer beans, one per provider target. The first
 * call for a key initialises and caches a bean that subscribes to the registry. Each call then
 * builds a fresh bean for each current target.
 */
package com.raltetec.scf.spring.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared beans are cached per interfaceName:version, e.g. com.raltetec.test.Test001Service:1.0.0.
 */
public class SuperSCFSpringConsumerBeanFactory {
	private static ConcurrentHashMap<String,SuperSCFSpringConsumerBean> cachedBeans = new ConcurrentHashMap<String,SuperSCFSpringConsumerBean>();
	
	public static List<SuperSCFSpringConsumerBean> getBeans(String interfaceName, String version){
		String key = interfaceName+":"+version;
		List<SuperSCFSpringConsumerBean> beanInstances = new ArrayList<SuperSCFSpringConsumerBean>();
		if(!cachedBeans.containsKey(key)){
			SuperSCFSpringConsumerBean bean = new SuperSCFSpringConsumerBean();
			bean.setInterfaceName(interfaceName);
			bean.setVersion(version);
			try {
				bean.init();
			} catch (Exception e) {
				System.err.println("初始化SuperSCFSpringConsumerBean错误！");
				e.printStackTrace();
				// A bean whose init failed is not cached, so the next call tries again.
				return beanInstances;
			}
			cachedBeans.put(key, bean);
			try {
				// Waits one second after the first successful init before reading targets; an
				// interrupt ends the wait early.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		List<Object> serviceTargets = cachedBeans.get(key).getTargets();
		if(serviceTargets == null){
			return beanInstances;
		}
		// Targets [A, B] give two beans, one for A and one for B. A non-String target throws
		// ClassCastException, and a bean whose initProxyObject fails is still added.
		for(Object serviceTarget : serviceTargets){
			SuperSCFSpringConsumerBean beanInstance = new SuperSCFSpringConsumerBean();
			beanInstance.setInterfaceName(interfaceName);
			beanInstance.setVersion(version);
			beanInstance.setTarget((String)serviceTarget);
			try {
				beanInstance.initProxyObject();
			} catch (Exception e) {
				System.err.println("SuperSCFSpringConsumerBean.initProxyObject错误！");
				e.printStackTrace();
			}
			beanInstances.add(beanInstance);
		}
		return beanInstances;
	}
}
