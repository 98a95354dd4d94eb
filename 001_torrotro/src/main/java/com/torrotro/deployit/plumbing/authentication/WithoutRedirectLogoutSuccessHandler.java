/*
 * Finishes a logout without any redirect. When no authentication was present it sets 200 OK, and
 * otherwise it leaves the response exactly as earlier logout steps left it.
 */
package com.torrotro.deployit.plumbing.authentication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

public class WithoutRedirectLogoutSuccessHandler implements LogoutSuccessHandler {

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response,
                                Authentication authentication) throws IOException, ServletException {

        if (authentication == null) {
            response.setStatus(HttpStatus.OK.value());
        }
    }
}
