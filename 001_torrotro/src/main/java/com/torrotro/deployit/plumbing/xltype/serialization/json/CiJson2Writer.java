/*
 * Writes configuration items as JSON through a streaming javax.json generator over a Writer, which
 * by default is a StringWriter whose text toString returns. Callers drive it in order: startCi
 * opens an object holding id and type, then token, audit attributes, validation messages and
 * properties follow as keys, and endCi closes and flushes. startList and endList wrap several
 * items in an array. The generator rejects calls made in an illegal nesting order. The keys it
 * writes are the ones CiJson2Reader looks for.
 */
package com.torrotro.deployit.plumbing.xltype.serialization.json;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xltype.serialization.CiWriter;
import com.torrotro.xltype.serialization.xstream.DateTimeAdapter;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import org.joda.time.DateTime;

public class CiJson2Writer implements CiWriter, Closeable {

    protected final JsonGenerator json;
    protected final Writer writer;

    protected final DateTimeAdapter dateTimeAdapter = new DateTimeAdapter();

    public CiJson2Writer() {
        // The no-argument form buffers in memory; read the result with toString after endCi or
        // endList has flushed it.
        this(new StringWriter());
    }

    public CiJson2Writer(Writer writer) {
        this.writer = writer;
        this.json = Json.createGenerator(writer);
    }

    public Writer getWriter() {
        return writer;
    }

    @Override
    public String toString() {
        // This returns the JSON text only when the writer is a StringWriter; any other writer
        // returns whatever its own toString gives.
        return writer.toString();
    }

    @Override
    public void startList() {
        json.writeStartArray();
    }

    @Override
    public void endList() {
        json.writeEnd();
        // Flushing pushes the generator's buffered output into writer so that toString sees the
        // complete array.
        json.flush();
    }

    @Override
    public void startCi(String type, String id) {
        json.writeStartObject();
        // A null id is written as an explicit JSON null, which the reader's getId maps back to
        // null.
        if (null == id) {
            json.writeNull("id");
        } else {
            json.write("id", id);
        }
        json.write("type", type);
    }

    @Override
    public void endCi() {
        json.writeEnd();
        json.flush();
    }

    @Override
    public void token(String token) {
        // A null token is written as an empty string rather than being left out.
        json.write("$token", token != null ? token : "");
    }

    @Override
    public void ciAttributes(CiAttributes ciAttributes) {
        // Each audit entry is skipped when it is null, so the reader's optional getters find the
        // key absent.
        addStringAttribute("$createdBy", ciAttributes.getCreatedBy());
        addDateAttribute("$createdAt", ciAttributes.getCreatedAt());
        addStringAttribute("$lastModifiedBy", ciAttributes.getLastModifiedBy());
        addDateAttribute("$lastModifiedAt", ciAttributes.getLastModifiedAt());
    }

    @Override
    public void ciFileAttribute(String file) {
        addStringAttribute("file", file);
    }

    private void addStringAttribute(String attrName, String attrValue) {
        if (attrValue != null) {
            json.write(attrName, attrValue);
        }
    }

    private void addDateAttribute(String attrName, DateTime attrValue) {
        if (attrValue != null) {
            // Dates are formatted by DateTimeAdapter, the same class the reader uses to parse them
            // back.
            json.write(attrName, dateTimeAdapter.marshal(attrValue));
        }
    }

    @Override
    public void startProperty(String name) {
        // Only the key is written here, so exactly one value call must follow before the next key
        // or endProperty.
        json.writeKey(name);
    }

    @Override
    public void endProperty() {
        // The value call has already completed the entry, so only a flush is needed.
        json.flush();
    }

    @Override
    public void valueAsString(Object value) {
        // Numbers and booleans keep their JSON types, null becomes JSON null, and any other
        // object, such as an enum, is written as its toString text.
        if (null == value) {
            json.writeNull();
        } else if (value instanceof Integer) {
            json.write(Integer.class.cast(value));
        } else if (value instanceof Long) {
            json.write(Long.class.cast(value));
        } else if (value instanceof Byte) {
            json.write(Byte.class.cast(value));
        } else if (value instanceof Short) {
            json.write(Short.class.cast(value));
        } else if (value instanceof Double) {
            json.write(Double.class.cast(value));
        } else if (value instanceof Float) {
            json.write(Float.class.cast(value));
        } else if (value instanceof Boolean) {
            json.write(Boolean.class.cast(value));
        } else if (value instanceof BigDecimal) {
            json.write(BigDecimal.class.cast(value));
        } else if (value instanceof BigInteger) {
            json.write(BigInteger.class.cast(value));
        } else if (value instanceof String) {
            json.write(String.class.cast(value));
        } else {
            json.write(value.toString());
        }
    }

    @Override
    public void valuesAsStrings(Collection<?> values) {
        json.writeStartArray();
        for (Object o : values) {
            valueAsString(o);
        }
        json.writeEnd();
    }

    @Override
    public void mapAsStrings(Map<?, ?> map) {
        json.writeStartObject();
        for (Object key : map.keySet()) {
            // Keys are converted with String.valueOf, so a null key becomes the text "null".
            json.writeKey(String.valueOf(key));
            valueAsString(map.get(key));
        }
        json.writeEnd();
    }

    @Override
    public void ciReference(String reference) {
        valueAsString(reference);
    }

    @Override
    public void ciReferences(Collection<String> references) {
        valuesAsStrings(references);
    }

    @Override
    public void typedCiReference(ConfigurationItemId ci) {
        // Unlike ciReference, this writes an object with ci and an optional type, which the
        // reader's isCiReference treats as a nested object rather than a reference.
        json.writeStartObject();
        json.write("ci", ci.getId());
        if (ci.getType() != null) {
            json.write("type", ci.getType().toString());
        }
        json.writeEnd();
    }

    @Override
    public void typedCiReferences(Collection<ConfigurationItemId> references) {
        json.writeStartArray();
        for (ConfigurationItemId id : references) {
            typedCiReference(id);
        }
        json.writeEnd();
    }

    @Override
    public void validationMessages(List<ValidationMessage> validations) {
        // This writes its own key, so it is called at the item's object level and not after
        // startProperty.
        json.writeKey("validation-messages");
        json.writeStartArray();
        for (ValidationMessage messageContainer : validations) {
            json.writeStartObject();
            json.write("level", messageContainer.getLevel().name());
            json.write("ci", messageContainer.getCiId());
            // property is left out when null, which matches the optional property the reader
            // accepts.
            if (messageContainer.getPropertyName() != null) {
                json.write("property", messageContainer.getPropertyName());
            }
            json.write("message", messageContainer.getMessage());
            json.writeEnd();
        }
        json.writeEnd();
    }

    @Override
    public void close() throws IOException {
        // Closing the generator also closes the underlying writer.
        json.close();
    }
}
