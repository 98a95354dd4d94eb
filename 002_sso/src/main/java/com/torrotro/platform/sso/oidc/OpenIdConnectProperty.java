/*
 * Each constant holds the literal key used in requests or claims, for example iss for ISSUER;
 * getPropertyName returns that key, not the constant's name.
 */
package com.torrotro.platform.sso.oidc;

/**
 * Names of the OpenID Connect parameters and ID token claims that the filters read.
 */
public enum OpenIdConnectProperty {
    ID_TOKEN("id_token"),
    ID_TOKEN_HINT("id_token_hint"),
    ISSUER("iss"),
    AUDIENCE("aud"),
    EXPIRATION("exp");

    private final String propertyName;

    OpenIdConnectProperty(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
