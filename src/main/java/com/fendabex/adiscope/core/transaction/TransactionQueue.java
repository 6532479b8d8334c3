/*
 * Keeps a disk-backed queue of event records in the app cache directory and delivers them to the
 * API in batches on a background thread. One process-wide instance is set up by initialize, which
 * opens the queue file and starts a main-looper timer that calls sendIfDue every 10 seconds.
 * enqueue appends records and pulls the next send time forward. Each send snapshots the whole
 * queue, makes one API call per record, then removes the snapshot from the head and re-appends the
 * records due for retry. The lock guards all queue access, while sending and nextSendTime are
 * shared between enqueue, the timer and the task.
 */
package com.fendabex.adiscope.core.transaction;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.fendabex.adiscope.core.network.ApiCall;
import com.fendabex.adiscope.core.network.ApiResponse;
import com.fendabex.adiscope.core.util.BundleUtil;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.core.util.queue.GsonConverter;
import com.fendabex.adiscope.core.model.request.TransactionData;
import com.fendabex.adiscope.core.session.SessionManager;
import com.squareup.tape2.ObjectQueue;
import com.squareup.tape2.QueueFile;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class TransactionQueue {

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * makes that lazy creation thread-safe.
     */
    private static class SingletonHolder {
        private static final TransactionQueue INSTANCE = new TransactionQueue();
    }

    public static TransactionQueue getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Once the queue holds 100 records, the oldest are dropped, so the file stays bounded.
     */
    private final static int MAX_ITEM_COUNT = 100;
    private final static int MAX_RETRY_COUNT = 3;
    /**
     * Delay in milliseconds from construction to the earliest send; a timer tick also needs the
     * current time to be strictly past it.
     */
    private final static int SEND_DELAY_INITIAL = 10 * 1000;
    /**
     * After a send starts, the next one waits 3 minutes unless enqueue pulls nextSendTime back to
     * now while no send is running.
     */
    private final static int DEFAULT_FLUSHTIME = 3 * 60 * 1000;

    /**
     * Guards queue and its file; Java monitors are reentrant, so recreateQueue can take the lock
     * again while a caller already holds it.
     */
    private final Object lock = new Object();
    private ObjectQueue<TransactionData> queue;
    private String queueFilePath;
    private long nextSendTime;
    /**
     * True from the tick that starts a SendTask until that task's onPostExecute runs on the main
     * thread.
     */
    private boolean sending;
    private int period;
    private Handler handler;
    private Runnable flushRunnable;

    private TransactionQueue() {
        this.nextSendTime = System.currentTimeMillis() + SEND_DELAY_INITIAL;

    }

    /**
     * Returns false when already initialized or when the queue file can't be built; only a
     * successful call starts the timer, so a second call never starts another timer.
     */
    public boolean initialize(Context context) {

        synchronized (lock) {

            if (queue != null) {
                Logger.logError("already initialized");
                return false;
            }

            File queueFile = new File(context.getCacheDir(), "transaction.queue");
            queueFilePath = queueFile.getPath();

            if (!createQueue(queueFile)) {
                Logger.logError("transaction queue not initialized");
                return false;
            }
        }

        // the timer checks every 10 seconds whether a send is due
        this.period = 10 * 1000;
        this.handler = new Handler(context.getMainLooper());
        // Reposting in finally keeps the timer alive even if sendIfDue throws.
        this.flushRunnable = new Runnable() {

            @Override
            public void run() {

                try {
                    sendIfDue();
                } finally {
                    handler.postDelayed(flushRunnable, period);
                }

            }
        };
        // The first check runs at once on the calling thread; later checks run on the main looper
        // every period milliseconds.
        startTimer();

        return true;
    }

    /**
     * Returns false for an empty event name, an uninitialized queue or a failed write; the bundle
     * is converted to a map and the record is stamped with the current time.
     */
    public boolean enqueue(String event, Bundle bundle) {
        if (TextUtils.isEmpty(event)) {
            Logger.logError("event argument is empty");
            return false;
        }

        TransactionData item = new TransactionData(System.currentTimeMillis(), event, BundleUtil.toMap(bundle));
        Logger.logDebug("queueing the item to transaction queue: " + item);

        synchronized (lock) {

            if (queue == null) {
                Logger.logError("queue is not initialized. call initialize() first");
                return false;
            }

            // Removes from the head until there is room: with 100 stored records, one removal
            // leaves 99 and the new record brings the count back to 100.
            while (queue.size() >= MAX_ITEM_COUNT) {
                try {
                    Logger.logWarn("transaction queue max size reached, removing the item at queue head");
                    queue.remove();
                } catch (Exception e) {
                    Logger.logError("failed to remove transaction queue item from head", e);
                    // A failing queue file is deleted and rebuilt empty, losing its records; if
                    // even that fails, queue becomes null and later calls report it as
                    // uninitialized.
                    if (!recreateQueue()) {
                        Logger.logError("trying to recreate transaction queue failed");
                        queue = null;
                    }
                    return false;
                }
            }

            try {
                queue.add(item);
            } catch (Exception e) {
                Logger.logError("failed to add queue item: " + item, e);
                if (!recreateQueue()) {
                    Logger.logError("trying to recreate transaction queue failed");
                    queue = null;
                }
                return false;
            }

            Logger.logDebug("current transaction queue size: " + queue.size());

        }

        // While no send is running, this makes the next tick (within 10 seconds) send; during a
        // send, the 3-minute time set in sendIfDue stands.
        if (!sending) {
            nextSendTime = System.currentTimeMillis();
        }

        return true;
    }

    /**
     * Opens or creates the tape queue file and wraps it with Gson conversion of TransactionData;
     * returns false only if the file cannot be built.
     */
    private boolean createQueue(File queueFile) {

        QueueFile qFile;
        try {
            qFile = new QueueFile.Builder(queueFile).build();
        } catch (Exception e) {
            Logger.logError("failed to build queue file", e);
            return false;
        }

        this.queue = ObjectQueue.create(qFile, new GsonConverter(TransactionData.class));

        return true;
    }

    /**
     * Closes the queue, deletes its file and builds a fresh empty queue at the same path; a
     * missing file is only logged before the rebuild.
     */
    private boolean recreateQueue() {
        synchronized (lock) {
            try {
                queue.close();
            } catch (Exception e) {
                Logger.logError("can't close transaction queue", e);
                return false;
            }

            File queueFile = new File(queueFilePath);
            if (queueFile.exists()) {

                if (!queueFile.delete()) {
                    Logger.logError("failed to delete queue file: " + queueFilePath);
                    return false;
                }
            } else {
                Logger.logError("queue file not exists: " + queueFilePath);
            }
            return createQueue(queueFile);

        }

    }

    private void startTimer() {
        flushRunnable.run();
    }

    /**
     * The comparison is strict, so a tick landing exactly on nextSendTime waits for the next one;
     * moving nextSendTime 3 minutes ahead keeps later ticks from starting another task unless
     * enqueue resets it after this send ends.
     */
    private void sendIfDue() {
        long nowMillis = System.currentTimeMillis();
        if (nowMillis > nextSendTime) {
            sending = true;
            new SendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            nextSendTime = nowMillis + DEFAULT_FLUSHTIME;
        }
    }

    /**
     * Runs on the shared AsyncTask thread pool; the network calls happen without holding lock, so
     * enqueue can proceed during a send.
     */
    private class SendTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... args) {

            // An empty queue returns without touching it. sending is still cleared in
            // onPostExecute.
            // Read once: a failed enqueue may set the field to null outside the lock.
            ObjectQueue<TransactionData> current = queue;
            if (current == null) {
                Logger.logError("queue is not initialized");
                return null;
            } else if (current.isEmpty()) {
                return null;
            }

            // Snapshot of the records present now; records appended during the calls below sit
            // after them and survive the head removal.
            List<TransactionData> sent;
            synchronized (lock) {
                try {
                    sent = queue.asList();
                    Logger.logDebug("number of transaction items to send: " + sent.size());
                } catch (Exception e) {
                    Logger.logError("can't get transaction entries from the queue", e);
                    if (!recreateQueue()) {
                        Logger.logError("trying to recreate transaction queue failed");
                        queue = null;
                    }
                    return null;
                }
            }

            List<TransactionData> retry = new ArrayList<>();
            for (TransactionData item : sent) {
                ApiCall<Void> apiCall;
                // Only offerwallView maps to an API call; records with any other event are
                // skipped, never retried, and still removed with the batch.
                switch (item.getEvent()) {
                    case "offerwallView":
                        apiCall = SessionManager.getApi().sendOfferwallView(
                                item.getSafeString("unitId"),
                                item.getSafeString("primaryNetwork"));
                        break;
                    default:
                        Logger.logError("event is not valid from transaction data: " + item);
                        continue;
                }

                try {
                    ApiResponse response = apiCall.execute();
                    // A non-success response is only logged and the record is not retried, so it
                    // leaves with the batch.
                    if (response.isSuccessful()) {
                        Logger.logDebug("response success: code: " + response.getCode() + ", body: " + response.getBody());
                    } else {
                        Logger.logError("response failure: code: " + response.getCode());
                    }
                } catch (SocketTimeoutException |
                        UnknownHostException |
                        SocketException e) {
                    e.printStackTrace();
                    // Connection-level failures count toward the limit: after the increment, a
                    // record whose count is still below 3 is re-appended, and any other is
                    // dropped.
                    item.increaseRetryCount();
                    if (item.getRetryCount() < MAX_RETRY_COUNT) {
                        retry.add(item);
                    } else {
                        Logger.logError("failed to deliver transaction item completely: retry limit reached");
                        Logger.logError("transaction item: " + item);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Other I/O failures are handled the same way; the more specific socket catch
                    // has to come before this one.
                    item.increaseRetryCount();
                    if (item.getRetryCount() < MAX_RETRY_COUNT) {
                        retry.add(item);
                    } else {
                        Logger.logError("failed to deliver transaction item completely: retry limit reached");
                        Logger.logError("transaction item: " + item);
                    }
                } catch (Exception e) {
                    // Any other exception drops the record without a retry.
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            synchronized (lock) {
                try {
                    // Removes exactly the snapshot count from the head; retries then go to the
                    // tail, so they are sent after records queued in the meantime.
                    queue.remove(sent.size());
                } catch (Exception e) {
                    Logger.logError("failed to remove entries", e);
                    return null;
                }

                // If one re-add fails, the retry records after it are not re-added.
                for (TransactionData item : retry) {
                    try {
                        queue.add(item);
                    } catch (Exception e) {
                        Logger.logError("failed to add entry", e);
                        Logger.logError("transaction item: " + item);
                        return null;
                    }
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            finishSend(args);
        }

        /**
         * Runs on the main thread whichever path doInBackground took; clearing sending lets
         * enqueue once again move the next send to now.
         */
        protected void finishSend(Void args) {
            sending = false;
        }

    }
}
