package com.fendabex.adiscope.core.model;

/** Answer of /session/init: the key later calls carry as their Bearer authorization. */
public class SessionInit {
    private String sessionKey;

    public String getSessionKey() {
        return sessionKey;
    }
}
