package com.brareno.base.util;

/**
 * Flags that keep a second click from starting the same work twice.
 */
public class PPAvoidingMultiClickUtil {
    /** True while the customer center's upload button is disabled. */
    public static boolean uploadButtonDisableForCustomCenter = false;
}
