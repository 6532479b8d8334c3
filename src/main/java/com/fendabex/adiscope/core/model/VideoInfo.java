/*
 * Read-only model with no constructor or setters, so its fields stay null unless filled from
 * outside; the getters return the stored list and map themselves, not copies.
 */
package com.fendabex.adiscope.core.model;

import java.util.List;
import java.util.Map;

/** The media's ad networks (with their adapter classes) and each unit's networks. */
public class VideoInfo {
    private List<NetworkMeta> networks;
    private Map<String, List<String>> unitInfo;

    public List<NetworkMeta> getNetworks() {
        return networks;
    }

    public Map<String, List<String>> getUnitInfo() {
        return unitInfo;
    }

    public static class NetworkMeta {
        private String name;
        private String packageName;
        /**
         * Returned as stored, so it is null when the entry was filled without parameters.
         */
        private Map<String, String> serverParameters;

        public String getName() {
            return name;
        }

        /** The adapter's class name. */
        public String getPackageName() {
            return packageName;
        }

        public Map<String, String> getServerParameters() {
            return serverParameters;
        }
    }
}
