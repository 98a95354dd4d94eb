/*
 * Writes one configuration item through a CiWriter in this order: start with type and id, a
 * non-blank token and audit attributes for base items, validation messages, properties, then
 * internal metadata, and finally the end. Metadata is written only when the item carries it and
 * the writer is a MetadataIncludingCiJsonWriter, so other writers get the same output without it.
 */
package com.torrotro.deployit.plumbing.serialization;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plumbing.xltype.serialization.json.MetadataIncludingCiJsonWriter;
import com.torrotro.xlrelease.domain.CiWithInternalMetadata;
import com.torrotro.xltype.serialization.CiWriter;

public class MetadataIncludingCiConverter extends PasswordEncryptingCiConverter {

    @Override
    public void writeCi(ConfigurationItem wrappedCi, CiWriter target, int ciRefsFromLevel) {
        // A ValidatedConfigurationItem is replaced by the item it wraps, so type, id and
        // properties come from the underlying item.
        ConfigurationItem ci = wrappedCi instanceof ValidatedConfigurationItem ? ((ValidatedConfigurationItem) wrappedCi).getWrapped() : wrappedCi;
        target.startCi(ci.getType().toString(), ci.getId());
        if (ci instanceof BaseConfigurationItem) {
            final String token = ((BaseConfigurationItem) ci).get$token();
            // A token that is null, empty or only whitespace is not written at all.
            if (token != null && !token.trim().isEmpty())
                target.token(token);
            target.ciAttributes(((BaseConfigurationItem) ci).get$ciAttributes());
        }
        writeValidationMessages(ci, target);
        writeProperties(ci, target, ciRefsFromLevel);
        // do custom metadata writing here
        if (ci instanceof CiWithInternalMetadata && target instanceof MetadataIncludingCiJsonWriter) {
            ((MetadataIncludingCiJsonWriter) target).writeInternalMetadata(((CiWithInternalMetadata) ci).get$metadata());
        }

        // endCi must come last, after the metadata, so that the metadata lands inside the same
        // item object.
        target.endCi();
    }
}
