package com.torrotro.xlrelease.user;

import com.torrotro.deployit.security.Permissions;

/**
 * Identities used when acting on behalf of a user.
 */
public enum User {

    /**
     * The currently authenticated user
     */
    AUTHENTICATED_USER {
        @Override
        public String getName() {
            // Looked up on each call, so the result follows whoever is authenticated at that
            // moment.
            return Permissions.getAuthenticatedUserName();
        }
    },

    /**
     * System user
     */
    SYSTEM {
        @Override
        public String getName() {
            // The system user has no name, so callers must handle null.
            return null;
        }
    },

    /**
     * Log output user
     */
    LOG_OUTPUT {
        @Override
        public String getName() {
            return "LOG OUTPUT";
        }
    };

    /**
     * Gets the name of the user.
     *
     * @return the name
     */
    public abstract String getName();
}
