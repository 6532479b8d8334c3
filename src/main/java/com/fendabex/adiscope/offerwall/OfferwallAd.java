package com.fendabex.adiscope.offerwall;

/**
 * The offerwall the app shows for a unit.
 */
public interface OfferwallAd {
    /** Looks the unit up and, when it is active, records its view for the transaction queue to send; opens nothing. */
    void show(String unitId);
}
