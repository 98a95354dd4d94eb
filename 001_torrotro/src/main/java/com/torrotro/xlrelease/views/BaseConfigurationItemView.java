/*
 * Holds a configuration item as plain JSON fields, with its properties in a map keyed by property
 * name. Unknown JSON fields are ignored when reading, so extra fields in a body do not make
 * reading fail.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A configuration item of a plugin type as its id, type name, title and a map of its properties
 * by name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseConfigurationItemView {
    private String id;
    private String type;
    private String title;
    /**
     * LinkedHashMap keeps properties in the order they were put; setProperties replaces the whole
     * map rather than merging into it.
     */
    private Map<String, Object> properties = new LinkedHashMap<>();

    /**
     * Resolves the stored type name through Type.valueOf on every call; nothing is cached.
     */
    public Type type() {
        return Type.valueOf(type);
    }

    /**
     * Returns null both for a name that is absent and for a property stored as null.
     */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
