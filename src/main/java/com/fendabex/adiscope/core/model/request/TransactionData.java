/*
 * One queued event with its data map and a retry counter. The constructor leaves retryCount at
 * zero, and increaseRetryCount is the only way to change it.
 */
package com.fendabex.adiscope.core.model.request;

import java.util.Map;

/**
 * One pending transaction in the transaction queue. The retry count is stored with the item, so
 * it survives being written back to the queue file.
 */
public class TransactionData {

    private long time;
    private String event;
    private Map<String, Object> data;
    private int retryCount;

    public TransactionData(long time, String event, Map<String, Object> data) {
        this.time = time;
        this.event = event;
        this.data = data;
    }

    public String getEvent() {
        return event;
    }

    /**
     * The value under key as text, or null when there is no such value.
     */
    public String getSafeString(String key) {
        // Checks data for null first, so an item built with a null map returns null instead of
        // throwing. A non-text value becomes text; for example, 42 gives "42".
        Object value = data != null ? data.get(key) : null;
        return value != null ? String.valueOf(value) : null;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void increaseRetryCount() {
        // No upper bound is kept here; any limit has to be compared against getRetryCount by the
        // caller.
        retryCount++;
    }

    @Override
    public String toString() {
        return "TransactionData{time=" + time + ", event=" + event + ", data=" + data + ", retryCount=" + retryCount + "}";
    }
}
