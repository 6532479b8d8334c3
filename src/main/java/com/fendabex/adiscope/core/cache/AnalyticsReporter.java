/*
 * Buffers analytics events in a file-backed tape2 queue in the app cache directory and uploads
 * them to the server in batches. The shared instance must be initialized with a Context before
 * enqueue accepts anything, and initialize posts a first upload to the main looper 20 seconds
 * later. Each upload runs SendLogTask on the AsyncTask thread pool. The task peeks up to 10 items,
 * sends them, and removes them only after a successful response, looping until the queue is empty.
 * When the task finishes, it posts the next upload 300 seconds later. On queue errors the file is
 * deleted and reopened; if that fails, reportQueue is set to null and all later calls stop early.
 */
package com.fendabex.adiscope.core.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fendabex.adiscope.core.model.request.AnalyticData;
import com.fendabex.adiscope.core.model.request.AnalyticsReport;
import com.fendabex.adiscope.core.network.ApiCall;
import com.fendabex.adiscope.core.network.ApiResponse;
import com.fendabex.adiscope.core.session.SessionManager;
import com.fendabex.adiscope.core.util.BundleUtil;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.core.util.queue.GsonConverter;
import com.squareup.tape2.ObjectQueue;
import com.squareup.tape2.QueueFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AnalyticsReporter {

  /**
   * Null until initialize succeeds, and null again after a failed recovery. Most access holds the
   * instance lock, but the background loop also reads it without the lock.
   */
  private ObjectQueue<AnalyticData> reportQueue;

  private String queuePath;

  /**
   * Set by pushLogs before the task starts and cleared in onSendFinished, so a pushLogs call made
   * while an upload is in flight returns without starting a second task.
   */
  private boolean sending;

  private AnalyticsReporter() {
    // private constructor without running any heavy process.
  }

  public static AnalyticsReporter getInstance() {
    return SingletonHolder.INSTANCE;
  }

  public synchronized boolean initialize(Context context) {
    if (reportQueue != null) {
      Logger.logError("already initialized");
      return false;
    }

    // A fixed file name means items left unsent are found again when a later initialize reopens
    // the same file.
    File queueFile = new File(context.getCacheDir(), "report_log.queue");
    queuePath = queueFile.getPath();

    if (!openQueue(queueFile)) {
      Logger.logError("report queue not initialized");
      return false;
    }

    sending = false;

    // push anything in the queue after 20 seconds
    schedulePush(20);

    return true;
  }

  public synchronized boolean enqueue(String category, Bundle bundle) {
    AnalyticData data = new AnalyticData(System.currentTimeMillis(), category, BundleUtil.toMap(bundle));

    if (reportQueue != null) {
      Logger.logDebug("queueing the item to report queue: " + data);

      // Caps the queue at 100 by dropping the oldest head items first. For example, at size 100
      // one item is removed, leaving 99, and the add brings it back to 100.
      while (reportQueue.size() >= 100) // max queue size is 100
      {
        try {
          Logger.logWarn("report queue max size reached, removing the item at queue head");
          reportQueue.remove();
        } catch (Exception e) {
          Logger.logError("failed to remove report queue item from head", e);

          // trying to recover queue
          if (!recreateQueue()) // reported on the other side
          {
            Logger.logError("trying to recreate report queue failed");
            reportQueue = null;
          }
          // Returns false even when the queue was recreated, so this event is lost along with
          // everything deleted by recreateQueue.
          return false;
        }
      }

      try {
        reportQueue.add(data);
      } catch (Exception e) {
        Logger.logError("failed to add queue item: " + data, e);

        // trying to recover queue
        if (!recreateQueue()) // reported on the other side
        {
          Logger.logError("trying to recreate report queue failed");
          reportQueue = null;
        }
        // The failed item is not retried after recreation.
        return false;
      }

      Logger.logDebug("current report queue size: " + reportQueue.size());
      return true;
    } else {
      Logger.logError("queue is not initialized. call initialize() first");
      return false;
    }
  }

  private synchronized void pushLogs() {
    if (reportQueue == null) {
      Logger.logError("queue is not initialized. call initialize() first");
      return;
    }

    if (sending) {
      Logger.logWarn("pushing logs to server in progress");
      return;
    }

    sending = true;

    SendLogTask task = new SendLogTask();

    try {

      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } catch (Exception e) {
      Logger.logError("error while staring task: ", e);
      sending = false;
    }
  }

  /**
   * Only the QueueFile build is guarded. The ObjectQueue serializes each AnalyticData as JSON
   * through GsonConverter.
   */
  private boolean openQueue(File file) {
    ObjectQueue<AnalyticData> queue = null;
    QueueFile.Builder queueFileBuilder;
    QueueFile queueFile;
    try {
      queueFileBuilder = new QueueFile.Builder(file);
      queueFile = queueFileBuilder.build();
    } catch (Exception e) {
      Logger.logError("failed to build queue file", e);
      return false;
    }

    queue = ObjectQueue.create(queueFile, new GsonConverter<AnalyticData>(AnalyticData.class));

    reportQueue = queue;
    return true;
  }

  /**
   * Recovery discards every pending item by deleting the backing file. A missing file is only
   * logged and reopened empty. If close or delete fails, this returns false with the old closed
   * queue still in reportQueue, and each caller then sets it to null.
   */
  private boolean recreateQueue() {
    try {
      reportQueue.close();
    } catch (Exception e) {
      Logger.logError("can't close report queue", e);
      return false;
    }

    File file = new File(queuePath);
    if (file.exists()) {
      if (!file.delete()) {
        Logger.logError("failed to delete queue file: " + queuePath);
        return false;
      }
    } else {
      Logger.logError("queue file not exists: " + queuePath);
    }

    return openQueue(file);
  }

  /**
   * The delay is in seconds: 300 becomes 300000 ms. The runnable runs on the main thread, so
   * pushLogs takes the instance lock there.
   */
  private void schedulePush(int delay) {
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        pushLogs();
      }
    }, delay * 1000);
  }

  private static class SingletonHolder {
    private static final AnalyticsReporter INSTANCE = new AnalyticsReporter();
  }

  private class SendLogTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
      if (reportQueue == null) {
        Logger.logError("queue is not initialized");
        return null;
      }

      // Without authorization nothing is sent. A session init is requested, and the retry comes
      // with the next scheduled push in 300 seconds.
      if (TextUtils.isEmpty(SessionManager.getInstance().getAuthorization())) {
        Logger.logError("no authorization in SendStatisticsLogTask");
        // force session init
        SessionManager.getInstance().startSessionInit();
        return null;
      }

      final int itemCount = 10;
      // enqueue may drop a broken queue (null) while the lock is not held here.
      ObjectQueue<AnalyticData> queue;
      // Reads the field once into a local so isEmpty is never called on a reference that enqueue
      // has just set to null.
      while ((queue = reportQueue) != null && !queue.isEmpty()) {
        List<AnalyticData> items = null;
        synchronized (AnalyticsReporter.this) {
          try {
            // peek does not remove anything, so the batch stays queued until the server accepts
            // it.
            items = reportQueue.peek(itemCount); // 10 items at once
            Logger.logDebug(
                "number of report items - total in the queue: "
                    + reportQueue.size()
                    + ", items to send: "
                    + items.size()
            );
          } catch (Exception e) {
            Logger.logError("can't get report entries from the queue", e);

            // trying to recover queue
            if (!recreateQueue()) // reported on the other side
            {
              Logger.logError("trying to recreate report queue failed");
              reportQueue = null;
            }
            return null;
          } catch (OutOfMemoryError e) { // handling OOM
            // try to free some memory and abort current operation
            System.gc();
            Logger.logError("OutOfMemoryError during getting report entries from the queue", e);
            try {
              // trying to recover queue
              if (!recreateQueue()) // reported on the other side
              {
                Logger.logError("trying to recreate report queue failed");
                reportQueue = null;
              }
            } catch (Throwable recoverException) {
              Logger.logError("failed to recreate the queue", recoverException);
            }
            // Any OutOfMemoryError, including one raised while recovering, ends this cycle instead
            // of propagating.
            return null;
          }
        }
        // The network call runs outside the lock, so enqueue is not blocked during the upload.
        ApiCall<String> call = SessionManager.getApi().sendAnalyticsReport(
            new AnalyticsReport(System.currentTimeMillis(), items));
        ApiResponse response = null;
        try {
          response = call.execute();
        } catch (IOException e) {
          Logger.logError("NRest response failure: IOException: " + e);
          e.printStackTrace();
          return null;
        } catch (Exception e) {
          Logger.logError("NRest response failure: Exception: " + e);
          e.printStackTrace();
          return null;
        } catch (Throwable e) {
          Logger.logError("NRest response failure: Throwable: " + e);
          e.printStackTrace();
          return null;
        }

        // A rejected batch stays at the head of the queue and is sent again on the next cycle.
        if (!response.isSuccessful()) {
          Logger.logError("NRest response failure: code: " + response.getCode());
          return null;
        }

        synchronized (AnalyticsReporter.this) {
          try {
            // Removes as many head entries as were sent, and only after a successful response.
            reportQueue.remove(items.size());
          } catch (Exception e) {
            Logger.logError("failed to remove entries", e);
            return null;
          }
          Logger.logDebug("number of report items remaining: " + reportQueue.size());
        }
      }
      Logger.logDebug("no remaining report entry in the queue");
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      onSendFinished(aVoid);
    }

    protected void onSendFinished(Void aVoid) {
      // Runs on the main thread after doInBackground returns on any path. The posted push can only
      // run after this method returns, so clearing sending afterwards still lets that push start a
      // task.
      schedulePush(300); // schedule report every 5 minutes

      sending = false;
    }
  }
}
