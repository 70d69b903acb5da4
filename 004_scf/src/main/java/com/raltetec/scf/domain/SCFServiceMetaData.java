/*
 * Holds one service's description: target object, interface, version, group, method timeouts,
 * properties, importer settings and asynchronous-call declarations. Setters fill it, and
 * getUniqueName joins interface and version. Asynchronous calls are declared as strings, parsed
 * into AsyncallMethod and kept by method name, where isAsyncall and getAsyncallMethod look them
 * up.
 */
package com.raltetec.scf.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * One service as a provider offers it or a consumer calls it, known by its unique name
 * interfaceName:version.
 */
public class SCFServiceMetaData {
    private Object target;
    private String interfaceName;
    private String version;
    private String group;
    private MethodSpecial[] methodSpecials;
    private final Properties serviceProperties = new Properties();
    private final Map<String, Properties> importers = new HashMap<String, Properties>();
    private final Map<String, AsyncallMethod> asyncallMethods = new HashMap<String, AsyncallMethod>();

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public MethodSpecial[] getMethodSpecials() {
        return methodSpecials;
    }

    public void setMethodSpecials(MethodSpecial[] methodSpecials) {
        this.methodSpecials = methodSpecials;
    }

    /**
     * Joins with a colon; an unset interface or version appears as the text null, e.g. "null:1.0".
     */
    public String getUniqueName() {
        return interfaceName + ":" + version;
    }

    /** A setting the target URL of a provider carries, e.g. SCFConstants.CLIENTTIMEOUT_KEY. */
    public void addProperty(String key, String value) {
        serviceProperties.setProperty(key, value);
    }

    public Properties getServiceProperties() {
        return serviceProperties;
    }

    /**
     * One Properties object per importer type; adding the same type again replaces the earlier
     * one.
     */
    public void addImporter(String importerType, Properties importerProperties) {
        importers.put(importerType, importerProperties);
    }

    /**
     * @param asyncallMethod "methodName", "methodName:future", "methodName:reliable" or
     *            "methodName:callback:listenerClassName" (an SCFCallbackListener); the first is oneway
     */
    public void addAsyncallMethod(String asyncallMethod) {
        // Trims, then splits on colons with the spaces around them removed, into at most three
        // parts, so "send : callback : a.b.L" gives send, callback and a.b.L; any further colons
        // stay in the listener name.
        AsyncallMethod method = new AsyncallMethod(asyncallMethod.trim().split("\\s*:\\s*", 3));
        // Keyed by method name, so a second declaration of the same method replaces the first.
        asyncallMethods.put(method.name, method);
    }

    public boolean isAsyncall(String methodName) {
        return asyncallMethods.containsKey(methodName);
    }

    public AsyncallMethod getAsyncallMethod(String methodName) {
        return asyncallMethods.get(methodName);
    }

    public static class AsyncallMethod {
        private final String name;
        private final String type;
        private final String listener;

        AsyncallMethod(String[] parts) {
            this.name = parts[0];
            // A bare name defaults to oneway, for which none of the is-checks returns true.
            this.type = parts.length > 1 ? parts[1] : "oneway";
            // A third part is kept whatever the type; only the callback form is documented with
            // one.
            this.listener = parts.length > 2 ? parts[2] : null;
        }

        public boolean isCallback() {
            return "callback".equals(type);
        }

        public boolean isFuture() {
            return "future".equals(type);
        }

        public boolean isReliable() {
            return "reliable".equals(type);
        }

        public String getListener() {
            return listener;
        }
    }
}
