/*
 * Spring FactoryBean that hands out a dynamic proxy for a remote service interface instead of
 * itself. Spring fills the fields through the setters, then calls init, which loads the interface,
 * builds the proxy on an SCFSpringConsumerBeanHandler and publishes an SCFServiceMetaData
 * describing it. getObject returns that proxy, so it yields null if init has not run.
 */
package com.raltetec.scf.spring.util;

import com.raltetec.scf.SCFServiceMetadatas;
import com.raltetec.scf.domain.MethodSpecial;
import com.raltetec.scf.domain.SCFServiceMetaData;
import com.raltetec.scf.spring.SCFSpringHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.FactoryBean;

public class SCFSpringConsumerBean implements FactoryBean {


    /**
     * Used when no version is configured; the handler also falls back to the same value for a
     * blank version.
     */
    private static final String DEFAULT_VERSION = "1.0.0";
    private static final String DEFAULT_IMPORTER = "default";

    // 远程服务接口
    private String interfaceName;
    // 远程服务版本号
    private String version = DEFAULT_VERSION;
    // 远程服务所属组
    private String group = "SCF";
    //目标地址
    private String target;
    // Importer
    private String importerType = DEFAULT_IMPORTER;
    // 异步调用方法列表
    private List<String> asyncallMethods = new ArrayList<String>();
    // 异步调用方法名称以及相关参数
    private MethodSpecial[] methodSpecials;

    /**
     * Both created in init and unchanged afterwards; Spring caches the proxy because isSingleton
     * is true.
     */
    private InvocationHandler handler = null;
    private Object proxyObj = null;

    public void setTarget(String _target) {
        this.target = _target;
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

    public void setMethodSpecials(MethodSpecial[] _methodSpecials) {
        this.methodSpecials = _methodSpecials;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void init() throws Exception {

        // A missing interface class throws ClassNotFoundException here, so a bad interface name
        // fails context startup.
        Class interfaceClass = Class.forName(interfaceName);

        handler = new SCFSpringConsumerBeanHandler(target, interfaceName, version);
        // The proxy also implements SCFSpringHandler, so callers can cast it and invoke
        // _setSCFHandler, which the handler intercepts by method name. The interface must be
        // visible from this class's loader.
        proxyObj = Proxy.newProxyInstance(SCFSpringConsumerBean.class.getClassLoader(),
                new Class[]{interfaceClass, SCFSpringHandler.class}, handler);

        SCFServiceMetaData metadata = new SCFServiceMetaData();
        metadata.setTarget(proxyObj);
        metadata.setInterfaceName(interfaceName);
        metadata.setVersion(version);
        metadata.setGroup(group);
        for (String method : asyncallMethods) {
            metadata.addAsyncallMethod(method);
        }
        // The importer is registered under importerType with an empty Properties object.
        metadata.addImporter(importerType, new Properties());
        // A null or whitespace-only target is not recorded as a property.
        if (target != null && !"".equals(target.trim())) {
            metadata.addProperty("target", target);
        }
        if (methodSpecials != null) {
            metadata.setMethodSpecials(methodSpecials);
        }
        SCFServiceMetadatas.addConsumerMetadata(metadata);
    }

    public Object getObject() throws Exception {
        return proxyObj;
    }

    /**
     * Reports the interface type when it can be loaded, even before init, so Spring can match the
     * proxy by type. Otherwise it falls back to this class.
     */
    public Class getObjectType() {
        try {
            if (interfaceName == null)
                return SCFSpringConsumerBean.class;
            return Class.forName(interfaceName);
        } catch (ClassNotFoundException e) {
            return SCFSpringConsumerBean.class;
        }
    }

    public boolean isSingleton() {
        return true;
    }

}
