/*
 * Stores reward transactions in a file-backed queue and delivers each one to the reward API,
 * keeping failed deliveries for a limited number of retries. initialize opens the queue and starts
 * a main-thread check every 30 seconds. checkSchedule launches a SendTransactionsTask when items
 * are waiting and nextCheckTime has passed, then moves the next check 180 seconds ahead.
 * addTransaction appends items up to a cap of 100 and, when no send is running, pulls
 * nextCheckTime to now so the next tick sends. The task snapshots the whole queue and posts each
 * item. Under the lock it then removes the snapshot items still at the head and appends the
 * retryable items at the tail.
 */
package com.fendabex.adiscope.core.transaction;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.fendabex.adiscope.core.model.request.TransactionData;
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
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class TransactionQueue {
    private ObjectQueue<TransactionData> queue;
    private String queuePath;
    /**
     * Wall-clock milliseconds before which checkSchedule starts no send. The constructor sets it
     * 10 seconds ahead.
     */
    private long nextCheckTime;
    private int checkIntervalMs;
    /**
     * Bound to the main looper, so every scheduled check and task launch happens on the main
     * thread.
     */
    private Handler handler;
    private Runnable checkRunnable;
    /**
     * Guards queue mutations. Java monitors are reentrant, so recreateQueue can take this lock
     * again when it is called from blocks that already hold it.
     */
    final private Object lock = new Object();
    /**
     * Set when a task starts and cleared when it ends, both on the main thread. checkSchedule does
     * not read this flag; while a send runs, addTransaction leaves nextCheckTime alone, so the
     * 180-second gap set at launch stays in place.
     */
    private boolean sending;
    // How many items of the snapshot being sent are still at the queue head.
    private int snapshotAtHead;

    private static class InstanceHolder {
        private static final TransactionQueue INSTANCE = new TransactionQueue();
    }

    public static TransactionQueue getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private TransactionQueue() {
        nextCheckTime = System.currentTimeMillis() + 10000L;
    }

    private boolean createQueue(File file) {
        QueueFile queueFile;
        try {
            queueFile = new QueueFile.Builder(file).build();
        } catch (Exception e) {
            Logger.error("failed to build queue file", e);
            return false;
        }

        queue = ObjectQueue.create(queueFile, new JsonConverter(TransactionData.class));
        return true;
    }

    /**
     * Discards every pending transaction, including unsent rewards, and resets snapshotAtHead
     * because the snapshot is gone.
     */
    private boolean recreateQueue() {
        synchronized (lock) {

            try {
                queue.close();
            } catch (Exception e) {
                Logger.error("can't close transaction queue", e);
                return false;
            }

            snapshotAtHead = 0;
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
    }

    /**
     * Runs the first check right away on the calling thread; the runnable then re-posts itself on
     * the handler.
     */
    private void runScheduledCheck() {
        checkRunnable.run();
    }

    /**
     * Called every 30 seconds. For example, with an item queued and the deadline passed at time t,
     * a task starts and the deadline becomes t + 180000. Later ticks then do nothing until that
     * time, unless addTransaction pulls the deadline back.
     */
    private void checkSchedule() {
        if (queue == null || queue.isEmpty()) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        if (currentTime > nextCheckTime) {
            sending = true;
            SendTransactionsTask task = new SendTransactionsTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            nextCheckTime = currentTime + 180000L;
        }
    }

    /**
     * Returns false when the queue is already open or the file cannot be built. The repeating
     * check starts only after a successful setup.
     */
    public boolean initialize(Context context) {
        synchronized (lock) {

            if (queue != null) {
                Logger.warn("already initialized");
                return false;
            }

            File file = new File(context.getCacheDir(), "transaction.queue");
            queuePath = file.getPath();

            if (!createQueue(file)) {
                Logger.warn("transaction queue not initialized");
                return false;
            }

        }

        checkIntervalMs = 30 * 1000;

        handler = new Handler(context.getMainLooper());
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    checkSchedule();
                } catch (Throwable th) {
                    Logger.error("failed to checkSchedule", th);
                } finally {
                    // Sitting in finally, the re-post follows every run, including one where
                    // checkSchedule threw, so the 30-second chain keeps going.
                    handler.postDelayed(checkRunnable, checkIntervalMs);
                }
            }
        };

        runScheduledCheck();
        return true;
    }

    /**
     * A null or empty event is rejected before anything is stored.
     */
    public boolean addTransaction(String event, Bundle bundle) {
        if (TextUtils.isEmpty(event)) {
            Logger.warn("event argument is empty");
            return false;
        }

        TransactionData item = new TransactionData(System.currentTimeMillis(), event, Nson.getJsonFromBundle(bundle));
        Logger.debug("queueing the item to transaction queue: " + item);

        synchronized (lock) {

            if (queue == null) {
                Logger.warn("queue is not initialized. call initialize() first");
                return false;
            }

            while (queue.size() >= 100) {
                try {
                    Logger.info("transaction queue max size reached, removing the item at queue head");
                    queue.remove();
                    // A dropped head item belongs to the snapshot being sent, so the count
                    // shrinks. The later remove(snapshotAtHead) then spares items added after the
                    // snapshot.
                    snapshotAtHead = Math.max(0, snapshotAtHead - 1);
                } catch (Exception e) {
                    Logger.error("failed to remove transaction queue item from head", e);
                    if (!recreateQueue()) {
                        Logger.warn("trying to recreate transaction queue failed");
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
                    Logger.warn("trying to recreate transaction queue failed");
                    queue = null;
                }
                return false;
            }

            Logger.debug("current transaction queue size: " + queue.size());

        }

        // Read outside the lock. Setting the deadline to now lets the next 30-second tick start a
        // send.
        if (!sending) {
            // make immediate sending
            nextCheckTime = System.currentTimeMillis();
        }

        return true;
    }

    private class SendTransactionsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This check runs without the lock, so the snapshot step below takes the lock before
            // reading.
            if (queue == null) {
                Logger.warn("queue is not initialized");
                return null;
            }

            if (queue.isEmpty()) {
                return null;
            }

            List<TransactionData> items;
            synchronized (lock) {
                try {
                    // Copies the entire queue, up to 100 items, with no batch limit, and records
                    // how many snapshot items sit at the head.
                    items = queue.asList();
                    snapshotAtHead = items.size();
                    Logger.debug("number of transaction items to send: " + items.size());
                } catch (Exception e) {
                    Logger.error("can't get transaction entries from the queue", e);
                    if (!recreateQueue()) {
                        Logger.warn("trying to recreate transaction queue failed");
                        queue = null;
                    }
                    return null;
                }
            }

            List<TransactionData> backItems = new ArrayList<>();
            for (TransactionData item : items) {
                // Only reward events are delivered. Any other event is logged and is not kept, so
                // the head removal below drops it.
                if ("requestVideoReward".equals(item.getEvent())) {
                    Executor<Void> executor =
                            SessionManager.getApiService().reportReward(
                                    item.getSafeString("unitId"),
                                    item.getSafeString("network"),
                                    item.getSafeString("instanceName"),
                                    item.getSafeString("videoToken"),
                                    item.getSafeString("userId")
                            );

                    // failed responses and I/O errors are retried, other errors drop the item
                    boolean retry = false;
                    // Network and I/O exceptions mark the item for retry, as do non-success
                    // responses. Any other Exception or Throwable drops the item.
                    try {
                        Response response = executor.execute();
                        if (response.isSuccessful()) {
                            Logger.debug("response success: code: " + response.code() + ", body: " + response.body());
                        } else {
                            Logger.warn("response failure: code: " + response.code());
                            retry = "requestVideoReward".equals(item.getEvent());
                        }
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        retry = true;
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        retry = true;
                    } catch (SocketException e) {
                        e.printStackTrace();
                        retry = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        retry = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    if (retry) {
                        item.increaseRetryCount();
                        // The count is raised before the check, so an item goes back only while
                        // its new count is below 3. For example, an item arriving with count 2
                        // reaches 3 and is dropped.
                        if (item.getRetryCount() < 3) {
                            backItems.add(item);
                        } else {
                            Logger.warn("failed to deliver transaction item completely: retry limit reached");
                            Logger.warn("transaction item: " + item);
                        }
                    }
                } else {
                    Logger.warn("event is not valid from transaction data: " + item);
                }
            }

            synchronized (lock) {

                // For example, if a snapshot of 5 was taken and addTransaction dropped 2 of those
                // meanwhile, snapshotAtHead is 3 and only 3 head items are removed.
                try {
                    // Removes the snapshot items still at the head (addTransaction may have
                    // dropped or wiped some meanwhile), then appends the retried items at the
                    // tail. Retries therefore go behind items added during this send. If an
                    // append fails, the retries not yet added are lost.
                    queue.remove(snapshotAtHead);
                } catch (Exception e) {
                    Logger.error("failed to remove entries", e);
                    return null;
                }

                for (TransactionData item : backItems) {
                    try {
                        queue.add(item);
                    } catch (Exception e) {
                        Logger.error("failed to add entry", e);
                        Logger.warn("transaction item: " + item);
                        return null;
                    }
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after each task, which lets addTransaction pull the next
            // send forward again.
            sending = false;
        }
    }
}
