/*
 * Unchecked exception, carrying only a message, for a gate dependency whose target cannot be
 * determined.
 */
package com.torrotro.xlrelease.domain.tasks.gate;

public class TargetIdResolutionFailedException extends RuntimeException {

    public TargetIdResolutionFailedException(String message) {
        super(message);
    }
}
