/*
 * The three flags have no setters, so they keep their false default unless something fills the
 * fields directly, such as reflective deserialization; toString prints all three.
 */
package com.fendabex.adiscope.model;

/**
 * A unit's status as the ad server reports it.
 */
public class UnitStatus {
    private boolean active;
    private boolean live;
    private boolean timeLimited;

    public boolean isActive() {
        return active;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isTimeLimited() {
        return timeLimited;
    }

    @Override
    public String toString() {
        return "UnitStatus{active=" + active + ", live=" + live + ", timeLimited=" + timeLimited + "}";
    }
}
