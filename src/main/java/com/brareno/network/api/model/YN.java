/*
 * Maps booleans to Y or N flags and back.
 */
package com.brareno.network.api.model;

public enum YN {
    Y, N;

    public static YN getYN(boolean val) {
        return val ? Y : N;
    }

    public static boolean getBoolean(YN yn) {
        // Null compares unequal to Y, so it reads as false.
        return yn == Y;
    }
}
