// Replacement for the platform's duplicate-user refusal (the platform library is not available):
// answered with HTTP 409.
package com.torrotro.deployit.security.authentication;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 409)
public class UserAlreadyExistsException extends DeployitException {
    public UserAlreadyExistsException(String username) {
        super("User '%s' already exists", username);
    }
}
