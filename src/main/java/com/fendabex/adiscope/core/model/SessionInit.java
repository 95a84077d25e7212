/*
 * Holds the session key and the child-media flag, both readable through getters only.
 */
package com.fendabex.adiscope.core.model;

/**
 * Answer of POST /session/init.
 */
public class SessionInit {

    private String sessionKey;
    private boolean childMedia;

    public String getSessionKey() {
        return sessionKey;
    }

    public boolean isChildMedia() {
        return childMedia;
    }
}
