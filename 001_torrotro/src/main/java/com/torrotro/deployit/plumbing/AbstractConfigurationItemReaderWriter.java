/*
 * Gives the JAX-RS readers and writers of configuration items their shared type test, and a helper
 * that finds the element class of a generic collection type.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;

/**
 * Shared parts of the JAX-RS readers and writers of configuration items.
 */
public abstract class AbstractConfigurationItemReaderWriter {

    /** The element class of a parameterized type such as List&lt;Release&gt;. */
    public static Class<?> getClassFromGenericType(Type genericType) {
        // Casts without a check, so the caller must pass a ParameterizedType, which
        // AttachmentViewsJsonWriter tests first; only the first type argument is looked at.
        Type argument = ((ParameterizedType) genericType).getActualTypeArguments()[0];
        // A nested generic argument gives its raw class: List<Map<String, Task>> gives Map.
        return argument instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) argument).getRawType() : (Class<?>) argument;
    }

    /**
     * Accepts any subclass of ConfigurationItem, whatever the generic type, annotations or media
     * type.
     */
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return ConfigurationItem.class.isAssignableFrom(type);
    }

    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return ConfigurationItem.class.isAssignableFrom(type);
    }
}
