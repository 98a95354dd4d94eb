// Replacement for the platform's REST exception mapping (the platform library is not available): a
// DeployitException becomes the status of its @HttpResponseCodeResult (500 without one), with its
// message as plain text.
package com.torrotro.deployit.engine.spi.exception;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class DeployitExceptionMapper implements ExceptionMapper<DeployitException> {

    @Override
    public Response toResponse(DeployitException exception) {
        HttpResponseCodeResult result = exception.getClass().getAnnotation(HttpResponseCodeResult.class);
        return Response.status(result == null ? 500 : result.statusCode()).entity(exception.getMessage()).type(MediaType.TEXT_PLAIN_TYPE).build();
    }
}
