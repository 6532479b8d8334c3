/*
 * Fragment that runs a subclass-supplied AsyncTask through a PPCallbackDialog built in onCreate,
 * whose callback steps (prepare, success, fail, complete) are forwarded to this fragment's
 * overridable hooks. By default, success finishes the host activity with RESULT_OK and the result
 * as the Serializable "value" extra. Failure shows a network error dialog and leaves the screen
 * open.
 */
package com.brareno.base.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPException;
import com.brareno.network.PPNetworkError;

import java.io.Serializable;

public abstract class PPTaskFragment<Result> extends PPFragment {

    private AsyncTask<?, ?, ?> task;
    protected PPCallbackDialog<Result> ppCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ppCallback = new PPCallbackDialog<Result>(context, new PPCallback<Result>() {
            @Override
            public void onPrepare() {
                PPTaskFragment.this.onPrepare();
            }

            @Override
            public void onSuccess(Result result) {
                PPTaskFragment.this.onSuccess(result);
            }

            @Override
            public void onFail(PPException error) {
                PPTaskFragment.this.onFail(error);
            }

            @Override
            public void onComplete() {
                PPTaskFragment.this.onComplete();
            }
        });
    }

    protected void onTaskLoad() {
        // A new task is built only when none exists or the previous one has finished, so repeated
        // calls while one is running are ignored.
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            ppCallback.setTask(task = getTask());
        }
    }

    protected void onPrepare() {
    }

    protected abstract AsyncTask<?, ?, ?> getTask();

    protected void onComplete() {
    }


    protected void onSuccess(Result result) {
        // Result must be Serializable, or this cast throws.
        setResult(Activity.RESULT_OK, new Intent().putExtra("value", (Serializable) result));
        finish();
    }

    @Override
    protected void onFail(PPException e) {
        PPNetworkError.showErrorDialog(context, e);
    }
}
