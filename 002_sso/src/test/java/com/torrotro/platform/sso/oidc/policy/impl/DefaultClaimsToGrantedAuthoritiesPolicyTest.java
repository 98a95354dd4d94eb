/*
 * Tests the default authorities policy on the claim "groups": a single string gives one authority,
 * a missing claim gives none, and a number or a list holding a non-string must fail.
 */
package com.torrotro.platform.sso.oidc.policy.impl;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class DefaultClaimsToGrantedAuthoritiesPolicyTest {
    private final DefaultClaimsToGrantedAuthoritiesPolicy policy = new DefaultClaimsToGrantedAuthoritiesPolicy("groups");

    @Test
    public void mapsOneRoleOrNoneAndRefusesRoleClaimsThatAreNotStrings() {
        assertEquals(AuthorityUtils.createAuthorityList("admins"), policy.claimsToGrantedAuthorities(Collections.singletonMap("groups", "admins")));
        assertEquals(Collections.emptyList(), policy.claimsToGrantedAuthorities(Collections.emptyMap()));
        // Each bad shape, a bare 42 or a list that mixes a string with 42, must throw an
        // AuthenticationException; reaching fail() means the policy accepted it.
        for (Object claim : Arrays.asList(42, Arrays.asList("admins", 42))) {
            try {
                policy.claimsToGrantedAuthorities(Collections.singletonMap("groups", claim));
                fail();
            } catch (AuthenticationException expected) {
                // a failed login, not a server error
            }
        }
    }
}
