package com.brareno.member.api.model;

import com.brareno.network.api.model.YN;

/**
 * Whether an account has logged in on this device before.
 */
public class DeviceUsed {
    private YN used;

    public YN getUsed() {
        return used;
    }
}
