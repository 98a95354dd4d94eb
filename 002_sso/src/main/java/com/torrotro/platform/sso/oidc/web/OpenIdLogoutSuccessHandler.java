/*
 * On logout, redirects the browser to the provider's configured logout URL with the user's id
 * token attached as the hint parameter, so the provider can end its own session too. It acts only
 * for authentications whose details are OpenIdConnectUserDetails; otherwise it logs and returns
 * without writing a response.
 */
package com.torrotro.platform.sso.oidc.web;

import com.torrotro.platform.sso.oidc.OpenIdConnectProperty;
import com.torrotro.platform.sso.oidc.userdetails.OpenIdConnectUserDetails;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.util.Assert;

/**
 * Redirects to the OpenID Connect provider when a logout occurs. This avoids the authentication provider's login session
 * still being there and simply signing the user back in.
 */
public class OpenIdLogoutSuccessHandler implements LogoutSuccessHandler {

    private final String logoutUri;
    private static final Logger log = LoggerFactory.getLogger(OpenIdLogoutSuccessHandler.class);

    public OpenIdLogoutSuccessHandler(String logoutUri) {
        // Unparseable input yields an empty builder, which is not absolute, so both bad syntax and
        // a relative path such as /logout fail here with IllegalArgumentException.
        Assert.isTrue(createLogoutUri(logoutUri).isAbsolute(), logoutUri + " isn't a valid logout URL");
        // Stored as text and parsed again on each logout, so parameters added for one user never
        // carry over to the next.
        this.logoutUri = logoutUri;
    }

    private URIBuilder createLogoutUri(String logoutUri) {
        URIBuilder uriBuilder = null;
        try {
            uriBuilder = new URIBuilder(logoutUri);
        } catch (URISyntaxException e) {
            log.warn("Cannot log out with uri: {}", logoutUri);
            // Returns an empty builder rather than null, so callers can still check or build it.
            return new URIBuilder();
        }
        return uriBuilder;
    }

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {

        if (authentication == null) {
            log.warn("Cannot log out without authentication");
            return;
        }

        if (!(authentication.getDetails() instanceof OpenIdConnectUserDetails)) {
            log.warn("Cannot log out without OpenIdConnectUserDetails for authentication: {}", authentication);
            return;
        }
        final OpenIdConnectUserDetails userDetails = (OpenIdConnectUserDetails) authentication.getDetails();

        try {
            URIBuilder logoutUriBuilder = createLogoutUri(logoutUri);
            // URIBuilder encodes the token value and adds the hint after any query parameters the
            // configured URL already has.
            response.sendRedirect(logoutUriBuilder.addParameter(OpenIdConnectProperty.ID_TOKEN_HINT.getPropertyName(), userDetails.getIdToken()).build().toString());
        } catch (URISyntaxException e) {
            log.warn("Cannot log out with uri: {}", logoutUri);
            // Reached only if building the final URI fails; the user then gets a 500 error instead
            // of a redirect.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Access token is not valid");
        }
    }
}
