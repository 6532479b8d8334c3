/*
 * Holds one permission-name constant, C2D_MESSAGE, as a nested static string.
 */
package com.fendabex.adiscope;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.tortara.playstudio.vegas.casino.baccarat.permission.C2D_MESSAGE";
    }
}
