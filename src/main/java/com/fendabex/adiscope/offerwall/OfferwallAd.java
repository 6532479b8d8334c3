package com.fendabex.adiscope.offerwall;

/**
 * The offerwall the app shows for a unit.
 */
public interface OfferwallAd {
    /** Opens the unit's offerwall. */
    void show(String unitId);
}
