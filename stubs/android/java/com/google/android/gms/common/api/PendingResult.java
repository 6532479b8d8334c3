/* Stand-in for Google Play services (not served): a call's result, here known at once. */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    protected final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
