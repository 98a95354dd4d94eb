/*
 * Bundles the results of an OpenID Connect login in final fields; only the authorities and the raw
 * ID token have getters.
 */
package com.torrotro.platform.sso.oidc.userdetails;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;

/**
 * The user of an OpenID Connect login: its name, verified claims, authorities and the raw ID token,
 * which logout sends back to the provider as a hint.
 */
public class OpenIdConnectUserDetails {
    private final String userName;
    private final Map<String, Object> claims;
    private final List<GrantedAuthority> authorities;
    private final String idToken;

    public OpenIdConnectUserDetails(String userName, Map<String, Object> claims, List<GrantedAuthority> authorities, String idToken) {
        this.userName = userName;
        this.claims = claims;
        this.authorities = authorities;
        this.idToken = idToken;
    }

    public List<GrantedAuthority> getAuthorities() {
        return authorities;
    }

    public String getIdToken() {
        return idToken;
    }

    @Override
    public String toString() {
        // Prints the name and authorities but never the claims or the ID token, so logging this
        // object does not expose the token.
        return userName + " " + authorities;
    }
}
