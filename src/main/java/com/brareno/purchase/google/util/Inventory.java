/*
 * Keeps the user's purchases by item id, in the order first added.
 */
package com.brareno.purchase.google.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, by item.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        // A repeated item id replaces the earlier purchase but keeps its place in the order.
        purchases.put(purchase.getSku(), purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases.values());
    }
}
