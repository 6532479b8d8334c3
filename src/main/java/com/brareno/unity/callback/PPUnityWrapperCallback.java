/*
 * Finishes the given activity before handing a success or failure to PPUnityCallback, so the
 * activity closes whichever way the operation ends and the message is sent after finish() has been
 * called.
 */
package com.brareno.unity.callback;

import android.app.Activity;

import com.brareno.base.exception.PPException;

public class PPUnityWrapperCallback<Result> extends PPUnityCallback<Result> {
    private final Activity activity;
    
    public PPUnityWrapperCallback(Activity activity, String requestId) {
        super(requestId);
        this.activity = activity;
    }
    
    public PPUnityWrapperCallback(Activity activity, String requestId, String methodName) {
        super(requestId, methodName);
        this.activity = activity;
    }
    
    @Override
    public void onSuccess(Result result) {
        activity.finish();
        super.onSuccess(result);
    }

    @Override
    public void onFail(PPException e) {
        activity.finish();
        super.onFail(e);
    }
}
