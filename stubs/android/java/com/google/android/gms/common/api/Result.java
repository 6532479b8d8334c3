/* Stand-in for Google Play services (not served): a call's outcome. */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
