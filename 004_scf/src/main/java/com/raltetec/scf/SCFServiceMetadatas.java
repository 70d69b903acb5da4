/*
 * Process-wide static registry of service metadata. Consumers are appended to a list in call
 * order, duplicates included, while providers are kept in a map keyed by unique name.
 */
package com.raltetec.scf;

import com.raltetec.scf.domain.SCFServiceMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SCFServiceMetadatas {
    private static List<SCFServiceMetaData> consumers = new ArrayList<SCFServiceMetaData>();
    private static ConcurrentHashMap<String, SCFServiceMetaData> providers = new ConcurrentHashMap<String, SCFServiceMetaData>();

    public synchronized static void addConsumerMetadata(SCFServiceMetaData metadata) {
        consumers.add(metadata);
    }

    public static void addProviderMetadata(SCFServiceMetaData metadata) {
        String serviceId = metadata.getUniqueName();
        // The first registration for a name wins, and later metadata with the same unique name is
        // dropped.
        providers.putIfAbsent(serviceId, metadata);
    }

    public static Map<String, SCFServiceMetaData> getProviders() {
        return providers;
    }

    public synchronized static List<SCFServiceMetaData> getConsumerMetadatas() {
        return consumers;
    }

    public static List<SCFServiceMetaData> getProviderMetadatas() {
        // Returns a snapshot copy that callers may change freely, unlike getProviders, which hands
        // out the live map.
        List<SCFServiceMetaData> result = new ArrayList<SCFServiceMetaData>(providers.size());
        result.addAll(providers.values());
        return result;
    }
}
