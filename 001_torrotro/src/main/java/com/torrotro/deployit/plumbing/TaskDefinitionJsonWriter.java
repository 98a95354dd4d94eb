/*
 * Serializes a TaskDefinition to JSON as a JAX-RS body writer. writeTo builds the whole document
 * in memory through toJson and then writes it as UTF-8 bytes. writeObject emits four common fields
 * for every definition. For a PythonScriptDefinition it also emits an array of its non-hidden
 * input properties and an array of all its output properties, each element rendered by
 * PropertyDescriptorJsonWriter.
 */
package com.torrotro.deployit.plumbing;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xlrelease.domain.PythonScriptDefinition;
import com.torrotro.xlrelease.domain.TaskDefinition;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Component
@Provider
@Produces({APPLICATION_JSON})
public class TaskDefinitionJsonWriter implements MessageBodyWriter<TaskDefinition> {

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Returns true for every class and media type, so which entities reach this writer is left
        // to the TaskDefinition type parameter and the JSON @Produces declaration.
        return true;
    }

    @Override
    public long getSize(TaskDefinition object, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // A size of -1 tells JAX-RS the length is not known in advance.
        return -1;
    }

    @Override
    public void writeTo(TaskDefinition object, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        // The complete JSON string is built before any byte is written, so a failure during
        // serialization leaves the stream untouched.
        entityStream.write(toJson(object).getBytes(StandardCharsets.UTF_8));
    }

    @VisibleForTesting
    String toJson(TaskDefinition object) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        writeObject(writer, object);
        return stringWriter.toString();
    }

    static void writeObject(JsonWriter writer, TaskDefinition object) {
        // The keys are written in a fixed order inside one object that is opened here and closed
        // at the end.
        writer.object();
        writer.key("typeName").value(object.getTypeName());
        writer.key("displayGroup").value(object.getDisplayGroup());
        writer.key("displayName").value(object.getDisplayName());
        writer.key("isAllowed").value(object.isAllowed());

        if (object instanceof PythonScriptDefinition) {
            PythonScriptDefinition pythonScriptDefinition = (PythonScriptDefinition) object;
            // Hidden input properties are filtered out, while output properties below are written
            // unfiltered.
            writeProperties(writer, "inputProperties", pythonScriptDefinition.getInputProperties().stream().filter(p -> !p.isHidden()).collect(Collectors.toList()));
            writeProperties(writer, "outputProperties", pythonScriptDefinition.getOutputProperties());
        }

        writer.endObject();
    }

    // Always writes the key, so an empty collection still appears as an empty array.
    private static void writeProperties(JsonWriter writer, String jsonKey, Collection<PropertyDescriptor> properties) {
        writer.key(jsonKey);
        writer.array();
        for (PropertyDescriptor propertyDescriptor : properties) {
            PropertyDescriptorJsonWriter.writePropertyDescriptor(writer, propertyDescriptor);
        }
        writer.endArray();
    }

}
