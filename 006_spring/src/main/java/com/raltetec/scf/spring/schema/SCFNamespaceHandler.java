/*
 * Spring calls init before parsing the namespace's elements; each registered
 * SCFBeanDefinitionParser turns an element into a bean definition of its class,
 * SCFSpringProviderBean for provider and SCFSpringConsumerBean for consumer.
 */
package com.raltetec.scf.spring.schema;

import com.raltetec.scf.spring.util.SCFSpringConsumerBean;
import com.raltetec.scf.spring.util.SCFSpringProviderBean;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * The scf XML namespace (META-INF/spring.handlers): its provider and consumer elements.
 */
public class SCFNamespaceHandler extends NamespaceHandlerSupport {
    @Override
    public void init() {
        registerBeanDefinitionParser("provider", new SCFBeanDefinitionParser(SCFSpringProviderBean.class, true));
        registerBeanDefinitionParser("consumer", new SCFBeanDefinitionParser(SCFSpringConsumerBean.class, true));
    }
}
