/*
 * A Jackson serializer for descriptors that delegates to DescriptorJsonWriter, so a descriptor
 * inside a list comes out the same as one written alone.
 */
package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;

import java.io.IOException;

/**
 * Writes a descriptor inside a Jackson document (a list of descriptors) as DescriptorJsonWriter
 * writes one alone.
 */
public class DescriptorJsonSerializer extends StdSerializer<Descriptor> {

    public DescriptorJsonSerializer() {
        super(Descriptor.class);
    }

    @Override
    public void serialize(Descriptor descriptor, JsonGenerator generator, SerializerProvider provider) throws IOException {
        // Uses a new writer per descriptor, and its text is inserted as raw JSON without being
        // parsed again.
        generator.writeRawValue(new DescriptorJsonWriter().toJson(descriptor));
    }
}
