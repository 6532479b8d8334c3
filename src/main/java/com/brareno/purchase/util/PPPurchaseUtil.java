package com.brareno.purchase.util;

import java.util.UUID;

/**
 * Purchase helpers.
 */
public class PPPurchaseUtil {

    /** A new transaction id for each request. */
    public static String generateTransactionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
