// Replacement for the platform's key-store error (the platform library is not available).
package com.torrotro.deployit.util;

public class DeployitKeyStoreException extends RuntimeException {

    public DeployitKeyStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
