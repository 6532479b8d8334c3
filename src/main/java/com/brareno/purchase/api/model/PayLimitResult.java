package com.brareno.purchase.api.model;

import com.brareno.network.api.model.YN;
import com.brareno.purchase.model.ProductType;

/**
 * Whether the member may pay for the item: certification needed, account refused, within the
 * payment limit, first payment; with the limit and what remains of it.
 */
public class PayLimitResult {
    private YN requireCertYn;
    private YN accountErrorYn;
    private YN possiblePayYn;
    private YN firstPayYn;
    private ProductType productType;
    private long payLimitAmount;
    private long remainingAmount;

    public YN isRequireCert() {
        return requireCertYn;
    }

    public YN isAccountError() {
        return accountErrorYn;
    }

    public YN isPossiblePay() {
        return possiblePayYn;
    }

    public YN isFirstPay() {
        return firstPayYn;
    }

    public ProductType getProductType() {
        return productType;
    }

    public long getPayLimitAmount() {
        return payLimitAmount;
    }

    public long getRemainingAmount() {
        return remainingAmount;
    }
}
