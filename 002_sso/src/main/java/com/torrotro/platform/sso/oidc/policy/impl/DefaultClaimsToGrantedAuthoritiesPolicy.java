/*
 * Turns one configured claim, holding either a single string or a list of strings, into Spring
 * Security authorities, one SimpleGrantedAuthority per value.
 */
package com.torrotro.platform.sso.oidc.policy.impl;

import com.torrotro.platform.sso.oidc.exceptions.InvalidRoleClaimsListException;
import com.torrotro.platform.sso.oidc.policy.ClaimsToGrantedAuthoritiesPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.util.Assert;

/**
 * This default implementation requires a claim that contains a list of strings or a single string.
 */
public class DefaultClaimsToGrantedAuthoritiesPolicy implements ClaimsToGrantedAuthoritiesPolicy {
    private static final Logger logger = LoggerFactory.getLogger(DefaultClaimsToGrantedAuthoritiesPolicy.class);

    private final String rolesClaimName;

    public DefaultClaimsToGrantedAuthoritiesPolicy(String rolesClaimName) {
        // A null, empty or whitespace-only name fails here with IllegalArgumentException.
        Assert.hasText(rolesClaimName, "rolesClaimName must contain a property name");
        this.rolesClaimName = rolesClaimName;
    }

    @Override
    public List<GrantedAuthority> claimsToGrantedAuthorities(Map<String, Object> oidcClaims) {
        List<String> groups;
        if (oidcClaims.get(rolesClaimName) instanceof String) {
            groups = new ArrayList<>();
            // A single string becomes a one-element list, so admins gives [admins].
            groups.add((String) oidcClaims.get(rolesClaimName));
        } else {
            // An absent claim defaults to an empty list and yields no authorities; a claim that is
            // present with a null value comes back as null and is rejected below.
            Object list = oidcClaims.getOrDefault(rolesClaimName, new ArrayList<>());
            if (!(list instanceof List)) {
                throw new InvalidRoleClaimsListException(String.format("Role claims in property [%s] are not a list", rolesClaimName));
            }
            // Unchecked cast: element types are not checked until the stream runs.
            groups = (List<String>) oidcClaims.getOrDefault(rolesClaimName, new ArrayList<>());
        }
        logger.debug("Extracted groups/roles {}", groups);
        try {
            // Each element is cast to String as it is mapped, so a list like [admins, 5] throws
            // ClassCastException here, which is reported as InvalidRoleClaimsListException.
            return groups.stream().map(g -> new SimpleGrantedAuthority(g)).collect(Collectors.toList());
        } catch (ClassCastException e) {
            throw new InvalidRoleClaimsListException(String.format("Role claims name in property [%s] contained non string values", rolesClaimName));
        }
    }

}
