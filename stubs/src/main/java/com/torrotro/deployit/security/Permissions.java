// Replacement for the platform's security helpers (the platform library is not available): the
// authentication of the current thread and its principals.
package com.torrotro.deployit.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public final class Permissions {

    private Permissions() {
    }

    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    public static String getAuthenticatedUserName() {
        Authentication authentication = getAuthentication();
        return authentication == null ? null : authentication.getName();
    }

    /**
     * The user name and the names of the user's authorities (such as directory groups).
     */
    public static Collection<String> authenticationToPrincipals(Authentication authentication) {
        List<String> principals = new ArrayList<>();
        principals.add(authentication.getName());
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            principals.add(authority.getAuthority());
        }
        return principals;
    }
}
