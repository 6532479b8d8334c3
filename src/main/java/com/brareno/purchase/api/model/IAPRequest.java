package com.brareno.purchase.api.model;

import com.brareno.purchase.model.ProductType;

/**
 * The platform's payment ticket: the pay id, the item, the developer payload to give the store,
 * the product type and when it was issued.
 */
public class IAPRequest {
    private String payId;
    private String inappId;
    private String payload;
    private ProductType useType;
    private String payDt;

    public String getPayId() {
        return payId;
    }

    public String getInappId() {
        return inappId;
    }

    public String getPayload() {
        return payload;
    }

    public ProductType getUseType() {
        return useType;
    }

    public String getPayDt() {
        return payDt;
    }
}
