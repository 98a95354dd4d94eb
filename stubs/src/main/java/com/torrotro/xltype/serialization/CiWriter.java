// Replacement for the platform's item writer (the platform library is not available): receives a
// configuration item piece by piece, as ConfigurationItemConverter walks it.
package com.torrotro.xltype.serialization;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface CiWriter {

    void startList();

    void endList();

    void startCi(String type, String id);

    void endCi();

    void token(String token);

    void ciAttributes(CiAttributes ciAttributes);

    void ciFileAttribute(String file);

    void startProperty(String name);

    void endProperty();

    void valueAsString(Object value);

    void valuesAsStrings(Collection<?> values);

    void mapAsStrings(Map<?, ?> map);

    void ciReference(String reference);

    void ciReferences(Collection<String> references);

    void typedCiReference(ConfigurationItemId ci);

    void typedCiReferences(Collection<ConfigurationItemId> references);

    void validationMessages(List<ValidationMessage> validations);
}
