package com.brareno.purchase.google.model;

/**
 * Google Play billing failures, as the SDK reports them (29101 and up).
 */
public enum GoogleErrorCode {
    /** Billing response 3. */
    API_ERR_PAY_GOOGLE_NOT_SUPPORTED("29101"),
    /** Billing response 4. */
    API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE("29102"),
    /** Billing response 5. */
    API_ERR_PAY_GOOGLE_DEVELOPER("29103"),
    /** Billing response 6. */
    API_ERR_PAY_GOOGLE_ERROR("29104"),
    /** Billing response 8. */
    API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED("29105"),
    /** Any other response. */
    API_ERR_PAY_GOOGLE_UNKNOWN("29106"),
    /** A billing call while another one runs. */
    API_ERR_PAY_GOOGLE_ASYNC_IN_PROGRESS("29107");

    public final String code;

    GoogleErrorCode(String code) {
        this.code = code;
    }
}
