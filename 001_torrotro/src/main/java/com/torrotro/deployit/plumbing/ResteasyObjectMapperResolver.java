/*
 * Supplies RESTEasy with the ObjectMapper from the Spring context for JSON requests and responses,
 * so JSON binding uses that injected mapper's configuration.
 */
package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Provider
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class ResteasyObjectMapperResolver implements ContextResolver<ObjectMapper> {

    private ObjectMapper objectMapper;

    @Autowired
    public ResteasyObjectMapperResolver (final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public ObjectMapper getContext(final Class<?> aClass) {
        // The requested class is ignored: every type gets the same shared mapper instance.
        return objectMapper;
    }

}
