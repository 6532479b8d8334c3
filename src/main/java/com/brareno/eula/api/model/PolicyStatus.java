/*
 * Plain holder with getters only. Nothing in the class assigns the fields, so each stays null
 * until something outside sets it.
 */
package com.brareno.eula.api.model;

import com.brareno.network.api.model.YN;

import java.util.Date;

/**
 * Which terms the member has agreed to, and when the advertising consent was given.
 */
public class PolicyStatus {
    /**
     * Each flag is a YN value rather than a boolean, so a missing value stays null instead of
     * becoming false.
     */
    private YN mobileServiceEulaYn;
    private YN privacyEulaYn;
    private YN pmangEulaYn;
    private YN adTermsAgreeYn;
    private YN adNightAgreeYn;
    private Date adTermsAgreeDt;

    public YN getMobileServiceEulaYn() {
        return mobileServiceEulaYn;
    }

    public YN getPrivacyEulaYn() {
        return privacyEulaYn;
    }

    public YN getPmangEulaYn() {
        return pmangEulaYn;
    }

    public YN getAdTermsAgreeYn() {
        return adTermsAgreeYn;
    }

    public YN getAdNightAgreeYn() {
        return adNightAgreeYn;
    }

    public Date getAdTermsAgreeDt() {
        return adTermsAgreeDt;
    }
}
