/*
 * Holds a unit's active and live flags, filled by JSON mapping through field names; there are no
 * setters.
 */
package com.fendabex.adiscope.model;

/** Status of a unit, read from the JSON keys "active" and "live". */
public class UnitStatus {

    /**
     * A missing key leaves false, the default of a boolean field.
     */
    private boolean active;
    private boolean live;

    public boolean isActive() {
        return active;
    }

    public boolean isLive() {
        return live;
    }

    @Override
    public String toString() {
        return "UnitStatus{active=" + active + ", live=" + live + "}";
    }
}
