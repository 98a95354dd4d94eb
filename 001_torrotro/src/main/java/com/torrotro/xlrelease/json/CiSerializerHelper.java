/*
 * Static helpers that convert one configuration item to and from JSON text. Every call makes its
 * own MetadataIncludingCiConverter, so no reading state is shared between calls.
 */
package com.torrotro.xlrelease.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.serialization.MetadataIncludingCiConverter;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Reader;
import com.torrotro.deployit.plumbing.xltype.serialization.json.MetadataIncludingCiJsonWriter;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

/**
 * Configuration items as JSON for Jackson: written by the converter that the REST layer uses,
 * read back with references resolved against the repository.
 */
public class CiSerializerHelper {

    public static ConfigurationItemConverter createConverter() {
        return new MetadataIncludingCiConverter();
    }

    public static String serialize(ConfigurationItem ci) {
        MetadataIncludingCiJsonWriter writer = new MetadataIncludingCiJsonWriter();
        // The converter writes into the writer, whose toString then yields the JSON text.
        createConverter().writeCi(ci, writer);
        return writer.toString();
    }

    public static ConfigurationItem deserialize(JsonNode json, Repository repository) {
        ConfigurationItemConverter converter = createConverter();
        ConfigurationItem ci = converter.readCi(CiJson2Reader.create(json.toString()));
        // resolveReferences takes no item, so it has to run on the same converter instance that
        // read the item, and only after readCi has finished. Swapping these steps would leave the
        // references unresolved.
        converter.resolveReferences(repository);
        return ci;
    }
}
