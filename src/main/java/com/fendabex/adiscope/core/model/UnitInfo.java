/*
 * Holds the settings of one ad unit: activity and live flags, reward unit and amount, a token, a
 * trace id and two lists of NetworkMeta entries, one for waterfall instances and one for bidding
 * instances. The outer class has getters only. NetworkMeta describes one network instance in those
 * lists and has setters for its bid and timeout flags, load order, eCPM, start time, unit name,
 * trace id and bidding info. Its name, network name and server parameters can only be read.
 */
package com.fendabex.adiscope.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitInfo {

    private boolean active;
    private String guid;
    /**
     * Both lists start empty rather than null, and the getters return these same list objects, so
     * callers that add to them change this UnitInfo.
     */
    private List<NetworkMeta> waterfallInstance = new ArrayList<>();
    private List<NetworkMeta> biddingInstance = new ArrayList<>();
    private String rewardUnit;
    private long rewardAmount;
    private String token;
    private String xb3TraceId;
    private boolean live;
    private boolean timeLimited;

    public List<NetworkMeta> getBiddingInstances() {
        return biddingInstance;
    }

    public String getGuid() {
        return guid;
    }

    public long getRewardAmount() {
        return rewardAmount;
    }

    public String getRewardUnit() {
        return rewardUnit;
    }

    public String getToken() {
        return token;
    }

    public List<NetworkMeta> getWaterfallInstances() {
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

    public boolean isTimeLimited() {
        return timeLimited;
    }

    /**
     * One network instance within a unit; the same class is used for waterfall and bidding
     * entries, told apart by isBidding.
     */
    public static class NetworkMeta {

        private String name;
        private String unitName;
        private String networkName;
        /**
         * Kept as text and parsed on each read by getEcpm; the default "0" reads as 0.0.
         */
        private String ecpm = "0";

        private Map<String, String> serverParameters = new HashMap<>();
        /**
         * Has no default, so getBiddingInfo returns null until setBiddingInfo is called.
         */
        private Map<String, Object> biddingInfo;

        private String xb3TraceId;
        private String adiscopeTraceId;
        /**
         * Holds a start time in milliseconds, not a duration; getElapsedTime subtracts it from the
         * current time.
         */
        private long elapsedTime;
        private int loadOrder;
        private boolean clientReward;

        private boolean isBidding = false;
        private boolean isTimeout = false;

        public String getAdiscopeTraceId() {
            return adiscopeTraceId;
        }

        public Map<String, Object> getBiddingInfo() {
            return biddingInfo;
        }

        /**
         * Parses the text and rounds to two decimals, e.g. "1.236" gives 123.6, rounded to 124,
         * then 1.24. A null or non-numeric value makes the parse throw, and the catch then returns
         * 0.
         */
        public double getEcpm() {
            try {
                return Math.round(Double.parseDouble(ecpm) * 100) / 100.0;
            } catch (Exception e) { }

            return 0D;
        }

        /**
         * Returns the milliseconds since the value passed to setElapsedTime, e.g. a start of 1000
         * read at 1750 gives 750. If the setter was never called the start is 0, so the result is
         * the full current epoch time.
         */
        public long getElapsedTime() {
            return Math.round((double) (System.currentTimeMillis() - this.elapsedTime));
        }

        public String getInstanceName() {
            return name;
        }

        public int getLoadOrder() {
            return loadOrder;
        }

        public String getNetworkName() {
            return networkName;
        }

        public Map<String, String> getServerParameters() {
            return serverParameters;
        }

        public String getUnitName() {
            return unitName;
        }

        public String getXb3TraceId() {
            return xb3TraceId;
        }

        public boolean isBidding() {
            return isBidding;
        }

        public boolean isClientReward() {
            return clientReward;
        }

        public boolean isTimeout() {
            return isTimeout;
        }

        public void setBiddingInfo(Map<String, Object> biddingInfo) {
            this.biddingInfo = biddingInfo;
        }

        public void setEcpm(String ecpm) {
            this.ecpm = ecpm;
        }

        public void setElapsedTime(long elapsedTime) {
            this.elapsedTime = elapsedTime;
        }

        public void setIsBidding(boolean isBidding) {
            this.isBidding = isBidding;
        }

        public void setLoadOrder(int loadOrder) {
            this.loadOrder = loadOrder;
        }

        public void setTimeout(boolean timeout) {
            isTimeout = timeout;
        }

        public void setUnitName(String unitName) {
            this.unitName = unitName;
        }

        public void setXb3TraceId(String xb3TraceId) {
            this.xb3TraceId = xb3TraceId;
        }
    }

}
