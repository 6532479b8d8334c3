package com.brareno.member.api.model;

import java.io.Serializable;

/**
 * A district or county the member can choose as their area.
 */
public class AreaItem implements Serializable {
    private long srl;
    private String name;

    public long getSrl() {
        return srl;
    }

    public String getName() {
        return name;
    }
}
