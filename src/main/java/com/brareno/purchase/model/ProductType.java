package com.brareno.purchase.model;

import com.google.gson.annotations.SerializedName;

/**
 * What is bought: an item used up (inapp) or a subscription (subs).
 */
public enum ProductType {
    @SerializedName("inapp")
    CONSUMABLE("inapp"),
    @SerializedName("subs")
    SUBSCRIPTION("subs");

    private final String name;

    ProductType(String name) {
        this.name = name;
    }

    /** The store's name of the type: inapp or subs. */
    public String getName() {
        return name;
    }
}
