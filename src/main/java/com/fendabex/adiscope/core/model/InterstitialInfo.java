/*
 * Holds one interstitial unit's settings: active and live flags, the waterfall and bidding
 * instance lists, the networks, and the request's trace id. The outer class and NetworkMeta have
 * only getters. InstanceMeta also keeps per-load state set through setters: unit id, start time,
 * load order, bidding and timeout flags, and bid info.
 */
package com.fendabex.adiscope.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Interstitial unit configuration: waterfall and bidding instances plus the networks they use.
 * Same layout as UnitInfo; the lists start empty rather than null.
 */
public class InterstitialInfo {

    /**
     * Both default to false, so a unit that never sets them reads as inactive and not live.
     */
    private boolean active;
    private boolean live;
    /**
     * The getters return these lists themselves, not copies, so a caller's change shows up in this
     * object.
     */
    private List<InstanceMeta> waterfallInstance = new ArrayList<>();
    private List<InstanceMeta> biddingInstance = new ArrayList<>();
    private List<NetworkMeta> networks = new ArrayList<>();
    private String xb3TraceId;

    public List<InstanceMeta> getBiddingInstances() {
        return biddingInstance;
    }

    public List<NetworkMeta> getNetworks() {
        return networks;
    }

    public List<InstanceMeta> getWaterfallInstances() {
        return waterfallInstance;
    }

    public String getXb3TraceId() {
        return xb3TraceId;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isLive() {
        return live;
    }

    public static class NetworkMeta {

        private String name;
        private String appId;
        /**
         * Milliseconds.
         */
        private long networkTimeout = 10000L;

        public String getAppId() {
            return appId;
        }

        public String getName() {
            return name;
        }

        /**
         * The default of 10000 is 10 seconds.
         */
        public long getNetworkTimeout() {
            return networkTimeout;
        }
    }

    public static class InstanceMeta {

        private String name;
        private String network;
        private String placementId;
        /**
         * Kept as text and defaulting to "0", like UnitInfo.NetworkMeta.
         */
        private String ecpm = "0";
        private String adiscopeTraceId;

        /**
         * serverParameters starts as an empty map, while biddingInfo stays null until
         * setBiddingInfo is called.
         */
        private Map<String, String> serverParameters = new HashMap<>();
        private Map<String, Object> biddingInfo;

        private String unitId;
        private long elapsedTime;
        private int loadOrder;
        private boolean isBidding = false;
        private boolean isTimeout = false;

        public String getAdiscopeTraceId() {
            return adiscopeTraceId;
        }

        public Map<String, Object> getBiddingInfo() {
            return biddingInfo;
        }

        /**
         * Parses the text and rounds to two decimals: "1.236" gives 123.6, which rounds to 124, so
         * the result is 1.24. Null or non-numeric text throws inside the try and gives 0.
         */
        public double getEcpm() {
            try {
                return Math.round(Double.parseDouble(ecpm) * 100) / 100.0;
            } catch (Exception e) { }

            return 0D;
        }

        /**
         * The stored value is a start timestamp in milliseconds; the result is the time since then.
         */
        public long getElapsedTime() {
            // Example: a stored 1000 with the clock at 4500 gives 3500. Before setElapsedTime is
            // called the stored value is 0, so the result is the whole clock reading.
            return Math.round((double) (System.currentTimeMillis() - this.elapsedTime));
        }

        public int getLoadOrder() {
            return loadOrder;
        }

        public String getName() {
            return name;
        }

        public String getNetwork() {
            return network;
        }

        public String getPlacementId() {
            return placementId;
        }

        public Map<String, String> getServerParameters() {
            return serverParameters;
        }

        public String getUnitId() {
            return unitId;
        }

        public boolean isBidding() {
            return isBidding;
        }

        public boolean isTimeout() {
            return isTimeout;
        }

        public void setBiddingInfo(Map<String, Object> biddingInfo) {
            this.biddingInfo = biddingInfo;
        }

        /**
         * Takes the start timestamp in milliseconds, not a duration.
         */
        public void setElapsedTime(long elapsedTime) {
            this.elapsedTime = elapsedTime;
        }

        /**
         * The bidding and timeout flags start false and change only through these setters.
         */
        public void setIsBidding(boolean isBidding) {
            this.isBidding = isBidding;
        }

        public void setLoadOrder(int loadOrder) {
            this.loadOrder = loadOrder;
        }

        public void setTimeout(boolean timeout) {
            isTimeout = timeout;
        }

        public void setUnitId(String unitId) {
            this.unitId = unitId;
        }
    }
}
