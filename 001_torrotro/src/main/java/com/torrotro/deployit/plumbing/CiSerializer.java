/*
 * A Jackson serializer that lets configuration items sit inside larger Jackson documents, with
 * CiSerializerHelper producing each item's JSON text.
 */
package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.json.CiSerializerHelper;

import java.io.IOException;

/**
 * Serializes {@link ConfigurationItem Configuration items} to JSON in the layout that
 * {@link CiDeserializer} reads back.
 */
public class CiSerializer extends JsonSerializer<ConfigurationItem> {
    @Override
    public void serialize(ConfigurationItem ci, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        // writeRawValue inserts that text unchecked, so it must already be one complete JSON
        // value.
        jsonGenerator.writeRawValue(CiSerializerHelper.serialize(ci));
    }
}
