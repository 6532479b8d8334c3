package com.tortara.playstudio.vegas.casino.baccarat;

/**
 * Permission name derived from the app package. The same string appears in
 * com.fendabex.adiscope.Manifest.
 */
public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.tortara.playstudio.vegas.casino.baccarat.permission.C2D_MESSAGE";
    }
}
