/*
 * Reads one configuration item from a javax.json object to satisfy the CiReader contract. The
 * constructor collects the object's keys, leaving out id, type and every key starting with $, into
 * an iterator. Callers walk that iterator with hasMoreProperties and moveIntoProperty, and each
 * value getter then reads the entry named by the current property. Nested objects and arrays are
 * handed to new CiJson2Reader or CiListJson2Reader instances. Most library failures are rethrown
 * as SerializationException, while parse failures in create become IllegalArgumentException.
 */
package com.torrotro.deployit.plumbing.xltype.serialization.json;

import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xltype.serialization.CiListReader;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.SerializationException;
import com.torrotro.xltype.serialization.xstream.DateTimeAdapter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.joda.time.DateTime;

public class CiJson2Reader implements CiReader {

    private final JsonObject json;

    public CiJson2Reader(JsonObject object) {
        json = object;
        // json must already be assigned when properties reads it; the iterator is built only once,
        // so a reader can walk its properties a single time.
        propertyIterator = properties(json).iterator();
    }

    public static CiJson2Reader create(String jsonObject) {
        // Both readers are closed by try-with-resources; readObject throws a JsonException subtype
        // when the text is not a single JSON object, for example "[1]".
        try (Reader reader = new StringReader(jsonObject); JsonReader jsonReader = Json.createReader(reader)) {
            return new CiJson2Reader(jsonReader.readObject());
        } catch (IOException | JsonException error) {
            throw new IllegalArgumentException("Can't parse the following as a JSON object:\n" + jsonObject, error);
        }
    }

    @Override
    public String getType() {
        try {
            // getString throws when type is missing or is not a string, and either failure is
            // wrapped.
            return json.getString("type");
        } catch (Exception error) {
            throw new SerializationException(error);
        }
    }

    @Override
    public String getId() {
        try {
            // An explicit JSON null gives a null id, but isNull itself throws when the id key is
            // absent, so a missing id surfaces as a SerializationException rather than null.
            return json.isNull("id") ? null : json.getString("id");
        } catch (Exception error) {
            throw new SerializationException(error);
        }
    }

    @Override
    public String getToken() {
        return getStringOrNull("$token");
    }

    @Override
    public CiAttributes getCiAttributes() {
        String createdBy = getStringOrNull("$createdBy");
        // Each audit field is optional, so an absent key yields null; the dates are parsed from
        // their string form.
        DateTime createdAt = getDateTimeOrNull("$createdAt");
        String lastModifiedBy = getStringOrNull("$lastModifiedBy");
        DateTime lastModifiedAt = getDateTimeOrNull("$lastModifiedAt");

        return new CiAttributes(createdBy, createdAt, lastModifiedBy, lastModifiedAt);
    }

    /**
     * propertyIterator holds the non-special keys in keySet order, and currentPropertyName stays
     * null until moveIntoProperty is first called.
     */
    private Iterator<String> propertyIterator;
    private String currentPropertyName;

    @Override
    public boolean hasMoreProperties() {
        return propertyIterator.hasNext();
    }

    @Override
    public void moveIntoProperty() {
        // This goes past the last property only if hasMoreProperties was not checked first, in
        // which case the iterator throws.
        currentPropertyName = propertyIterator.next();
    }

    @Override
    public CiReader moveIntoNestedProperty() {
        try {
            // The current value must be a JSON object; the nested reader starts its own property
            // walk over that object.
            return new CiJson2Reader(json.getJsonObject(currentPropertyName));
        } catch (Exception error) {
            throw new SerializationException(error);
        }
    }

    /**
     * Nothing to undo here, because moving into a property only records its name.
     */
    @Override
    public void moveOutOfProperty() {
    }

    @Override
    public String getCurrentPropertyName() {
        return currentPropertyName;
    }

    @Override
    public String getStringValue() {
        try {
            final JsonValue jsonValue = json.get(currentPropertyName);

            // Scalars become strings: booleans turn into "true" or "false", numbers use
            // JsonNumber's text, and JSON null gives null. Arrays and objects reach getString and
            // throw, and a missing key leaves jsonValue null; both cases end as a
            // SerializationException.
            switch (jsonValue.getValueType()) {
                case NULL: return null;
                case TRUE: return "true";
                case FALSE: return "false";
                case NUMBER: return json.getJsonNumber(currentPropertyName).toString();
                default: return json.getString(currentPropertyName);
            }
        } catch (Exception error) {
            throw new SerializationException(error);
        }
    }

    @Override
    public List<String> getStringValues() {
        try {
            // Every element must be a JSON string, so a numeric or null element makes getString
            // throw.
            final JsonArray strings = json.getJsonArray(currentPropertyName);

            return toList(strings);
        } catch (Exception error) {
            throw new SerializationException(error);
        }
    }

    @Override
    public Map<String, String> getStringMap() {
        try {
            final JsonObject map = json.getJsonObject(currentPropertyName);

            return toMap(map);
        } catch (Exception error) {
            throw new SerializationException(error);
        }
    }

    @Override
    public boolean isCiReference() {
        final JsonValue propertyValue = json.get(currentPropertyName);

        // Anything other than a nested JSON object counts as a reference, such as a string id, an
        // array of ids, null or an absent value, as long as a property has been entered.
        return currentPropertyName != null && (propertyValue == null || propertyValue.getValueType() != JsonValue.ValueType.OBJECT);
    }

    @Override
    public String getCiReference() {
        // A reference is read as the plain string value, so a numeric or boolean id comes back as
        // its text.
        return getStringValue();
    }

    @Override
    public List<String> getCiReferences() {
        return getStringValues();
    }

    @Override
    public CiListReader getCurrentCiListReader() {
        try {
            // The property must be a JSON array; each element may be an item object or a bare
            // reference string.
            return new CiListJson2Reader(json.getJsonArray(currentPropertyName));
        } catch (Exception error) {
            throw new SerializationException(error);
        }
    }

    @Override
    public List<ValidationMessage> getValidationMessages() {
        final List<ValidationMessage> validationMessages = new ArrayList<>();

        try {
            // When validation-messages is absent, messages is null and the loop throws, so the
            // caller gets a SerializationException rather than an empty list.
            final JsonArray messages = json.getJsonArray("validation-messages");
            for (int messageIndex = 0; messageIndex < messages.size(); messageIndex++) {
                validationMessages.add(toMessage(messages.getJsonObject(messageIndex)));
            }

            return validationMessages;

        } catch (Exception error) {
            throw new SerializationException(error);
        }
    }

    private static Collection<String> properties(JsonObject object) {
        List<String> properties = new ArrayList<>();

        for (String key : object.keySet()) {
            if (!isSpecialKey(key)) {
                properties.add(key);
            }
        }

        return properties;
    }

    private static boolean isSpecialKey(String key) {
        // These keys are kept out of the property walk; id, type and the $-prefixed keys such as
        // $token and $createdAt are read by their own getters instead.
        return "id".equals(key) || "type".equals(key) || key != null && key.startsWith("$");
    }

    private static List<String> toList(JsonArray array) {
        List<String> strings = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    private static Map<String, String> toMap(JsonObject object) {
        final Map<String, String> map = new LinkedHashMap<>();
        for (String key : object.keySet()) {
            map.put(key, object.getString(key));
        }
        return map;
    }

    private static ValidationMessage toMessage(JsonObject jsonObject) {
        // ci and message are required strings, while property and level may be absent and then
        // become null.
        return new ValidationMessage(jsonObject.getString("ci"),
                                     getStringOrNull(jsonObject, "property"),
                                     jsonObject.getString("message"),
                                     getStringOrNull(jsonObject, "level"));
    }

    private String getStringOrNull(String key) {
        return getStringOrNull(json, key);
    }

    private static String getStringOrNull(JsonObject json, String key) {
        try {
            // A present key whose value is not a string, including JSON null, throws
            // ClassCastException, which propagates as it is because only JsonException is caught
            // here.
            return json.containsKey(key) ? json.getString(key) : null;
        } catch (JsonException error) {
            throw new SerializationException(error);
        }
    }

    private DateTime getDateTimeOrNull(String key) {
        String stringOrNull = getStringOrNull(key);
        if (stringOrNull == null) {
            return null;
        }
        // A new DateTimeAdapter parses the text on each call.
        return new DateTimeAdapter().unmarshal(stringOrNull);
    }
}
