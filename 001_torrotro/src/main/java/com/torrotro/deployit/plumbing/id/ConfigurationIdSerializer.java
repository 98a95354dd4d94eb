/*
 * A Jackson serializer for id fields that writes the CONFIGURATION view id, for example
 * "Configuration/Custom/Item1" becomes "Custom-Item1".
 */
package com.torrotro.deployit.plumbing.id;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes an internal configuration id as its view id.
 */
public class ConfigurationIdSerializer extends JsonSerializer<String> {
    @Override
    public void serialize(String id, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(IdType.CONFIGURATION.convertToViewId(id));
    }
}
