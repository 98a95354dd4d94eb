/*
 * Reads the user name from one configured claim and refuses the login when that claim is absent,
 * is not a string, or is blank.
 */
package com.torrotro.platform.sso.oidc.policy.impl;

import com.torrotro.platform.sso.oidc.policy.ClaimsToUserNamePolicy;

import java.util.Map;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Takes the user name from one claim that holds a string, for example "preferred_username" or "sub".
 */
public class DefaultClaimsToUserNamePolicy implements ClaimsToUserNamePolicy {
    private final String userNameClaimName;

    public DefaultClaimsToUserNamePolicy(String userNameClaimName) {
        // The claim name is checked once at construction, so a null or blank name fails at setup
        // rather than at every login.
        Assert.hasText(userNameClaimName, "userNameClaimName must contain a property name");
        this.userNameClaimName = userNameClaimName;
    }

    @Override
    public String claimsToUserName(Map<String, Object> oidcClaims) {
        Object userName = oidcClaims.get(userNameClaimName);
        // A null value, a non-string such as 42, or whitespace such as " " all throw
        // BadCredentialsException, which makes the login fail.
        if (!(userName instanceof String) || !StringUtils.hasText((String) userName)) {
            throw new BadCredentialsException(String.format("No user name in claim [%s]", userNameClaimName));
        }
        return (String) userName;
    }
}
