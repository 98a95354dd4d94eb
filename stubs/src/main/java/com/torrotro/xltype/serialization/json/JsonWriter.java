// Replacement for the platform's streaming JSON writer (the platform library is not available):
// jettison's JSONWriter without checked exceptions.
package com.torrotro.xltype.serialization.json;

import java.io.Writer;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONWriter;

public class JsonWriter {

    private final JSONWriter writer;

    public JsonWriter(Writer writer) {
        this.writer = new JSONWriter(writer);
    }

    public JsonWriter object() {
        return call(() -> writer.object());
    }

    public JsonWriter endObject() {
        return call(() -> writer.endObject());
    }

    public JsonWriter array() {
        return call(() -> writer.array());
    }

    public JsonWriter endArray() {
        return call(() -> writer.endArray());
    }

    public JsonWriter key(String key) {
        return call(() -> writer.key(key));
    }

    public JsonWriter value(Object value) {
        return call(() -> writer.value(value));
    }

    private interface Step {
        void run() throws JSONException;
    }

    private JsonWriter call(Step step) {
        try {
            step.run();
            return this;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
