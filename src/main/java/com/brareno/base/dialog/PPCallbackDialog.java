/*
 * Wraps a callback with a loading dialog that appears on onPrepare and closes on onComplete;
 * cancelling the dialog either cancels the attached AsyncTask or reports a PPCancelException.
 */
package com.brareno.base.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;

public class PPCallbackDialog<Result> extends PPCallback<Result> implements DialogInterface.OnCancelListener {

	private final PPLoadDialog loadDialog;
	private AsyncTask<?, ?, ?> task;

	public PPCallbackDialog(Context context, PPCallback<Result> callback) {
		super(callback);

		loadDialog = new PPLoadDialog(context);
		loadDialog.setOnCancelListener(this);
	}

	public void setTask(AsyncTask<?, ?, ?> task) {
		this.task = task;
	}

	@Override
	public void onPrepare() {
		if (!loadDialog.isShowing())
			loadDialog.show();
		super.onPrepare();
	}

	@Override
	public void onComplete() {
		if (loadDialog.isShowing())
			loadDialog.dismiss();
		super.onComplete();
	}

	@Override
	public void onFail(PPException e) {
		// Failures reach the wrapped callback only when a task was set and is not cancelled, so
		// without setTask every onFail is dropped.
		if (task != null && !task.isCancelled())
			super.onFail(e);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Once the task is cancelled, later onFail calls return early.
		if(task!=null)
			task.cancel(true);
		else
			super.onFail(new PPCancelException());
	}

}
