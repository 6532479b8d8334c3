/*
 * Runs API requests as background tasks and tracks the running ones in a static map keyed by
 * request URL. requestCallback builds a PPTask whose doWork sends the request to the server
 * returned by getApiServer, registers it in the map, and starts it on the task pool. onComplete
 * removes the entry again. Because of this, a caller asking for singleRunning is turned away while
 * any request with the same URL is still in flight. The selected server is persisted through
 * PPDataCacheManager, so it outlives the process.
 */
package com.brareno.network;

import android.os.AsyncTask;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.task.PPTask;
import com.brareno.member.request.PPRequestComposite;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.PPNetworkException;
import com.brareno.network.model.PPApiServer;
import com.brareno.network.request.PPRequest;
import com.brareno.network.task.PPNetworkTask;

import java.util.concurrent.ConcurrentHashMap;

public final class PPNetwork {

    /**
     * Shared across threads: written by requestCallback and cleared from each task's onComplete.
     */
    private static ConcurrentHashMap<String, AsyncTask> taskMap = new ConcurrentHashMap<String, AsyncTask>();

    public static AsyncTask requestCallback(PPRequest requestUrl, PPCallback callback) {
        return requestCallback(requestUrl, false, callback);
    }

    @SuppressWarnings("unchecked")
    public static <Result> AsyncTask requestCallback(final PPRequest requestUrl, boolean singleRunning, PPCallback<Result> callback) {
        AsyncTask task;

        // Check Already Task
        if (singleRunning) {
            task = taskMap.get(requestUrl.getUrl());
            if (task != null) {
                // The duplicate caller gets a cancel failure but also receives the already running
                // task, not null.
                callback.onFail(new PPCancelException("Already Running"));
                return task;
            }
        }

        PPTask<PPRequest<Result>, Result> networkTask = new PPTask<PPRequest<Result>, Result>(PPNetworkConfig.getRequestTimeout(), callback) {
            @SuppressWarnings("Duplicates")
            @Override
            protected Result doWork(PPRequest<Result> requestUrl) throws PPException {
                // A PPApiException or PPNetworkException is rethrown unchanged so callers keep the
                // server's result code or HTTP status. Any other failure is wrapped, so doWork only
                // throws PPException types.
                try {
                    // Composite requests run their own sequence of calls against the server; every
                    // other request goes through a single PPNetworkTask.
                    if (requestUrl instanceof PPRequestComposite) {
                        return (Result) ((PPRequestComposite) requestUrl).execute(getApiServer());
                    }
                    return new PPNetworkTask().request(getApiServer(), requestUrl);
                } catch (PPApiException e) {
                    throw e;
                } catch (PPNetworkException e) {
                    throw e;
                } catch (Throwable e) {
                    throw new PPNetworkException(e);
                }
            }

            @Override
            protected void onComplete() {
                super.onComplete();
                // Dropping the entry on completion is what lets the next single-running request
                // for this URL start.
                taskMap.remove(requestUrl.getUrl());
            }
        };

        // Every request is registered, not only single-running ones, so a later single-running
        // call for the same URL is refused while this one runs.
        taskMap.put(requestUrl.getUrl(), networkTask);
        return networkTask.executePPTaskPool(requestUrl);
    }

    public static PPApiServer getApiServer() {
        // With nothing stored, QA is used; a stored name that matches no constant makes valueOf
        // throw IllegalArgumentException.
        return PPApiServer.valueOf(PPDataCacheManager.getString("api_server", PPApiServer.QA.name()));
    }

    public static void setApiServer(PPApiServer apiServer) {
        // The enum name is stored, which is the form getApiServer reads back.
        PPDataCacheManager.putString("api_server", apiServer.name());
    }

}
