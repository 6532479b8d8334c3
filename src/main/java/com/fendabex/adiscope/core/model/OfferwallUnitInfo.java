package com.fendabex.adiscope.core.model;

/** An offerwall unit: whether it runs, and the network that fills it. */
public class OfferwallUnitInfo {
    private boolean active;
    private String primaryNetwork;

    public boolean isActive() {
        return active;
    }

    public String getPrimaryNetwork() {
        return primaryNetwork;
    }
}
