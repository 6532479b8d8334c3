package com.brareno.member.api.model;

import com.brareno.network.api.model.YN;

/**
 * Whether the account signs in through an SNS, and whether that link can be removed.
 */
public class SnsSsoResult {
    private YN ssoYn;
    private boolean isAbleToDisconnect;

    public YN getSsoYn() {
        return ssoYn;
    }

    public boolean getIsAbleToDisconnect() {
        return isAbleToDisconnect;
    }
}
