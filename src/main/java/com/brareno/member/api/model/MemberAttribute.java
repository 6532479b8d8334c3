package com.brareno.member.api.model;

/**
 * Member values whose format is checked before they are sent.
 */
public enum MemberAttribute {
    EMAIL, PASSWORD
}
