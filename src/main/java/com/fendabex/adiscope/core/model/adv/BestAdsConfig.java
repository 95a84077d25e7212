/*
 * Describes one entry of an offerwall's best-ads list: a name, an order and an exposure count.
 * OfferwallUnitInfo holds these entries in a list.
 */
package com.fendabex.adiscope.core.model.adv;

import java.io.Serializable;

public class BestAdsConfig implements Serializable {
    String name;
    int order;

    int exposureCount;

    public BestAdsConfig() {}

    /**
     * exposureCount is set to 10 only here; the no-argument constructor leaves it at 0.
     */
    public BestAdsConfig(String name, int order) {
        this.name = name;
        this.order = order;
        this.exposureCount = 10;
    }

    public int getExposureCount() {
        return exposureCount;
    }

    /**
     * Uppercases on every read, so name must be set; a null name makes toUpperCase throw.
     */
    public String getName() {
        return name.toUpperCase();
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return "BestAdsConfig{" +
                "name=" + name +
                ",order=" + order +
                ",exposureCount=" + exposureCount +
                '}';
    }

}
