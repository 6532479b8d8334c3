package com.brareno.member.api.model;

/**
 * The server's answer to a duplicate check of an e-mail.
 */
public enum MemberAttributeDupCheckResult {
    AVAILABLE, DUPLICATED
}
