/*
 * A queued statistic whose time, event and params are fixed at construction, while retryCount
 * starts at 0 and grows by one with each increaseRetryCount call.
 */
package com.fendabex.adiscope.core.model.request;

import java.util.Map;

/** A queued statistic to send: its event, parameters and failed tries. */
public class TransactionData {
    private final long time;
    private final String event;
    private final Map<String, Object> params;
    private int retryCount;

    public TransactionData(long time, String event, Map<String, Object> params) {
        this.time = time;
        this.event = event;
        this.params = params;
    }

    public String getEvent() {
        return event;
    }

    /** The parameter as text; "" when it is missing. */
    public String getSafeString(String key) {
        // A null params map, a missing key and a null value all give ""; other values go through
        // String.valueOf, e.g. the Integer 5 gives "5".
        Object value = params == null ? null : params.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public void increaseRetryCount() {
        retryCount++;
    }

    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public String toString() {
        return "TransactionData{time=" + time + ", event=" + event + ", params=" + params + ", retryCount=" + retryCount + "}";
    }
}
