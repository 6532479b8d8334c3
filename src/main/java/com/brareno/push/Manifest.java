/*
 * Defines the C2D_MESSAGE permission name as a string constant.
 */
package com.brareno.push;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tortara.playstudio.vegas.casino.baccarat.permission.C2D_MESSAGE";
    }

}
