// Replacement for the platform's configuration-item base class (the platform library is not
// available). Properties are read and written through the type's descriptor.
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.HashMap;
import java.util.Map;

public class BaseConfigurationItem implements ConfigurationItem {

    protected String id;

    protected Type type;

    private String $token;

    private CiAttributes $ciAttributes = new CiAttributes(null, null, null, null);

    private final Map<String, Object> syntheticProperties = new HashMap<>();

    public BaseConfigurationItem() {
        this.type = Type.valueOf(getClass());
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return id == null ? null : id.substring(id.lastIndexOf('/') + 1);
    }

    @Override
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /** A name that the type does not describe is read from the synthetic properties (null when unset). */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        PropertyDescriptor pd = type.getDescriptor().getPropertyDescriptor(name);
        return (T) (pd == null ? syntheticProperties.get(name) : pd.get(this));
    }

    /** A name that the type does not describe is kept in the synthetic properties, which are not stored. */
    @Override
    public void setProperty(String name, Object value) {
        PropertyDescriptor pd = type.getDescriptor().getPropertyDescriptor(name);
        if (pd == null) {
            syntheticProperties.put(name, value);
        } else {
            pd.set(this, value);
        }
    }

    @Override
    public boolean hasProperty(String name) {
        return type.getDescriptor().getPropertyDescriptor(name) != null;
    }

    public Map<String, Object> getSyntheticProperties() {
        return syntheticProperties;
    }

    public String get$token() {
        return $token;
    }

    public void set$token(String $token) {
        this.$token = $token;
    }

    public CiAttributes get$ciAttributes() {
        return $ciAttributes;
    }

    public void set$ciAttributes(CiAttributes $ciAttributes) {
        this.$ciAttributes = $ciAttributes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return id != null && id.equals(((BaseConfigurationItem) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        return type + "(" + id + ")";
    }
}
