// Replacement for the platform's exception for an item created twice (the platform library is not
// available): answered with HTTP 409.
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 409)
public class ItemAlreadyExistsException extends DeployitException {

    public ItemAlreadyExistsException(String message, Object... args) {
        super(message, args);
    }
}
