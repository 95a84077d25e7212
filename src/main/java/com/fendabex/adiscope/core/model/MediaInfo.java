/*
 * Keeps a media's rewarded-video load timeout and a map of per-network settings keyed by name.
 * Callers mark networks invalid through removeInvalidNetwork. getValidNetworkMetas then builds a
 * filtered copy, so the parsed map that getNetworks returns is never changed by that marking. The
 * invalid-name set is kept apart from the parsed data.
 */
package com.fendabex.adiscope.core.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Answer of GET /video-v2/v5/info/media: the networks the media may use, keyed by network name.
 * Networks whose adapter failed are dropped from getValidNetworkMetas but stay in getNetworks.
 */
public class MediaInfo {

    /**
     * Seconds; the rewarded-video mediator's own default, so a missing value does not time out at
     * once.
     */
    private int rvLoadTimeoutSecond = 20;
    private Map<String, NetworkMeta> networks = new HashMap<>();

    /**
     * Filled only through removeInvalidNetwork. Being a set, a name added twice counts once, and a
     * name that is not in networks simply has no effect.
     */
    private transient Set<String> invalidNetworks = new HashSet<>();
    private transient boolean initialize;

    public int getRvLoadTimeoutSecond() {
        return rvLoadTimeoutSecond;
    }

    public Map<String, NetworkMeta> getNetworks() {
        return networks;
    }

    public Map<String, NetworkMeta> getValidNetworkMetas() {
        // Copies the map first, so removing through the copy's key set leaves networks intact, and
        // each call returns a new map. Example: networks {a, b, c} with invalid {b} gives {a, c}.
        Map<String, NetworkMeta> valid = new HashMap<>(networks);
        valid.keySet().removeAll(invalidNetworks);
        return valid;
    }

    public void removeInvalidNetwork(String networkName) {
        invalidNetworks.add(networkName);
    }

    public void setInitialize(boolean initialize) {
        this.initialize = initialize;
    }

    public static class NetworkMeta {

        /**
         * Starts empty, so a newly constructed meta returns an empty map rather than null.
         */
        private Map<String, String> serverParameters = new HashMap<>();
        /**
         * Milliseconds.
         */
        private int networkTimeout = 10000;

        public Map<String, String> getServerParameters() {
            return serverParameters;
        }

        public int getNetworkTimeout() {
            return networkTimeout;
        }
    }
}
