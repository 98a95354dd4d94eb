package com.torrotro.platform.sso.oidc.policy;

import java.util.Map;

/**
 * Retrieves a userName from an OIDC claims map
 */
public interface ClaimsToUserNamePolicy {
    /**
     * Maps the verified claims of a token to the user name.
     */
    public String claimsToUserName(Map<String,Object> oidcClaims);
}
