// Replacement for the platform's key holder (the platform library is not available): the password
// encryption key that the server loaded at start.
package com.torrotro.deployit.security;

import javax.crypto.SecretKey;

public final class SecretKeyHolder {
    private static volatile SecretKey key;

    private SecretKeyHolder() {
    }

    public static void init(SecretKey secretKey) {
        key = secretKey;
    }

    public static SecretKey get() {
        return key;
    }
}
