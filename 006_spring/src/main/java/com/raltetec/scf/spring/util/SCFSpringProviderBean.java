/*
 * Collects one service's settings through setters and, in init, turns them into an
 * SCFServiceMetaData handed to SCFServiceMetadatas. Every setter must have run before init, since
 * init reads the fields once. Optional client and serialization settings become metadata
 * properties only when set.
 */
package com.raltetec.scf.spring.util;

import com.raltetec.scf.SCFServiceMetadatas;
import com.raltetec.scf.domain.SCFServiceMetaData;
import com.raltetec.scf.mina.domain.SCFConstants;

/**
 * A provider element of the scf namespace: registers the provider metadata of its target bean in
 * SCFServiceMetadatas, with the client settings its published target URL carries.
 */
public class SCFSpringProviderBean {
    private static final String DEFAULT_VERSION = "1.0.0";
    private static final String DEFAULT_GROUP = "SCF";

    private String serviceInterface;
    /**
     * Version and group fall back to 1.0.0 and SCF when the element does not set them.
     */
    private String serviceVersion = DEFAULT_VERSION;
    private String serviceGroup = DEFAULT_GROUP;
    private Object target;
    private String serviceName;
    private String serviceDesc;
    /**
     * Kept as strings and stored unchanged as property values; null means unset.
     */
    private String clientTimeout;
    private String clientMaxConnection;
    private String clientIdleTimeout;
    private String serializeType;

    public void setServiceInterface(String serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public void setServiceGroup(String serviceGroup) {
        this.serviceGroup = serviceGroup;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setServiceDesc(String serviceDesc) {
        this.serviceDesc = serviceDesc;
    }

    public void setClientTimeout(String clientTimeout) {
        this.clientTimeout = clientTimeout;
    }

    public void setClientMaxConnection(String clientMaxConnection) {
        this.clientMaxConnection = clientMaxConnection;
    }

    public void setClientIdleTimeout(String clientIdleTimeout) {
        this.clientIdleTimeout = clientIdleTimeout;
    }

    /** "hessian" or "java". */
    public void set_serializeType(String serializeType) {
        this.serializeType = serializeType;
    }

    public void init() {
        SCFServiceMetaData metadata = new SCFServiceMetaData();
        metadata.setInterfaceName(serviceInterface);
        metadata.setVersion(serviceVersion);
        metadata.setGroup(serviceGroup);
        metadata.setTarget(target);
        addProperty(metadata, SCFConstants.CLIENTTIMEOUT_KEY, clientTimeout);
        addProperty(metadata, SCFConstants.CLIENTMAXCONNECTION_KEY, clientMaxConnection);
        addProperty(metadata, SCFConstants.CLIENTIDLETIMEOUT_KEY, clientIdleTimeout);
        // With a value of java this shows in the published target as SERIALZETYPE=java.
        addProperty(metadata, SCFConstants.SERIALZETYPE_KEY, serializeType);
        // SCFServiceMetadatas is static and outlives any Spring context, so a closed provider
        // context still leaves its services registered.
        SCFServiceMetadatas.addProviderMetadata(metadata);
    }

    private static void addProperty(SCFServiceMetaData metadata, String key, String value) {
        // Unset settings are skipped, so the metadata carries no key at all rather than a null
        // value.
        if (value != null) {
            metadata.addProperty(key, value);
        }
    }
}
