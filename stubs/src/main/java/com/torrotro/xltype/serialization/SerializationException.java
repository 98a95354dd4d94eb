// Replacement for the platform's serialization error (the platform library is not available): a
// configuration item that can't be read or written; answered with HTTP 400.
package com.torrotro.xltype.serialization;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 400)
public class SerializationException extends DeployitException {

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
