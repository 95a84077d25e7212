/*
 * Bundles a report time, a media id and the event items, all set once in the constructor. With no
 * getters, it serves only as a body to serialize.
 */
package com.fendabex.adiscope.core.model.request;

import java.util.List;

/**
 * JSON body of POST /analytics/v2/report. ReportQueue passes the media id as the int.
 */
public class AnalyticsReport {

    private long time;
    private int mediaId;
    private List<AnalyticData> items;

    public AnalyticsReport(long time, int mediaId, List<AnalyticData> items) {
        this.time = time;
        this.mediaId = mediaId;
        this.items = items;
    }
}
