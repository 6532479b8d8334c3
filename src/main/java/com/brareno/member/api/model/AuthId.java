package com.brareno.member.api.model;

import java.io.Serializable;

/**
 * One id linked to the member's identity: its kind (PMANG, FB, GOOGLE, NAVER), the id and the
 * account serial.
 */
public class AuthId implements Serializable {
    private String snsCd;
    private String pmangId;
    private long accountSrl;

    public String getSnsCd() {
        return snsCd;
    }

    public String getPmangId() {
        return pmangId;
    }

    public long getAccountSrl() {
        return accountSrl;
    }
}
