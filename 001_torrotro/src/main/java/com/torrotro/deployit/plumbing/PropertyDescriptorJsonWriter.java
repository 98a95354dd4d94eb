/*
 * JAX-RS body writer for a single property descriptor, and the shared routine that
 * DescriptorJsonWriter calls for each entry of a descriptor's properties array. writeTo buffers
 * the JSON from toJson and sends it as UTF-8. Both paths funnel into writePropertyDescriptor, so a
 * change there alters both outputs.
 */
package com.torrotro.deployit.plumbing;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class PropertyDescriptorJsonWriter implements MessageBodyWriter<PropertyDescriptor> {

   @Override
   public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
      // Accepts any arguments; selection rests on the PropertyDescriptor type parameter.
      return true;
   }

   @Override
   public long getSize(PropertyDescriptor propertyDescriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
      // The length is unknown ahead of writing, which -1 signals.
      return -1;
   }

   @Override
   public void writeTo(PropertyDescriptor propertyDescriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
      entityStream.write(toJson(propertyDescriptor).getBytes(StandardCharsets.UTF_8));
   }

   @VisibleForTesting
   String toJson(PropertyDescriptor propertyDescriptor) {
      StringWriter stringWriter = new StringWriter();
      JsonWriter writer = new JsonWriter(stringWriter);
      writePropertyDescriptor(writer, propertyDescriptor);
      return stringWriter.toString();
   }

   static void writePropertyDescriptor(JsonWriter writer, PropertyDescriptor propertyDescriptor) {
      // Every key from name through default is written unconditionally; only enumValues and hidden
      // are optional.
      writer.object();
      writer.key("name").value(propertyDescriptor.getName());
      writer.key("fqn").value(propertyDescriptor.getFqn());
      writer.key("label").value(propertyDescriptor.getLabel());
      // Kind and size are written by enum constant name, so renaming a constant changes the JSON
      // clients receive.
      writer.key("kind").value(propertyDescriptor.getKind().name());
      writer.key("description").value(propertyDescriptor.getDescription());
      writer.key("category").value(propertyDescriptor.getCategory());
      writer.key("asContainment").value(propertyDescriptor.isAsContainment());
      writer.key("inspection").value(propertyDescriptor.isInspectionProperty());
      writer.key("required").value(propertyDescriptor.isRequired());
      writer.key("requiredInspection").value(propertyDescriptor.isRequiredForInspection());
      writer.key("password").value(propertyDescriptor.isPassword());
      writer.key("transient").value(propertyDescriptor.isTransient());
      writer.key("size").value(propertyDescriptor.getSize().name());
      writer.key("referencedType").value(propertyDescriptor.getReferencedType());
      writer.key("default").value(propertyDescriptor.getDefaultValue());
      // CollectionUtils.isEmpty treats null as empty, so enumValues appears only when there is at
      // least one value.
      if(!CollectionUtils.isEmpty(propertyDescriptor.getEnumValues())) {
         writer.key("enumValues");
         writer.array();
         for (String enumValue : propertyDescriptor.getEnumValues()) {
            writer.value(enumValue);
         }
         writer.endArray();
      }
      // hidden appears only as true; a visible property omits the key, so readers must treat its
      // absence as false.
      if (propertyDescriptor.isHidden()) {
         writer.key("hidden").value(true);
      }
      writer.endObject();
   }

}
