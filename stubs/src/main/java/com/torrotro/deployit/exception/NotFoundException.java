// Replacement for the platform's not-found exception (the platform library is not available):
// answered with HTTP 404.
package com.torrotro.deployit.exception;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 404)
public class NotFoundException extends DeployitException {

    public NotFoundException(String message, Object... args) {
        super(message, args);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
