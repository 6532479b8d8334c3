package com.fendabex.adiscope;

/**
 * Why an ad call failed; the code goes into the analytics reports.
 */
public enum AdiscopeError {
    INTERNAL_ERROR(1),
    MEDIATION_ERROR(2),
    INITIALIZE_ERROR(3),
    SERVER_SETTING_ERROR(4),
    INVALID_REQUEST(5),
    NETWORK_ERROR(6),
    NO_FILL(7),
    TIME_LIMIT(8);

    private final int code;

    AdiscopeError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
