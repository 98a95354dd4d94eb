/*
 * Authenticates POST /login requests whose body is a JSON object with username and password.
 * attemptAuthentication checks the method and content type and parses the body into a map. It then
 * trims the username and builds an unauthenticated token with details taken from the request. It
 * delegates the check to the authentication manager set on the base filter. Method, content-type
 * and parsing failures are turned into AuthenticationServiceException.
 */
package com.torrotro.deployit.plumbing.authentication;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

public class UsernamePasswordAuthenticationFilter extends AbstractAuthenticationProcessingFilter {
    private static final Logger logger = LoggerFactory.getLogger(UsernamePasswordAuthenticationFilter.class);
    /**
     * One static mapper is shared by all requests; Jackson's ObjectMapper is thread-safe for
     * reading once configured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public UsernamePasswordAuthenticationFilter() {
        // The matcher limits which requests reach attemptAuthentication to POST on /login.
        super(new AntPathRequestMatcher("/login", "POST"));
    }

    /**
     * Parses the header with javax.mail ContentType, whose match compares only the primary and sub
     * type, so "application/json; charset=UTF-8" passes.
     */
    private void checkContentType(String contentType) {
        if (contentType == null) {
            throw new AuthenticationServiceException("Authentication payload no content type set (expecting application/json)");
        }

        try {
            ContentType type = new ContentType(contentType);
            if (type.match(APPLICATION_JSON_VALUE)) {
                return;
            }

            // A well-formed but different type, such as text/plain, is rejected here.
            throw new AuthenticationServiceException("Content type must be application/json got: " +contentType);
        } catch (ParseException e) {
            // A header that cannot be parsed at all ends here, with the parse error as the cause.
            throw new AuthenticationServiceException("Content type must be application/json. Problem parsing content type: " + contentType, e);
        }
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request,
                                                HttpServletResponse response)
            throws AuthenticationException {
        if (!HttpMethod.POST.matches(request.getMethod())) {
            throw new AuthenticationServiceException("Authentication method must be a POST got: " + request.getMethod());
        }
        checkContentType(request.getContentType());
        try {
            InputStream is = request.getInputStream();
            // The body is read as a raw Map, and each missing key below falls back to an empty
            // string.
            Map<String, String> data = objectMapper.readValue(is, Map.class);
            String username = data.getOrDefault("username", "");
            // Only the username is trimmed, so " admin " becomes "admin"; the password is kept
            // exactly as sent.
            username = username.trim();
            String password = data.getOrDefault("password", "");
            UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(username, password);

            // Details come from the source inherited from the base filter and travel with the
            // token to the manager.
            authRequest.setDetails(authenticationDetailsSource.buildDetails(request));

            // Returns the manager's authenticated result; an AuthenticationException it throws is
            // not caught here.
            return this.getAuthenticationManager().authenticate(authRequest);
        } catch(JsonParseException e) {
            // These two clauses must stay before the IOException one because both Jackson
            // exceptions extend IOException; malformed JSON is logged at error with its stack
            // trace.
            logger.error("Problem decoding username/password", e);
            throw new AuthenticationServiceException("Could not parse authentication payload", e);
        } catch (JsonMappingException e) {
            logger.error("Problem decoding username/password", e);
            throw new AuthenticationServiceException("Could not parse authentication payload", e);
        } catch (IOException e) {
            // Other I/O failures are logged at debug with only the message.
            logger.debug("I/O problem decoding username/password {}", e.getMessage());
            throw new AuthenticationServiceException("I/O problem decoding username/password", e);
        }
    }
}
