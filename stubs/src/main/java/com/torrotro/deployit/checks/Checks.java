// Replacement for the platform's argument checks (the platform library is not available): a failed
// check throws IncorrectArgumentException, answered with HTTP 400.
package com.torrotro.deployit.checks;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

public final class Checks {

    private Checks() {
    }

    public static void checkArgument(boolean condition, String message, Object... args) {
        if (!condition) {
            throw new IncorrectArgumentException(message, args);
        }
    }

    public static void checkTrue(boolean condition, String message, Object... args) {
        checkArgument(condition, message, args);
    }

    public static <T> T checkNotNull(T reference, String message, Object... args) {
        checkArgument(reference != null, message, args);
        return reference;
    }

    @HttpResponseCodeResult(statusCode = 400)
    public static class IncorrectArgumentException extends DeployitException {
        public IncorrectArgumentException(String message, Object... args) {
            super(message, args);
        }
    }
}
