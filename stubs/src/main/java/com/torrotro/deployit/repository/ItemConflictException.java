// Replacement for the platform's exception for a write that conflicts with the stored item (the
// platform library is not available): answered with HTTP 409.
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 409)
public class ItemConflictException extends DeployitException {

    public ItemConflictException(String message, Object... args) {
        super(message, args);
    }
}
