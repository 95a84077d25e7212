/*
 * Serializable, so a list of these can be written with Java serialization, for example into an
 * intent extra. RecommendListFragment switches on name to pick which item lists it gathers.
 */
package com.fendabex.adiscope.core.model.adv;

import java.io.Serializable;

/**
 * One offerwall tab of a unit (RECOMMEND, CPI, CPE, CPA, CPS); defaultTab marks the one opened
 * first.
 */
public class OfferwallDefaultConfig implements Serializable {
    String name;
    boolean defaultTab;

    public String getName() {
        return name;
    }

    public boolean getDefaultTab() {
        return defaultTab;
    }
}
