/*
 * Checks bytes against an RSA signature made with SHA-256 for one fixed public key, serving as a
 * Spring Security JWT SignatureVerifier.
 */
package com.torrotro.platform.sso.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.springframework.security.jwt.crypto.sign.InvalidSignatureException;
import org.springframework.security.jwt.crypto.sign.SignatureVerifier;

/**
 * A {@link SignatureVerifier} for RS256 signatures ({@literal SHA256withRSA}).
 */
public class RS256SignatureVerifier implements SignatureVerifier {
    public final static String SIGNING_ALGORITHM = "SHA256withRSA";

    private final PublicKey publicKey;

    public RS256SignatureVerifier(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * A false result and a malformed signature (SignatureException) both become
     * InvalidSignatureException; a missing algorithm or an unusable key is a setup problem and is
     * rethrown unchecked instead.
     */
    public void verify(byte[] content, byte[] signature) {
        try {
            // Gets a fresh Signature on each call, because a Signature object keeps the state of
            // its updates.
            Signature verifier = Signature.getInstance(SIGNING_ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(content);
            if (!verifier.verify(signature)) {
                throw new InvalidSignatureException("JWT Token failed RS256 signature verification");
            }
        } catch (SignatureException e) {
            throw new InvalidSignatureException("JWT Token failed RS256 signature verification: " + e.getMessage());
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String algorithm() {
        return "RS256";
    }
}
