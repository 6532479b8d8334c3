package com.brareno.member.model;

/**
 * How a login goes: with the external platform's session, automatically, or by the login screen.
 */
public enum LoginMethod {
    EXTERN_AUTO_LOGIN, PMANG_AUTO_LOGIN, PMANG_MANUAL_LOGIN
}
