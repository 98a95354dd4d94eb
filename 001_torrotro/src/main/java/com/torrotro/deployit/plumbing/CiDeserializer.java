/*
 * Jackson deserializer for configuration items: it reads the whole JSON value as a tree and passes
 * it, together with the injected repository adapter, to CiSerializerHelper, which returns the
 * item.
 */
package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryAdapter;
import com.torrotro.xlrelease.json.CiSerializerHelper;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Deserializes {@link ConfigurationItem Configuration items} from JSON; a JSON null yields null.
 */
@Component
public class CiDeserializer extends JsonDeserializer<ConfigurationItem> {
    private RepositoryAdapter repository;

    @Autowired
    public CiDeserializer(final RepositoryAdapter repository) {
        this.repository = repository;
    }

    @Override
    public ConfigurationItem deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext) throws IOException {
        // Reading the full tree consumes the entire value, nested fields included, before the
        // helper sees it; a JSON null short-circuits to null without calling the helper.
        final JsonNode jsonNode = jsonParser.readValueAsTree();
        return jsonNode.isNull() ? null : CiSerializerHelper.deserialize(jsonNode, repository);
    }
}
