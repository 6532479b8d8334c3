package com.brareno.member.api.model;

/**
 * The invitation text the server composes for sharing.
 */
public class SMSMessage {
    private String message;

    public String getMessage() {
        return message;
    }
}
