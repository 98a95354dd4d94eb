// Replacement for the platform's authentication failure (the platform library is not available):
// answered with HTTP 401.
package com.torrotro.deployit.security.authentication;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 401)
public class AuthenticationFailureException extends DeployitException {
    public AuthenticationFailureException(String message, Object... args) {
        super(message, args);
    }
}
