/*
 * Completes an OIDC login at its processing URL. It gets the provider's token response through an
 * OAuth2RestTemplate, takes the id token from it, and verifies that token's RS256 signature with
 * the provider key named in the token's kid header, refreshing the KeyRetriever once if that key
 * is unknown. The verified claims must then pass expiry, audience and issuer checks, in that
 * order, before the two policies turn them into a user name and authorities. The result is a
 * UsernamePasswordAuthenticationToken whose details carry the claims and the raw id token, and the
 * rejections detected here are raised as BadCredentialsException.
 */
package com.torrotro.platform.sso.oidc.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.platform.sso.crypto.KeyRetriever;
import com.torrotro.platform.sso.crypto.RS256SignatureVerifier;
import com.torrotro.platform.sso.oidc.OpenIdConnectProperty;
import com.torrotro.platform.sso.oidc.policy.ClaimsToGrantedAuthoritiesPolicy;
import com.torrotro.platform.sso.oidc.policy.ClaimsToUserNamePolicy;
import com.torrotro.platform.sso.oidc.userdetails.OpenIdConnectUserDetails;

import java.io.IOException;
import java.security.PublicKey;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.jwt.Jwt;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.InvalidSignatureException;
import org.springframework.security.jwt.crypto.sign.SignatureVerifier;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.util.Assert;

/**
 * Verifies the supplied access token, extracts all possible claims and hands them to:
 * <ul>
 * <li>a {@link ClaimsToGrantedAuthoritiesPolicy} in order to obtain {@link GrantedAuthority} items</li>
 * <li>a {@link ClaimsToUserNamePolicy} in order to obtain a username</li>
 * </ul>
 * This information is then used to construct a {@link Authentication}.
 */
public class OpenIdConnectFilter extends AbstractAuthenticationProcessingFilter {
    private static final Logger log = LoggerFactory.getLogger(OpenIdConnectFilter.class);
    /**
     * Parses the verified claims JSON; one mapper is shared by all requests.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The exact value the aud claim must equal.
     */
    private final String audience;
    private final String issuer;

    /**
     * Source of the token response; getAccessToken below is its only use here.
     */
    private final OAuth2RestTemplate restTemplate;

    private final ClaimsToUserNamePolicy claimsToUserNamePolicy;
    private final ClaimsToGrantedAuthoritiesPolicy claimsToGrantedAuthoritiesPolicy;
    private KeyRetriever keyRetriever;

    public OpenIdConnectFilter(String defaultFilterProcessesUrl,
                               String audience,
                               String issuer,
                               OAuth2RestTemplate restTemplate,
                               KeyRetriever keyRetriever,
                               ClaimsToUserNamePolicy claimsToUserNamePolicy,
                               ClaimsToGrantedAuthoritiesPolicy claimsToGrantedAuthoritiesPolicy) {
        super(defaultFilterProcessesUrl);
        Assert.hasText(audience, "audience/clientId cannot be empty");
        Assert.hasText(issuer, "issuer cannot be empty");
        this.audience = audience;
        this.issuer = issuer;
        this.restTemplate = restTemplate;
        this.claimsToGrantedAuthoritiesPolicy = claimsToGrantedAuthoritiesPolicy;
        this.claimsToUserNamePolicy = claimsToUserNamePolicy;
        this.keyRetriever = keyRetriever;
    }

    /**
     * Overridable; an OAuth2Exception from the template becomes BadCredentialsException, while
     * other exceptions propagate unchanged.
     */
    protected OAuth2AccessToken getAccessToken() {
        try {
            return restTemplate.getAccessToken();
        } catch (OAuth2Exception e) {
            throw new BadCredentialsException("Could not obtain access token", e);
        }
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException, ServletException {

        try {
            log.debug("Starting authentication attempt: getting OIDC access token");
            OAuth2AccessToken accessToken = getAccessToken();

            log.debug("Retrieving {} from access token", OpenIdConnectProperty.ID_TOKEN.getPropertyName());
            // Objects.toString with a null default keeps a missing entry as null rather than the
            // text null, so the check below catches it.
            String idToken = Objects.toString(accessToken.getAdditionalInformation().get(OpenIdConnectProperty.ID_TOKEN.getPropertyName()), null);
            if (idToken == null) {
                throw new BadCredentialsException("No " + OpenIdConnectProperty.ID_TOKEN.getPropertyName() + " in the OIDC token response");
            }
            // The header is read before any verification, only to choose the key; the signature is
            // checked below with that key.
            String kid = JwtHelper.headers(idToken).get("kid");

            PublicKey keyById = keyRetriever.getKeyById(kid);
            if (keyById == null) {
                // A single refresh and retry lets keys the provider added since the last fetch be
                // found; each request with an unknown kid makes one fetch.
                logger.warn("Got OIDC token signed by unknown key ID " + kid + ", refreshing and retrying...");
                keyRetriever.refreshKeys();
                keyById = keyRetriever.getKeyById(kid);
            }

            // A kid that is still unknown after the refresh, or a header with no kid, means the
            // token cannot be checked.
            if (keyById == null) {
                throw new BadCredentialsException("OIDC token signed by unknown key ID " + kid);
            }
            SignatureVerifier verifier = new RS256SignatureVerifier(keyById);
            // Throws InvalidSignatureException when the signature does not match, which the catch
            // at the end of this method handles.
            Jwt tokenDecoded = JwtHelper.decodeAndVerify(idToken, verifier);

            // JSON numbers arrive as Integer, Long or other Number types, which is why
            // verifyTimestamps reads exp as a Number.
            Map<String, Object> claims = objectMapper.readValue(tokenDecoded.getClaims(), Map.class);
            log.debug("Received claims: [{}]", claims);

            // The claim checks run before the policies, so a rejected token never reaches user
            // name or authority mapping.
            verifyTimestamps(claims);
            verifyAudience(claims);
            verifyIssuer(claims);

            String userName = claimsToUserNamePolicy.claimsToUserName(claims);
            log.debug("User name derived from claims: {}", userName);

            List<GrantedAuthority> authorities = claimsToGrantedAuthoritiesPolicy.claimsToGrantedAuthorities(claims);

            OpenIdConnectUserDetails user = new OpenIdConnectUserDetails(userName, claims, authorities, idToken);
            log.debug("User {} successfully authenticated via OIDC", user);

            // No credentials are kept; the authorities come from the user details built just
            // above.
            UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(userName, null, user.getAuthorities());
            // The details carry the claims and the raw id token, and OpenIdLogoutSuccessHandler
            // reads the id token from here at logout.
            token.setDetails(user);

            return token;
        } catch (InvalidSignatureException e) {
            log.error("Invalid signature on JWT token. Is the property xl.security.auth.providers.oidc.publicKey in the configuration file configured properly?", e);
            throw new BadCredentialsException("Unable to verify the validity of the received JWT token", e);
        } catch (InvalidTokenException e) {
            throw new BadCredentialsException("Could not obtain user details from token", e);
        }
    }

    /**
     * Checks the exp claim, in whole seconds since the epoch, against the clock truncated to
     * seconds. The token counts as expired once now reaches exp, so exp=1000 with now=1000 is
     * rejected. A missing exp is rejected, and a non-numeric one such as the string 1000 raises
     * ClassCastException, which is reported as BadCredentialsException. Overridable.
     */
    protected void verifyTimestamps(Map<String, Object> claims) {
        try {
            Number expiration = (Number) claims.get(OpenIdConnectProperty.EXPIRATION.getPropertyName());
            if (expiration == null) {
                throw new BadCredentialsException("Invalid OIDC access token: no '" + OpenIdConnectProperty.EXPIRATION.getPropertyName() + "' claim");
            }
            long exp = expiration.longValue();
            long now = System.currentTimeMillis() / 1000;
            if (now >= exp) {
                log.error("Invalid OIDC access token: it has expired. exp={}, now={}. Check if system time is in sync, or if the expiry setting is too low", exp, now);
                throw new BadCredentialsException("OIDC access token has expired");
            }
        } catch (ClassCastException e) {
            throw new BadCredentialsException("Invalid OIDC access token it has a non numeric '" + OpenIdConnectProperty.EXPIRATION.getPropertyName() + "' claim");
        }

    }

    /**
     * Requires an exact match with the configured issuer, so a trailing slash alone makes them
     * differ; a missing claim is null and fails too.
     */
    private void verifyIssuer(Map<String, Object> claims) {
        Object receivedIssuer = claims.get(OpenIdConnectProperty.ISSUER.getPropertyName());
        if (!issuer.equals(receivedIssuer)) {
            log.error("JWT token has wrong issuer. Is xl.security.auth.providers.oidc.issuer in the configuration file configured properly? Expected=[{}] actual=[{}]", issuer, receivedIssuer);
            throw new BadCredentialsException("Received JWT token is from wrong issuer");
        }
    }

    /**
     * Compares with equals against the configured string, so aud must be exactly that string; a
     * JSON array aud is read as a List and never equals it.
     */
    private void verifyAudience(Map<String, Object> claims) {
        Object receivedAudience = claims.get(OpenIdConnectProperty.AUDIENCE.getPropertyName());
        if (!audience.equals(receivedAudience)) {
            log.error("JWT token has wrong audience. Is xl.security.auth.providers.oidc.clientId in the configuration file configured properly? Expected=[{}] actual=[{}]", audience, receivedAudience);
            throw new BadCredentialsException("Received JWT token is for wrong audience");
        }
    }

}
