package com.brareno.base.config;

/**
 * A built sub-config; apply() stores the values that were set.
 */
public interface PPConfigAdapter {
    void apply();
}
