// Replacement for the platform's property descriptor (the platform library is not available): one
// described property of a type, read and written on an item through its Java field or, for a
// property that only synthetic.xml defines, through the item's map of synthetic properties.
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property.Size;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * set first converts the value by kind, so text such as "true", "42" or "a, b" becomes a Boolean,
 * an Integer or a collection, and a null meant for a primitive field becomes false or 0; get
 * returns the stored value without conversion. copyFor keeps the field and kind, so a subtype's
 * overridden attributes change only metadata. getDefaultValue runs the stored text through the
 * same conversion and treats an empty default as none.
 */
public class PropertyDescriptor {

    final Type declaringType;
    final String name;
    final PropertyKind kind;
    final Field field;
    final Class<?> enumClass;
    final Type referencedType;
    String category;
    String label;
    String description;
    boolean required;
    boolean password;
    boolean hidden;
    boolean asContainment;
    boolean nested;
    boolean isTransient;
    Size size;
    String defaultValue;

    PropertyDescriptor(Type declaringType, String name, PropertyKind kind, Field field, Class<?> enumClass, Type referencedType) {
        this.declaringType = declaringType;
        this.name = name;
        this.kind = kind;
        this.field = field;
        this.enumClass = enumClass;
        this.referencedType = referencedType;
    }

    /** A copy for a subtype that overrides some attributes; the value stays where it was. */
    PropertyDescriptor copyFor(Type subtype) {
        PropertyDescriptor copy = new PropertyDescriptor(subtype, name, kind, field, enumClass, referencedType);
        copy.category = category;
        copy.label = label;
        copy.description = description;
        copy.required = required;
        copy.password = password;
        copy.hidden = hidden;
        copy.asContainment = asContainment;
        copy.nested = nested;
        copy.isTransient = isTransient;
        copy.size = size;
        copy.defaultValue = defaultValue;
        return copy;
    }

    public Object get(ConfigurationItem item) {
        if (field == null) {
            return ((BaseConfigurationItem) item).getSyntheticProperties().get(name);
        }
        try {
            return field.get(item);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the value, converted to the property's kind (text is parsed, collections copied to the right kind). */
    public void set(ConfigurationItem item, Object value) {
        Object converted = convert(value);
        if (field == null) {
            ((BaseConfigurationItem) item).getSyntheticProperties().put(name, converted);
            return;
        }
        if (converted == null && field.getType().isPrimitive()) {
            converted = field.getType() == boolean.class ? Boolean.FALSE : (Object) 0;
        }
        try {
            field.set(item, converted);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(Object value) {
        if (value == null) {
            return null;
        }
        boolean text = value instanceof String;
        switch (kind) {
            case BOOLEAN:
                return text ? Boolean.valueOf((String) value) : value;
            case INTEGER:
                if (text) {
                    return ((String) value).isEmpty() ? null : Integer.valueOf((String) value);
                }
                return value instanceof Number ? ((Number) value).intValue() : value;
            case STRING:
                return text ? value : String.valueOf(value);
            case ENUM:
                return text && enumClass != null ? Enum.valueOf((Class<Enum>) enumClass, (String) value) : value;
            case DATE:
                if (text) {
                    return ((String) value).isEmpty() ? null : ISODateTimeFormat.dateTimeParser().parseDateTime((String) value).toDate();
                }
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
                return value instanceof DateTime ? ((DateTime) value).toDate() : value;
            case SET_OF_STRING:
            case SET_OF_CI:
                return value instanceof Set ? value : new LinkedHashSet<>(toCollection(value));
            case LIST_OF_STRING:
            case LIST_OF_CI:
                return value instanceof List ? value : new ArrayList<>(toCollection(value));
            case MAP_STRING_STRING:
                if (text) {
                    Map<String, String> map = new LinkedHashMap<>();
                    for (String entry : toCollection(value)) {
                        int colon = entry.indexOf(':');
                        map.put(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim());
                    }
                    return map;
                }
                return value;
            default:
                return value;
        }
    }

    /** Text gives its comma-separated parts, as defaults of collection properties are written. */
    @SuppressWarnings("unchecked")
    private static Collection<String> toCollection(Object value) {
        if (value instanceof String) {
            List<String> parts = new ArrayList<>();
            for (String part : Arrays.asList(((String) value).split(","))) {
                if (!part.trim().isEmpty()) {
                    parts.add(part.trim());
                }
            }
            return parts;
        }
        return (Collection<String>) value;
    }

    public String getName() {
        return name;
    }

    public String getFqn() {
        return declaringType + "." + name;
    }

    public PropertyKind getKind() {
        return kind;
    }

    public Type getReferencedType() {
        return referencedType;
    }

    public List<String> getEnumValues() {
        List<String> values = new ArrayList<>();
        if (enumClass != null) {
            for (Object constant : enumClass.getEnumConstants()) {
                values.add(((Enum<?>) constant).name());
            }
        }
        return values;
    }

    public String getCategory() {
        return category;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isPassword() {
        return password;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isAsContainment() {
        return asContainment;
    }

    public boolean isNested() {
        return nested;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public boolean isInspectionProperty() {
        return false;
    }

    public boolean isRequiredForInspection() {
        return false;
    }

    public Size getSize() {
        return size;
    }

    /** The default converted to the property's kind, or null when it has none. */
    public Object getDefaultValue() {
        return defaultValue == null || defaultValue.isEmpty() ? null : convert(defaultValue);
    }

    @Override
    public String toString() {
        return getFqn();
    }
}
