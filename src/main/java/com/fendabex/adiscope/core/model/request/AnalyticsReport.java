package com.fendabex.adiscope.core.model.request;

import java.util.List;

/** A batch of analytics events, sent as JSON. */
public class AnalyticsReport {
    private final long time;
    private final List<AnalyticData> items;

    public AnalyticsReport(long time, List<AnalyticData> items) {
        this.time = time;
        this.items = items;
    }
}
