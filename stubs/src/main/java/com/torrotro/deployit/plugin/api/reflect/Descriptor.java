// Replacement for the platform's type descriptor (the platform library is not available): a type's
// properties, supertypes and Java class, as the DescriptorRegistry read them from the @Metadata
// classes and the synthetic.xml definitions.
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Descriptor {

    final Type type;
    final Class<?> javaClass;
    final boolean virtual;
    final ConfigurationItemRoot root;
    final String label;
    final String description;
    final List<Type> superTypes = new ArrayList<>();
    final Map<String, PropertyDescriptor> properties = new LinkedHashMap<>();

    Descriptor(Type type, Class<?> javaClass, boolean virtual, ConfigurationItemRoot root, String label, String description) {
        this.type = type;
        this.javaClass = javaClass;
        this.virtual = virtual;
        this.root = root;
        this.label = label;
        this.description = description;
    }

    public Type getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public ConfigurationItemRoot getRoot() {
        return root;
    }

    public Type getDeployableType() {
        return null;
    }

    public Type getContainerType() {
        return null;
    }

    /** The supertypes, nearest first. */
    public List<Type> getSuperClasses() {
        return superTypes;
    }

    /** The properties, those of the supertypes first. */
    public Collection<PropertyDescriptor> getPropertyDescriptors() {
        return properties.values();
    }

    public PropertyDescriptor getPropertyDescriptor(String name) {
        return properties.get(name);
    }

    public boolean isAssignableTo(Type other) {
        return type.equals(other) || superTypes.contains(other);
    }

    public boolean isAssignableTo(Class<?> other) {
        return other.isAssignableFrom(javaClass);
    }

    /**
     * A new item of this type with the given id and the property defaults applied; a synthetic type
     * gets an instance of its nearest Java class with its own type set.
     */
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T newInstance(String id) {
        ConfigurationItem item;
        try {
            Constructor<?> constructor = javaClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            item = (ConfigurationItem) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create an instance of " + type, e);
        }
        if (!type.equals(item.getType())) {
            ((BaseConfigurationItem) item).setType(type);
        }
        item.setId(id);
        for (PropertyDescriptor pd : properties.values()) {
            Object defaultValue = pd.getDefaultValue();
            if (defaultValue != null) {
                pd.set(item, defaultValue);
            }
        }
        return (T) item;
    }

    @Override
    public String toString() {
        return "Descriptor[" + type + "]";
    }
}
