/*
 * Converts one custom XML element into a Spring RootBeanDefinition for whichever bean class the
 * parser was built with, provider or consumer. The two-argument parse passes the stored class and
 * flag to the four-argument one. That method registers the definition under the element's id when
 * one is given, copies each non-blank attribute into a property value whose name depends on the
 * bean class, and sets "init" as the init method. Registering before the properties are filled is
 * harmless because the registry holds this same mutable instance.
 */
package com.raltetec.scf.spring.schema;

import com.raltetec.scf.spring.util.SCFSpringConsumerBean;
import com.raltetec.scf.spring.util.SCFSpringProviderBean;
import com.raltetec.scf.util.LoggerInit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class SCFBeanDefinitionParser implements BeanDefinitionParser {
    private static Log log = LoggerInit.LOGGER;
    private final Class<?> beanClass;
    private final boolean required;

    public SCFBeanDefinitionParser(Class<?> beanClass, boolean required) {
        this.beanClass = beanClass;
        this.required = required;
    }

    public BeanDefinition parse(Element element, ParserContext parserContext) {
        return parse(element, parserContext, beanClass, required);
    }

    public BeanDefinition parse(Element element, ParserContext parserContext, Class<?> beanClass, boolean required) {
        RootBeanDefinition beanDefinition = new RootBeanDefinition();
        beanDefinition.setBeanClass(beanClass);
        // Eager creation makes Spring instantiate the bean and run its init method at context
        // startup rather than on first lookup.
        beanDefinition.setLazyInit(false);

        String id = element.getAttribute("id");
        // DOM getAttribute returns an empty string for an absent attribute, so an element without
        // id is built and returned but not registered here.
        if (id != null && id.length() > 0) {
            // A repeated id fails parsing instead of silently replacing the earlier definition.
            if (parserContext.getRegistry().containsBeanDefinition(id)) {
                throw new IllegalStateException("Duplicate spring bean id " + id);
            }
            parserContext.getRegistry().registerBeanDefinition(id, beanDefinition);
        }

        // Provider attributes map to provider property names: interface becomes serviceInterface,
        // version becomes serviceVersion, group becomes serviceGroup, and serializeType becomes
        // _serializeType. Blank or whitespace-only attributes are skipped, so the bean keeps its
        // own default.
        if (SCFSpringProviderBean.class.equals(beanClass)) {
            String interfaceName = element.getAttribute("interface");
            if (!StringUtils.isBlank(interfaceName)) {
                beanDefinition.getPropertyValues().addPropertyValue("serviceInterface", interfaceName);
            }

            String version = element.getAttribute("version");
            if (!StringUtils.isBlank(version)) {
                beanDefinition.getPropertyValues().addPropertyValue("serviceVersion", version);
            }

            String group = element.getAttribute("group");
            if (!StringUtils.isBlank(group)) {
                beanDefinition.getPropertyValues().addPropertyValue("serviceGroup", group);
            }

            String target = element.getAttribute("target");
            if (!StringUtils.isBlank(target)) {
                // Here target names another Spring bean, which the container resolves and injects,
                // unlike the consumer branch where target is a plain address string.
                beanDefinition.getPropertyValues().addPropertyValue("target", new RuntimeBeanReference(target));
            }

            String serviceName = element.getAttribute("serviceName");
            if (!StringUtils.isBlank(serviceName)) {
                beanDefinition.getPropertyValues().addPropertyValue("serviceName", serviceName);
            }

            String serviceDesc = element.getAttribute("serviceDesc");
            if (!StringUtils.isBlank(serviceDesc)) {
                beanDefinition.getPropertyValues().addPropertyValue("serviceDesc", serviceDesc);
            }

            String clientTimeout = element.getAttribute("clientTimeout");
            if (!StringUtils.isBlank(clientTimeout)) {
                // Numeric settings are passed as strings; any conversion happens when Spring binds
                // them to the bean's setters.
                beanDefinition.getPropertyValues().addPropertyValue("clientTimeout", clientTimeout);
            }

            String clientMaxConnection = element.getAttribute("clientMaxConnection");
            if (!StringUtils.isBlank(clientMaxConnection)) {
                beanDefinition.getPropertyValues().addPropertyValue("clientMaxConnection", clientMaxConnection);
            }

            String clientIdleTimeout = element.getAttribute("clientIdleTimeout");
            if (!StringUtils.isBlank(clientIdleTimeout)) {
                beanDefinition.getPropertyValues().addPropertyValue("clientIdleTimeout", clientIdleTimeout);
            }

            String serializeType = element.getAttribute("serializeType");
            if (!StringUtils.isBlank(serializeType)) {
                beanDefinition.getPropertyValues().addPropertyValue("_serializeType", serializeType);
            }

        }

        // Consumer property names match the setters on SCFSpringConsumerBean. An omitted version
        // or group leaves that bean's defaults "1.0.0" and "SCF" in place.
        if (SCFSpringConsumerBean.class.equals(beanClass)) {
            String interfaceName = element.getAttribute("interface");
            if (!StringUtils.isBlank(interfaceName)) {
                beanDefinition.getPropertyValues().addPropertyValue("interfaceName", interfaceName);
            }

            String version = element.getAttribute("version");
            if (!StringUtils.isBlank(version)) {
                beanDefinition.getPropertyValues().addPropertyValue("version", version);
            }

            String group = element.getAttribute("group");
            if (!StringUtils.isBlank(group)) {
                beanDefinition.getPropertyValues().addPropertyValue("group", group);
            }

            String target = element.getAttribute("target");
            if (!StringUtils.isBlank(target)) {
                beanDefinition.getPropertyValues().addPropertyValue("target", target);
            }
        }
        // Both bean classes must therefore expose an init method; for the consumer it builds and
        // publishes the proxy.
        beanDefinition.setInitMethodName("init");
        return beanDefinition;
    }

}
