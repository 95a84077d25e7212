/*
 * Event record whose time, name and data map are set once in the constructor. There are no
 * getters, so it is read only by serializing it. toString prints all three fields, with the map in
 * its own toString form.
 */
package com.fendabex.adiscope.core.model.request;

import java.util.Map;

/**
 * One analytics event as kept in the report queue and sent in AnalyticsReport.items.
 */
public class AnalyticData {

    private long time;
    private String event;
    private Map<String, Object> data;

    public AnalyticData(long time, String event, Map<String, Object> data) {
        this.time = time;
        this.event = event;
        this.data = data;
    }

    @Override
    public String toString() {
        return "AnalyticData{time=" + time + ", event=" + event + ", data=" + data + "}";
    }
}
