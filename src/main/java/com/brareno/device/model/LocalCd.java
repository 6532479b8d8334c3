package com.brareno.device.model;

/**
 * Languages the platform serves; sent as local_cd. Any other language is ENG.
 */
public enum LocalCd {
    ENG, KOR, JPN, ZHO;

    /** Maps an ISO-639-1 language code; never null. */
    public static LocalCd getLocalCdByLangCd(String langCd) {
        if ("ko".equalsIgnoreCase(langCd)) {
            return KOR;
        } else if ("ja".equalsIgnoreCase(langCd)) {
            return JPN;
        } else if ("zh".equalsIgnoreCase(langCd)) {
            return ZHO;
        }
        return ENG;
    }
}
