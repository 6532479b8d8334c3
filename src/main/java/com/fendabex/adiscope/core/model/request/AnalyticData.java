/*
 * Immutable event record fixed at construction; params is the caller's map itself, not a copy, so
 * later changes to that map show up here and in toString.
 */
package com.fendabex.adiscope.core.model.request;

import java.util.Map;

/** One analytics event: when, what, and its parameters. */
public class AnalyticData {
    private final long time;
    private final String category;
    private final Map<String, Object> params;

    public AnalyticData(long time, String category, Map<String, Object> params) {
        this.time = time;
        this.category = category;
        this.params = params;
    }

    @Override
    public String toString() {
        return "AnalyticData{time=" + time + ", category=" + category + ", params=" + params + "}";
    }
}
