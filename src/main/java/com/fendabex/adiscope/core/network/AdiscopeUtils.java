/*
 * Static helpers over ReportQueue and SessionManager. Failures from the queue are printed and
 * turned into a null list or a false result instead of being thrown.
 */
package com.fendabex.adiscope.core.network;

import com.fendabex.adiscope.core.event.ReportQueue;
import com.fendabex.adiscope.core.model.request.AnalyticData;

import java.util.List;

public class AdiscopeUtils {

    /**
     * Returns null, not an empty list, when getting the pending reports throws.
     */
    private static List<AnalyticData> getQueuedReports() {
        try {
            return ReportQueue.getInstance().getPendingReports();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static boolean isLiveServer() {
        return SessionManager.getInstance().isLiveServer();
    }

    /**
     * Returns true only if flush returns without throwing.
     */
    private static boolean sendAnalyticsLog() {
        try {
            ReportQueue.getInstance().flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
