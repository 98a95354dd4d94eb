/*
 * JAX-RS body writer that renders a type Descriptor as a JSON object. writeTo builds the full text
 * through toJson, which runs writeJson against an in-memory JsonWriter, then sends it as UTF-8.
 * writeJson emits the descriptor's own fields, then a properties array whose entries come from
 * PropertyDescriptorJsonWriter.writePropertyDescriptor, then a superTypes array of type names.
 */
package com.torrotro.deployit.plumbing;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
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

@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class DescriptorJsonWriter implements MessageBodyWriter<Descriptor> {

   @Override
   public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
      // Returns true for any arguments; the runtime picks this writer by its Descriptor type
      // parameter and the JSON media type.
      return true;
   }

   @Override
   public long getSize(Descriptor descriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
      // -1 tells the JAX-RS runtime the body length is not known in advance.
      return -1;
   }

   @Override
   public void writeTo(Descriptor descriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
      // The whole document is built as a string first, so nothing reaches the stream if building
      // fails partway.
      entityStream.write(toJson(descriptor).getBytes(StandardCharsets.UTF_8));
   }

   @VisibleForTesting
   String toJson(Descriptor descriptor) {
      StringWriter stringWriter = new StringWriter();
      JsonWriter writer = new JsonWriter(stringWriter);
      this.writeJson(descriptor, writer);
      return stringWriter.toString();
   }

   public void writeJson(Descriptor descriptor, JsonWriter writer) {
      writer.object();
      writer.key("type").value(descriptor.getType().toString());
      writer.key("label").value(descriptor.getLabel());
      // Deployable and container types are optional keys, left out entirely when null rather than
      // written as null.
      if(descriptor.getDeployableType() != null) {
         writer.key("deployableType").value(descriptor.getDeployableType().toString());
      }
      if(descriptor.getContainerType() != null) {
         writer.key("containerType").value(descriptor.getContainerType().toString());
      }
      writer.key("virtual").value(descriptor.isVirtual());
      // Because && short-circuits, getRoot() is only consulted for non-virtual descriptors; root
      // is written only when a root node name exists.
      if(!descriptor.isVirtual() && descriptor.getRoot().getRootNodeName() != null) {
         writer.key("root").value(descriptor.getRoot().getRootNodeName());
      }
      writer.key("description").value(descriptor.getDescription());
      writePropertyDescriptors(writer, descriptor);
      writeSuperTypes(writer, descriptor);
      writer.endObject();
   }

   private static void writePropertyDescriptors(JsonWriter writer, Descriptor descriptor) {
      // properties and superTypes are always present, as [] when the descriptor has none.
      writer.key("properties");
      writer.array();
      for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
         PropertyDescriptorJsonWriter.writePropertyDescriptor(writer, pd);
      }
      writer.endArray();
   }

   private static void writeSuperTypes(JsonWriter writer, Descriptor descriptor) {
      writer.key("superTypes");
      writer.array();
      for (com.torrotro.deployit.plugin.api.reflect.Type sc : descriptor.getSuperClasses()) {
         writer.value(sc.toString());
      }
      writer.endArray();
   }

}
