/*
 * Because it is a Spring Security AuthenticationException, it is handled as a failed
 * authentication and carries only a message.
 */
package com.torrotro.platform.sso.oidc.exceptions;

import org.springframework.security.core.AuthenticationException;

/**
 * The role claim of a token is not a string or a list of strings; the login fails.
 */
public class InvalidRoleClaimsListException extends AuthenticationException {
    public InvalidRoleClaimsListException(String msg) {
        super(msg);
    }
}
