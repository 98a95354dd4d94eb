/*
 * Jackson deserializer that reads the JSON value as a string and converts it through
 * IdType.CONFIGURATION's convertToInternalId before assigning it to the annotated field.
 */
package com.torrotro.deployit.plumbing.id;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class ConfigurationIdDeserializer extends JsonDeserializer<String> {
    @Override
    public String deserialize(JsonParser jp, DeserializationContext ctxt)
        throws IOException {
        return IdType.CONFIGURATION.convertToInternalId(jp.readValueAs(String.class));
    }
}
