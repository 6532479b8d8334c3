/*
 * Base for dialogs that run one network task at a time and report their lifecycle to a caller's
 * callback. show and dismiss forward onPrepare and onComplete, cancel reports a PPCancelException,
 * and task results come back through ppCallback to the overridable hooks.
 */
package com.brareno.member.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.dialog.PPDialog;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.network.PPNetworkError;

public abstract class PPTaskDialog<Result> extends PPDialog implements DialogInterface.OnCancelListener {

	protected final PPCallback callback;

	private AsyncTask<?, ?, ?> mTask;

	/**
	 * Built in onCreate, and subclasses pass it into the task from getTask. It routes the task's
	 * callbacks to this dialog's hooks.
	 */
	protected PPCallbackDialog<Result> ppCallback;

	public PPTaskDialog(Context context, PPCallback callback) {
		super(context);
		this.callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ppCallback = new PPCallbackDialog<Result>(getContext(), new PPCallback<Result>() {
			@Override
			public void onPrepare() {
				PPTaskDialog.this.onPrepare();
			}

			@Override
			public void onComplete() {
				PPTaskDialog.this.onComplete();
			}

			@Override
			public void onSuccess(Result result) {
				PPTaskDialog.this.onSuccess(result);
			}

			@Override
			public void onFail(PPException e) {
				PPTaskDialog.this.onFail(e);
			}
		});
		setOnCancelListener(this);
	}

	protected abstract AsyncTask<?, ?, ?> getTask();

	protected abstract void onSuccess(Result result);

	protected void onTaskLoad() {
		// A new task starts only when none exists or the last one has finished, so repeated
		// triggers during a request do nothing.
		if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
			mTask = getTask();
			ppCallback.setTask(mTask);
		}
	}

	protected void onPrepare() {
	}

	protected void onComplete() {
	}

	/**
	 * Default failure handling; subclasses may override it with their own error dialog.
	 */
	protected void onFail(PPException e) {
		PPNetworkError.showErrorDialog(getContext(), e);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling reaches the caller as a failure, carrying PPCancelException.
		callback.onFail(new PPCancelException());
	}

	@Override
	public void show() {
		super.show();
		callback.onPrepare();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		callback.onComplete();
	}

}
