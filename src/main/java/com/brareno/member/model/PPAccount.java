package com.brareno.member.model;

import com.brareno.auth.request.api.model.LoginResult;

import java.io.Serializable;

/**
 * What happened to the account: nothing changed, it logged out, or it is now another login.
 */
public class PPAccount implements Serializable {
    private boolean logout;
    private LoginResult loginResult;

    public PPAccount() {
    }

    public PPAccount(boolean logout) {
        this.logout = logout;
    }

    public PPAccount(LoginResult loginResult) {
        this.loginResult = loginResult;
    }

    public boolean isLogout() {
        return logout;
    }

    public LoginResult getLoginResult() {
        return loginResult;
    }
}
