/* Stand-in for Google Play services (not served): a pending result that may be ready already. */
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    public OptionalPendingResult(R result) {
        super(result);
    }
}
