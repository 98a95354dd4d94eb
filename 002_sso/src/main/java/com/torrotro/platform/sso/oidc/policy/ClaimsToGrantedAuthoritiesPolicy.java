/*
 * Implementations turn a claims map into Spring Security authorities; the test shows the default
 * one reading a single named claim.
 */
package com.torrotro.platform.sso.oidc.policy;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;

/**
 * Retrieves the granted authorities from an OIDC claims map
 */
public interface ClaimsToGrantedAuthoritiesPolicy {
    List<GrantedAuthority> claimsToGrantedAuthorities(Map<String, Object> oidcClaims);
}
