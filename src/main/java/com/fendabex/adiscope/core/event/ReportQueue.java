/*
 * Stores analytic events in a file-backed queue in the app cache directory and uploads them to the
 * analytics API in batches of up to ten. initialize opens the queue and schedules the first flush
 * 20 seconds later. enqueue appends events and drops the oldest once 100 are stored. flush starts
 * one background SendLogsTask, which peeks a batch, posts it with the media id, and removes the
 * batch only after a successful response. Every finished task schedules another flush 300 seconds
 * later, so uploads repeat as a timer chain. If the queue file fails, it is deleted and rebuilt,
 * or the queue is set to null, which turns later enqueue and flush calls into no-ops.
 */
package com.fendabex.adiscope.core.event;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fendabex.adiscope.core.model.request.AnalyticData;
import com.fendabex.adiscope.core.model.request.AnalyticsReport;
import com.fendabex.adiscope.core.network.SessionManager;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.core.util.queue.JsonConverter;
import com.squareup.tape2.ObjectQueue;
import com.squareup.tape2.QueueFile;
import com.fendabex.adiscope.util.Nson;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.Response;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ReportQueue {
    /**
     * Null until initialize succeeds, and null again after a failed rebuild.
     */
    private ObjectQueue<AnalyticData> queue;
    /**
     * Kept so recreateQueue can delete and rebuild the same file.
     */
    private String queuePath;
    /**
     * Sent in every report; it is 0 until initialize runs.
     */
    private int mediaId = 0;
    /**
     * Guards against a second SendLogsTask. It is set in flush and cleared when the task ends or
     * fails to start.
     */
    private boolean pushing;
    // How many items of the batch being sent are still at the queue head.
    private int batchAtHead;

    /**
     * Lazy holder: the singleton is built on the first getInstance call, and the JVM's class
     * initialisation makes that construction happen once across threads.
     */
    private static class InstanceHolder {
        private static final ReportQueue INSTANCE = new ReportQueue();
    }

    public static ReportQueue getInstance() {
        return ReportQueue.InstanceHolder.INSTANCE;
    }

    private ReportQueue() {
    }

    /**
     * The delay is given in seconds and converted to milliseconds, so 300 becomes 300000 ms, and
     * flush then runs on the main thread. Nothing is posted while Logger.isDisabled() returns
     * true.
     */
    private void scheduleFlush(int timeDelaySec) {
        if (!Logger.isDisabled()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            }, timeDelaySec * 1000);
        }
    }

    /**
     * Opens the file, or creates it if it is missing, keeping any reports left from earlier runs.
     * On failure it returns false and leaves the queue field unchanged.
     */
    private boolean createQueue(File file) {
        QueueFile queueFile;
        try {
            queueFile = new QueueFile.Builder(file).build();
        } catch (Exception e) {
            Logger.error("failed to build queue file", e);
            return false;
        }

        queue = ObjectQueue.create(queueFile, new JsonConverter(AnalyticData.class));
        return true;
    }

    /**
     * Discards every pending report. The queue is closed before the file is deleted so the file
     * handle is released first. batchAtHead is reset because any in-flight batch is gone. A false
     * return means close, delete or rebuild failed, and callers then set the queue to null.
     */
    private boolean recreateQueue() {
        try {
            queue.close();
        } catch (Exception e) {
            Logger.error("can't close report queue", e);
            return false;
        }

        batchAtHead = 0;
        File file = new File(queuePath);
        if (file.exists()) {
            if (!file.delete()) {
                Logger.warn("failed to delete queue file: " + queuePath);
                return false;
            }
        } else {
            Logger.warn("queue file not exists: " + queuePath);
        }

        return createQueue(file);
    }

    /**
     * mediaId is stored before the already-initialized check, so a second call returns false
     * but still changes the media id sent in later reports.
     */
    public synchronized boolean initialize(Context context, int mediaId) {
        this.mediaId = mediaId;

        if (queue != null) {
            Logger.warn("already initialized");
            return false;
        }

        // The cache directory can be cleared by the system, so pending reports are not guaranteed
        // to survive.
        File file = new File(context.getCacheDir(), "report_log.queue");
        queuePath = file.getPath();

        if (!createQueue(file)) {
            Logger.warn("report queue not initialized");
            return false;
        }

        pushing = false;
        scheduleFlush(20);
        return true;
    }

    /**
     * The item is built, with its timestamp, before the null check. The loop keeps the size at or
     * below 99 before the add, so the queue never holds more than 100 items; for example, a size
     * of 100 drops one to 99 and the add brings it back to 100.
     */
    public synchronized boolean enqueue(String event, Bundle bundle) {
        AnalyticData item = new AnalyticData(System.currentTimeMillis(), event, Nson.getJsonFromBundle(bundle));

        if (queue == null) {
            Logger.warn("queue is not initialized. call initialize() first");
            return false;
        }

        Logger.debug("queueing the item to report queue: " + item);

        while (queue.size() >= 100) {
            try {
                Logger.info("report queue max size reached, removing the item at queue head");
                queue.remove();
                // The dropped head item belongs to the batch being uploaded, so the count is
                // reduced; otherwise the later remove(batchAtHead) would delete newer, unsent
                // items. For example, a batch of 10 with one item dropped becomes 9.
                batchAtHead = Math.max(0, batchAtHead - 1);
            } catch (Exception e) {
                Logger.error("failed to remove report queue item from head", e);
                // The event is not added, and the method returns false even when the rebuild
                // succeeds.
                if (!recreateQueue()) {
                    Logger.warn("trying to recreate report queue failed");
                    queue = null;
                }
                return false;
            }
        }

        try {
            queue.add(item);
        } catch (Exception e) {
            Logger.error("failed to add queue item: " + item, e);
            if (!recreateQueue()) {
                Logger.warn("trying to recreate report queue failed");
                queue = null;
            }
            return false;
        }

        Logger.debug("current report queue size: " + queue.size());
        return true;
    }

    /**
     * Needs a successful initialize first, because the queue is read without a null check. It
     * returns the current contents and leaves them in the queue, or null on an IOException.
     */
    public synchronized List<AnalyticData> getPendingReports() {
        try {
            return queue.asList();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized void flush() {
        if (queue == null) {
            Logger.warn("queue is not initialized. call initialize() first");
            return;
        }

        // The check and the set happen under the same monitor, so concurrent flush calls start
        // only one task.
        if (pushing) {
            Logger.info("pushing logs to server in progress");
            return;
        }

        pushing = true;
        SendLogsTask task = new SendLogsTask();
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Logger.error("error while staring task: ", e);
            // When the task is rejected, pushing is cleared so a later flush can try again. No
            // flush is rescheduled here, because onPostExecute never runs.
            pushing = false;
        }
    }

    private class SendLogsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (queue == null) {
                Logger.warn("queue is not initialized");
                return null;
            }

            // Without an auth token, nothing is sent. The session init is retried, and
            // onPostExecute still schedules the next attempt in 300 seconds.
            if (TextUtils.isEmpty(SessionManager.getInstance().getAuthToken())) {
                Logger.warn("no authorization in SendStatisticsLogTask");
                SessionManager.getInstance().retryInit();
                return null;
            }

            // Each batch is peeked under the lock, but the network call runs outside it, so
            // enqueue is not blocked during upload. A failed send keeps the batch for the next
            // flush. The queue is checked under the lock too, as enqueue may set it to null.
            while (true) {
                List<AnalyticData> items;
                synchronized (ReportQueue.this) {
                    if (queue == null || queue.isEmpty()) {
                        break;
                    }
                    try {
                        // Reads up to ten head items without removing them. For example, 23 queued
                        // items go out as batches of 10, 10 and 3 over three loop passes.
                        items = queue.peek(10);
                        batchAtHead = items.size();
                        Logger.debug("number of report items - total in the queue: " + queue.size() + ", items to send: " + items.size());
                    } catch (Exception e) {
                        Logger.error("can't get report entries from the queue", e);
                        if (!recreateQueue()) {
                            Logger.warn("trying to recreate report queue failed");
                            queue = null;
                        }
                        return null;
                    } catch (OutOfMemoryError e) {
                        System.gc();
                        Logger.error("OutOfMemoryError during getting report entries from the queue", e);
                        try {
                            if (!recreateQueue()) {
                                Logger.warn("trying to recreate report queue failed");
                                queue = null;
                            }
                        } catch (Throwable t) {
                            Logger.error("failed to recreate the queue", t);
                        }
                        return null;
                    }
                }

                // The report carries the send time, and each item keeps its own enqueue timestamp.
                AnalyticsReport report = new AnalyticsReport(System.currentTimeMillis(), mediaId, items);
                Executor<String> executor =
                        SessionManager.getApiService().reportAnalytics(report);

                Response response;
                try {
                    // Every failure ends the task with the batch still at the head, so the same
                    // items are sent again on the next flush.
                    response = executor.execute();
                } catch (IOException e) {
                    Logger.warn("NRest response failure: IOException: " + e);
                    e.printStackTrace();
                    return null;
                } catch (Exception e) {
                    Logger.warn("NRest response failure: Exception: " + e);
                    e.printStackTrace();
                    return null;
                } catch (Throwable e) {
                    Logger.warn("NRest response failure: Throwable: " + e);
                    e.printStackTrace();
                    return null;
                }

                if (!response.isSuccessful()) {
                    Logger.warn("NRest response failure: code: " + response.code());
                    return null;
                }

                synchronized (ReportQueue.this) {

                    // For example, if a batch of 10 was sent and enqueue dropped 3 of them
                    // meanwhile, batchAtHead is 7 and only those 7 are removed.
                    try {
                        // Removes from the head the accepted items that enqueue has not already
                        // dropped or wiped meanwhile.
                        queue.remove(batchAtHead);
                    } catch (Exception e) {
                        Logger.error("failed to remove entries", e);
                        // The sent items stay queued and will be uploaded again on a later flush.
                        return null;
                    }

                    Logger.debug("number of report items remaining: " + queue.size());
                }
            }

            // Reached when the queue is empty or was set to null.
            Logger.debug("no remaining report entry in the queue");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after every run, including failed ones, so another attempt
            // always follows five minutes later.
            scheduleFlush(300);
            pushing = false;
        }
    }
}
