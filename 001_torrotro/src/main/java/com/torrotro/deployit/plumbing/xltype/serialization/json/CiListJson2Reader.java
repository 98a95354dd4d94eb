/*
 * Reads a JSON array of configuration items to satisfy the CiListReader contract. The constructor
 * converts every element up front into a JSON object, wrapping bare strings as {"ci-ref": value}.
 * Callers then step through the elements with hasMoreChildren and moveIntoChild and get a
 * CiJson2Reader for the current one. For a wrapped reference, that reader is already positioned on
 * its single property, so isCiReference and getCiReference read the string directly. For example,
 * ["a", {…}] yields a reference reader for "a" and then an item reader for the object.
 */
package com.torrotro.deployit.plumbing.xltype.serialization.json;

import com.torrotro.xltype.serialization.CiListReader;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.SerializationException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

public class CiListJson2Reader implements CiListReader {

    private Iterator<JsonObject> iterator;
    private JsonObject currentObject;

    public CiListJson2Reader(JsonArray array) {
        try {
            iterator = toObjectList(array).iterator();
        } catch (JsonException error) {
            throw new SerializationException(error);
        }
    }

    public static CiListReader create(String jsonArray) {
        try (Reader reader = new StringReader(jsonArray); JsonReader jsonReader = Json.createReader(reader)) {
            return new CiListJson2Reader(jsonReader.readArray());
        } catch (IOException | JsonException error) {
            throw new IllegalArgumentException("Can't parse the following as a JSON array:\n" + jsonArray, error);
        }
    }

    @Override
    public boolean hasMoreChildren() {
        return iterator.hasNext();
    }

    @Override
    public void moveIntoChild() {
        // This throws past the last element, so hasMoreChildren must be checked first.
        currentObject = iterator.next();
    }

    /**
     * Nothing to release here, because the next move replaces the current object.
     */
    @Override
    public void moveOutOfChild() {
    }

    @Override
    public CiReader getCurrentCiReader() {
        // A fresh reader is created on each call, so its property walk starts over every time.
        final CiReader currentReader = new CiJson2Reader(currentObject);
        if (currentObject.containsKey("ci-ref")) {
            // Entering ci-ref lets getCurrentPropertyName and getCiReference work without the
            // caller calling moveIntoProperty first.
            currentReader.moveIntoProperty();
        }
        return currentReader;
    }

    private static List<JsonObject> toObjectList(JsonArray array) {
        final List<JsonObject> objects = new ArrayList<>(array.size());
        for (int elementIndex = 0; elementIndex < array.size(); elementIndex++) {
            final JsonValue jsonValue = array.get(elementIndex);
            JsonObject jsonObject = null;

            if (jsonValue.getValueType() == JsonValue.ValueType.OBJECT) {
                jsonObject = array.getJsonObject(elementIndex);
            }

            // plain references are wrapped so they can be read as a single property
            if (jsonObject == null) {
                // Any element that is not an object must be a JSON string; for a number or null
                // element, getJsonString throws ClassCastException.
                jsonObject = Json.createObjectBuilder().add("ci-ref", array.getJsonString(elementIndex)).build();
            }

            objects.add(jsonObject);
        }
        return objects;
    }
}
