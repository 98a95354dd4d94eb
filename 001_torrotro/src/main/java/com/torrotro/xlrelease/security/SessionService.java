/*
 * Uses the Spring Security SessionRegistry to end every session that belongs to a user, found by
 * name.
 */
package com.torrotro.xlrelease.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

/**
 * The users' HTTP sessions, as the session registry of the security filter chain knows them.
 */
@Service
public class SessionService {
    private SessionRegistry sessionRegistry;

    @Autowired
    public SessionService(SessionRegistry sessionRegistry) {
        this.sessionRegistry = sessionRegistry;
    }

    /**
     * Expires every session of the user (the name matched without regard to case); the next
     * request in such a session is logged out.
     */
    public void disconnect(String username) {
        for (Object principal : sessionRegistry.getAllPrincipals()) {
            // A principal that is not a UserDetails is compared by its toString, so a plain string
            // principal matches by its own value.
            String name = principal instanceof UserDetails ? ((UserDetails) principal).getUsername() : principal.toString();
            // equalsIgnoreCase returns false for a null username, so null disconnects no one.
            if (name.equalsIgnoreCase(username)) {
                // Passing false leaves out sessions that have already expired.
                sessionRegistry.getAllSessions(principal, false).forEach(SessionInformation::expireNow);
            }
        }
    }
}
