/*
 * A Jackson serializer for task definitions that passes each one to a new TaskDefinitionJsonWriter
 * and embeds its text, so a definition inside a Jackson-written list matches one written alone.
 */
package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.torrotro.xlrelease.domain.TaskDefinition;

import java.io.IOException;

/**
 * Writes a task definition inside a Jackson document (a list of definitions) as
 * TaskDefinitionJsonWriter writes one alone.
 */
public class TaskDefinitionJsonSerializer extends StdSerializer<TaskDefinition> {

    public TaskDefinitionJsonSerializer() {
        // Names TaskDefinition as the handled type, as the StdSerializer constructor requires.
        super(TaskDefinition.class);
    }

    @Override
    public void serialize(TaskDefinition definition, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeRawValue(new TaskDefinitionJsonWriter().toJson(definition));
    }
}
