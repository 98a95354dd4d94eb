/*
 * Extends CiJson2Writer with one more section. writeInternalMetadata turns each metadata value
 * into JSON with Jackson and copies it into the inherited JSON-P generator json, inside a
 * "$metadata" object.
 */
package com.torrotro.deployit.plumbing.xltype.serialization.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.serialization.domain.CiSerializingJsonMixin;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.Map;

import javax.json.Json;

/**
 * CiJson2Writer that also writes an item's internal metadata, as a "$metadata" object that
 * CiJson2Reader skips like every "$" key.
 */
public class MetadataIncludingCiJsonWriter extends CiJson2Writer {

    /** Configuration items among the metadata (such as the global variables) are written as items. */
    private static final ObjectMapper mapper = new ObjectMapper().addMixIn(ConfigurationItem.class, CiSerializingJsonMixin.class);

    public MetadataIncludingCiJsonWriter() {
    }

    public MetadataIncludingCiJsonWriter(Writer writer) {
        super(writer);
    }

    public void writeInternalMetadata(Map<String, ?> metadata) {
        // With null or empty metadata nothing is written, not even an empty object.
        if (metadata == null || metadata.isEmpty()) {
            return;
        }
        json.writeStartObject("$metadata");
        for (Map.Entry<String, ?> entry : metadata.entrySet()) {
            try {
                // Each value passes through text: Jackson writes it to a string, and a JSON-P
                // reader parses that back into a JsonValue, which the generator writes under the
                // key.
                json.write(entry.getKey(), Json.createReader(new StringReader(mapper.writeValueAsString(entry.getValue()))).readValue());
            } catch (IOException e) {
                // A value that Jackson cannot write stops the whole write with an unchecked
                // exception naming the key.
                throw new IllegalStateException("Cannot write metadata " + entry.getKey(), e);
            }
        }
        json.writeEnd();
    }
}
