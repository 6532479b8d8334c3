/*
 * Wraps AsyncTask so a subclass supplies only doWork, while the callback hears onPrepare, then a
 * single onComplete followed by one onSuccess or onFail. Three paths can end the task: normal
 * completion, cancellation and the main-thread timeout. Each of them passes through finish(),
 * whose mFinished flag lets only the first one report.
 */
package com.brareno.base.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPTimeoutException;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doWork in the background and reports to the callback on the main thread: onPrepare before,
 * then onComplete followed by onSuccess or onFail. With a timeout, a task still running after it
 * fails with PPTimeoutException; a cancelled task fails with PPCancelException.
 */
public abstract class PPTask<Param, Result> extends AsyncTask<Param, Void, Result> {

    /**
     * Shared by every PPTask started with executePPTaskPool, so at most five such tasks run at
     * once and the rest wait in the queue.
     */
    private static final Executor PP_TASK_POOL = Executors.newFixedThreadPool(5);

    private final PPCallback<Result> mCallback;
    private final long mTimeout;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Written on the background thread by doInBackground and read on the main thread in
     * onPostExecute, hence volatile.
     */
    private volatile PPException mException;
    /**
     * Read and written only on the main thread, by the timeout runnable, onPostExecute and
     * onCancelled, so a plain field is enough.
     */
    private boolean mFinished;

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // When the timeout wins, cancel(true) later leads to onCancelled. Its finish() then
            // returns false, so the callback gets only the timeout error.
            if (finish()) {
                onFail(new PPTimeoutException());
                cancel(true);
            }
        }
    };

    public PPTask(PPCallback<Result> callback) {
        this(0, callback);
    }

    public PPTask(long timeoutMs, PPCallback<Result> callback) {
        mCallback = callback;
        mTimeout = timeoutMs;
    }

    protected abstract Result doWork(Param param) throws PPException;

    @SuppressWarnings("unchecked")
    public AsyncTask<Param, Void, Result> executePPTaskPool(Param param) {
        return executeOnExecutor(PP_TASK_POOL, param);
    }

    @SuppressWarnings("unchecked")
    public AsyncTask<Param, Void, Result> executeDefaultTaskPool(Param param) {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }

    @Override
    protected final void onPreExecute() {
        onPrepare();
        // A timeout of 0 or less, as from the one-argument constructor, sets no limit.
        if (mTimeout > 0) {
            mHandler.postDelayed(mTimeoutRunnable, mTimeout);
        }
    }

    @Override
    protected final Result doInBackground(Param... params) {
        try {
            // Only the first parameter is used, and doWork gets null when none was passed.
            return doWork(params.length > 0 ? params[0] : null);
        } catch (PPException e) {
            mException = e;
        } catch (Throwable t) {
            // Any other throwable is wrapped with code -1 and null is returned, so onPostExecute
            // reports a failure.
            mException = new PPException(-1, t);
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (finish()) {
            if (mException != null) {
                onFail(mException);
            } else {
                onSuccess(result);
            }
        }
    }

    @Override
    protected final void onCancelled(Result result) {
        if (finish()) {
            onFail(new PPCancelException());
        }
    }

    /** Ends the task once: stops the timeout and calls onComplete. False when it had ended. */
    private boolean finish() {
        if (mFinished) {
            return false;
        }
        mFinished = true;
        mHandler.removeCallbacks(mTimeoutRunnable);
        onComplete();
        return true;
    }

    protected void onPrepare() {
        if (mCallback != null)
            mCallback.onPrepare();
    }

    protected void onComplete() {
        if (mCallback != null)
            mCallback.onComplete();
    }

    protected void onSuccess(Result result) {
        if (mCallback != null)
            mCallback.onSuccess(result);
    }

    protected void onFail(PPException e) {
        if (mCallback != null)
            mCallback.onFail(e);
    }
}
