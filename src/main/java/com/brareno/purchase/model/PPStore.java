package com.brareno.purchase.model;

/**
 * The store the app sells through. The order is the config's integer form: 0 Google Play,
 * 1 OneStore (T store).
 */
public enum PPStore {
    GOOGLEPLAY, TSTORE
}
