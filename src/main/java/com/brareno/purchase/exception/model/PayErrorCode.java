package com.brareno.purchase.exception.model;

/**
 * Purchase failures the SDK reports. Codes with a platform meaning keep the platform's code; the
 * others are the SDK's own (29001 and up).
 */
public enum PayErrorCode {
    API_ERR_PAY_INVALID_ACCOUNT("20009"),
    API_ERR_PAY_LIMIT_EXCEED("20015"),
    API_ERR_PAY_NOT_FIRST("20023"),
    API_ERR_PAY_VERIFY_TIMEOUT("20050"),
    API_ERR_PAY_VERIFY("29001"),
    API_ERR_PAY_WRONG_MEMBER("29002"),
    API_ERR_PAY_INVALID_PAY_ID("29003"),
    API_ERR_PAY_ITEM_ALREADY_OWNED("29004"),
    API_ERR_PAY_ITEM_NOT_CONSUME("29005"),
    API_ERR_PAY_ITEM_NOT_EFFECT("29006");

    public final String code;

    PayErrorCode(String code) {
        this.code = code;
    }
}
