/*
 * JAX-RS body writer that turns a collection of import results into a JSON array, one object per
 * result with its id in view form, its title and its warnings. The same JSON is written whether
 * JSON or HTML is requested.
 */
package com.torrotro.deployit.plumbing;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.torrotro.deployit.plumbing.id.IdType;
import com.torrotro.xlrelease.views.ImportResult;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

@Component
@Provider
@Produces({MediaType.APPLICATION_JSON, "text/html"})
public class ImportResultsJsonWriter implements MessageBodyWriter<Collection<ImportResult>> {

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // For a parameterized collection the check is made on its element class, so
        // List<ImportResult> passes. A raw Collection stays as it is and fails the ImportResult
        // test below.
        if (Collection.class.isAssignableFrom(type) && genericType instanceof ParameterizedType) {
            type = AbstractConfigurationItemReaderWriter.getClassFromGenericType(genericType);
        }
        return ImportResult.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(Collection<ImportResult> importResults, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Returning -1 leaves the body length unknown to the runtime.
        return -1;
    }

    @Override
    public void writeTo(Collection<ImportResult> importResults, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        // Encoded as UTF-8 regardless of the negotiated media type.
        entityStream.write(toJson(importResults).getBytes(Charsets.UTF_8));
    }

    @VisibleForTesting
    String toJson(Collection<ImportResult> importResults) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        // An empty collection yields [].
        writer.array();
        for (ImportResult importResult : importResults) {
            writeImportResult(writer, importResult);
        }
        writer.endArray();
        return stringWriter.toString();
    }

    static void writeImportResult(JsonWriter writer, ImportResult importResult) {
        writer.object();
        // The stored id is converted with the DOMAIN id type before output, so clients see the
        // view form rather than the raw id.
        writer.key("id").value(IdType.DOMAIN.convertToViewId(importResult.getId()));
        writer.key("title").value(importResult.getTitle());
        // warnings is always written, as an empty array when there are none.
        writer.key("warnings");
        writer.array();
        for (String warning : importResult.getWarnings()) {
            writer.value(warning);
        }
        writer.endArray();
        writer.endObject();
    }
}
