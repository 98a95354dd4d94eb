/*
 * A Jackson serializer for id fields that writes the DOMAIN view id, for example
 * "Applications/Folder1/Release7" becomes "Folder1-Release7".
 */
package com.torrotro.deployit.plumbing.id;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes an internal domain id as its view id.
 */
public class DomainIdSerializer extends JsonSerializer<String> {
    @Override
    public void serialize(String id, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(IdType.DOMAIN.convertToViewId(id));
    }
}
