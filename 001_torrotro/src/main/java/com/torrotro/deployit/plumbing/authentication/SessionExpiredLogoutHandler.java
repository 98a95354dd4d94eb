/*
 * Responds to a logout by setting HTTP 401 Unauthorized on the response and nothing else; it
 * writes no body and ignores the request and the authentication.
 */
package com.torrotro.deployit.plumbing.authentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutHandler;

public class SessionExpiredLogoutHandler implements LogoutHandler {

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
    }
}
