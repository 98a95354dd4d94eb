/*
 * Maps the two unchecked exceptions to a 400 response whose plain-text body is the exception
 * message. The nested mappers are Spring components marked @Provider, so XLReleaseServer's
 * bootstrap hands them to RESTEasy.
 */
package com.torrotro.deployit.plumbing;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/**
 * The refusals that the services make with checkArgument and checkState answered as a bad request,
 * with their message as text.
 */
public class ArgumentExceptionMappers {

    /**
     * Never instantiated; the class only holds the shared helper and the two mappers.
     */
    private ArgumentExceptionMappers() {
    }

    /**
     * Both mappers build their response here.
     */
    static Response badRequest(RuntimeException exception) {
        return Response.status(Response.Status.BAD_REQUEST).entity(exception.getMessage()).type(MediaType.TEXT_PLAIN_TYPE).build();
    }

    @Component
    @Provider
    public static class IllegalArgument implements ExceptionMapper<IllegalArgumentException> {
        @Override
        public Response toResponse(IllegalArgumentException exception) {
            return badRequest(exception);
        }
    }

    @Component
    @Provider
    public static class IllegalState implements ExceptionMapper<IllegalStateException> {
        @Override
        public Response toResponse(IllegalStateException exception) {
            return badRequest(exception);
        }
    }
}
