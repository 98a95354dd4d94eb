/*
 * Reuses the generic item view but swaps the id conversion for the configuration id serializer and
 * deserializer on both output and input.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.ConfigurationIdDeserializer;
import com.torrotro.deployit.plumbing.id.ConfigurationIdSerializer;

/**
 * A shared configuration as its properties; the id travels as a configuration view id.
 */
public class ConfigurationView extends BaseConfigurationItemView {

    /**
     * The accessors are overridden only to carry the annotations; the value stays in the base
     * class field.
     */
    @Override
    @JsonSerialize(using = ConfigurationIdSerializer.class)
    public String getId() {
        return super.getId();
    }

    @Override
    @JsonDeserialize(using = ConfigurationIdDeserializer.class)
    public void setId(String id) {
        super.setId(id);
    }
}
