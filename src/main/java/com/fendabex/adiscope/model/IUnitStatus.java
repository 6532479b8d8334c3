package com.fendabex.adiscope.model;

import com.fendabex.adiscope.AdiscopeError;

/**
 * Answer of Adiscope.getUnitStatus: an error, or the unit's status.
 */
public interface IUnitStatus {
    void onResult(AdiscopeError error, UnitStatus unitStatus);
}
