/*
 * A release event that carries a single value, the username, which is set once in the constructor
 * and read by whatever handles the event.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

/**
 * Asks for the welcome release of a user whose profile was just saved.
 */
public class StartWelcomeReleaseEvent implements XLReleaseEvent {
    private final String username;

    public StartWelcomeReleaseEvent(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
