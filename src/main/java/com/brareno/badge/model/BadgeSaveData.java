package com.brareno.badge.model;

/**
 * A badge number waiting to be shown, and when.
 */
public class BadgeSaveData {
    private int count;
    private long aliveTime;

    public BadgeSaveData(int count, long aliveTime) {
        this.count = count;
        this.aliveTime = aliveTime;
    }

    public int getCount() {
        return count;
    }

    public long getAliveTime() {
        return aliveTime;
    }
}
