// Replacement for the platform's pending reference (the platform library is not available): ids
// that a property of a read item refers to, set on the item once they are resolved.
package com.torrotro.xltype.serialization;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CiReference {

    private final ConfigurationItem ci;
    private final PropertyDescriptor property;
    private final List<String> ids;

    public CiReference(ConfigurationItem ci, PropertyDescriptor property, List<String> ids) {
        this.ci = ci;
        this.property = property;
        this.ids = ids;
    }

    public List<String> getIds() {
        return ids;
    }

    public PropertyDescriptor getProperty() {
        return property;
    }

    /** A single reference takes the first item; a collection gets the items after those read nested. */
    @SuppressWarnings("unchecked")
    public void set(List<ConfigurationItem> cis) {
        if (property.getKind() == PropertyKind.CI) {
            property.set(ci, cis.isEmpty() ? null : cis.get(0));
        } else {
            Collection<ConfigurationItem> current = (Collection<ConfigurationItem>) property.get(ci);
            List<ConfigurationItem> all = current == null ? new ArrayList<>() : new ArrayList<>(current);
            all.addAll(cis);
            property.set(ci, all);
        }
    }
}
