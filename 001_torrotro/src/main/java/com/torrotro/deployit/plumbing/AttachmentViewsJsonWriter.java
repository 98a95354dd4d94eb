/*
 * A JAX-RS writer for collections of AttachmentView that renders them with the injected Jackson
 * mapper. As a Spring component marked @Provider, it is registered with RESTEasy at startup. Its
 * @Produces list lets it answer requests that accept text/html as well as JSON.
 */
package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.xlrelease.views.AttachmentView;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes the attachments that an upload made as JSON, also where the upload answers text/html.
 */
@Component
@Provider
@Produces({MediaType.APPLICATION_JSON, "text/html"})
public class AttachmentViewsJsonWriter implements MessageBodyWriter<Collection<AttachmentView>> {

    private final ObjectMapper objectMapper;

    @Autowired
    public AttachmentViewsJsonWriter(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // The raw type is tested before getClassFromGenericType is called, because that method's
        // cast needs a ParameterizedType. A raw Collection is therefore refused, and so is any
        // element class other than AttachmentView or its subclasses.
        return Collection.class.isAssignableFrom(type) && genericType instanceof ParameterizedType
                && AttachmentView.class.isAssignableFrom(AbstractConfigurationItemReaderWriter.getClassFromGenericType(genericType));
    }

    @Override
    public long getSize(Collection<AttachmentView> views, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells JAX-RS that the length is unknown, so no length is fixed before the body is
        // written.
        return -1;
    }

    @Override
    public void writeTo(Collection<AttachmentView> views, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        // The whole collection becomes one byte array before anything is written; the stream is
        // not closed here.
        entityStream.write(objectMapper.writeValueAsBytes(views));
    }
}
