// Replacement for the platform's base exception (the platform library is not available). The
// message is a format string when arguments are given.
package com.torrotro.deployit.engine.spi.exception;

public class DeployitException extends RuntimeException {

    public DeployitException(String message, Object... args) {
        super(args.length == 0 ? message : String.format(message, args));
    }

    public DeployitException(Throwable cause) {
        super(cause);
    }

    public DeployitException(String message, Throwable cause) {
        super(message, cause);
    }
}
